// Stand-in for Ars Nouveau's SpellResolver: resolves a context's effects in order, each with the augments after it.
package com.hollingsworth.arsnouveau.api.spell;

import java.util.List;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public class SpellResolver {
    public AbstractSpellPart castType;
    public boolean silent;
    public HitResult hitResult;
    public SpellResolver previousResolver;
    private final SpellContext spellContext;

    public SpellResolver(SpellContext spellContext) {
        this.spellContext = spellContext;
    }

    @Override
    public SpellResolver clone() {
        SpellResolver copy = new SpellResolver(spellContext.clone());
        copy.castType = castType;
        copy.silent = silent;
        copy.hitResult = hitResult;
        copy.previousResolver = previousResolver;
        return copy;
    }

    public SpellResolver getNewResolver(SpellContext context) {
        return new SpellResolver(context);
    }

    /** Goes on until the recipe ends or an effect cancels the context. */
    public void onResolveEffect(Level world, HitResult result) {
        List<AbstractSpellPart> recipe = spellContext.getSpell().recipe;
        while (!spellContext.isCanceled() && spellContext.getCurrentIndex() < recipe.size()) {
            int index = spellContext.getCurrentIndex();
            AbstractSpellPart part = recipe.get(index++);
            SpellStats.Builder stats = new SpellStats.Builder();
            while (index < recipe.size() && recipe.get(index) instanceof AbstractAugment augment) {
                stats.addAugment(augment);
                index++;
            }
            spellContext.setCurrentIndex(index);
            // Only block hits reach an effect here; Ars Nouveau's resolver also hands entity hits
            // to the effect.
            if (part instanceof AbstractEffect effect && result instanceof BlockHitResult blockHit) {
                effect.onResolveBlock(blockHit, world, spellContext.getCaster(), stats.build(), spellContext, this);
            }
        }
    }
}
