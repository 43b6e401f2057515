// Stand-in for Ars Nouveau's effect: a glyph that acts where the spell hits.
package com.hollingsworth.arsnouveau.api.spell;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public abstract class AbstractEffect extends AbstractSpellPart {
    public abstract void onResolveBlock(BlockHitResult hit, Level world, LivingEntity shooter, SpellStats spellStats,
            SpellContext spellContext, SpellResolver resolver);
}
