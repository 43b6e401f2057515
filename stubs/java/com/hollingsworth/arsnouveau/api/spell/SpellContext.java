// Stand-in for Ars Nouveau's SpellContext: a spell being resolved, its caster, the index of its next part, and whether it was canceled.
package com.hollingsworth.arsnouveau.api.spell;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public final class SpellContext {
    private final Spell spell;
    private final LivingEntity caster;
    private int currentIndex;
    private boolean canceled;

    private SpellContext(Spell spell, LivingEntity caster) {
        this.spell = spell;
        this.caster = caster;
    }

    public static SpellContext fromEntity(Spell spell, LivingEntity caster, ItemStack casterTool) {
        return new SpellContext(spell, caster);
    }

    @Override
    public SpellContext clone() {
        SpellContext copy = new SpellContext(spell.clone(), caster);
        copy.currentIndex = currentIndex;
        copy.canceled = canceled;
        return copy;
    }

    /** A new context for the rest of this spell, from its start. */
    public SpellContext makeChildContext() {
        return new SpellContext(getRemainingSpell(), caster);
    }

    public Spell getSpell() {
        return spell;
    }

    public LivingEntity getCaster() {
        return caster;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    public Spell getRemainingSpell() {
        return new Spell(spell.recipe.subList(currentIndex, spell.recipe.size()));
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }
}
