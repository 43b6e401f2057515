// Stand-in for Ars Nouveau's Break effect: breaks the block that is hit.
package com.hollingsworth.arsnouveau.common.spell.effect;

import com.hollingsworth.arsnouveau.api.spell.AbstractEffect;
import com.hollingsworth.arsnouveau.api.spell.SpellContext;
import com.hollingsworth.arsnouveau.api.spell.SpellResolver;
import com.hollingsworth.arsnouveau.api.spell.SpellStats;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public final class EffectBreak extends AbstractEffect {
    public static final EffectBreak INSTANCE = new EffectBreak();

    private EffectBreak() {
    }

    @Override
    public void onResolveBlock(BlockHitResult hit, Level world, LivingEntity shooter, SpellStats spellStats,
            SpellContext spellContext, SpellResolver resolver) {
        // Breaks just the hit block, with no harvest check or AOE area, unlike Ars Nouveau's
        // Break.
        if (world instanceof ServerLevel level) {
            level.destroyBlock(hit.getBlockPos());
        }
    }
}
