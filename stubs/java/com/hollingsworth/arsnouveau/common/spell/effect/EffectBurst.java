// Stand-in for Ars Nouveau's Burst effect: resolves the rest of the spell at once at every block of a sphere.
package com.hollingsworth.arsnouveau.common.spell.effect;

import com.hollingsworth.arsnouveau.api.spell.AbstractEffect;
import com.hollingsworth.arsnouveau.api.spell.SpellContext;
import com.hollingsworth.arsnouveau.api.spell.SpellResolver;
import com.hollingsworth.arsnouveau.api.spell.SpellStats;
import com.hollingsworth.arsnouveau.common.spell.augment.AugmentDampen;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class EffectBurst extends AbstractEffect {
    public static final EffectBurst INSTANCE = new EffectBurst();

    private EffectBurst() {
    }

    @Override
    public void onResolveBlock(BlockHitResult hit, Level world, LivingEntity shooter, SpellStats spellStats,
            SpellContext spellContext, SpellResolver resolver) {
        makeSphere(hit.getBlockPos(), world, shooter, spellStats, spellContext, resolver);
    }

    /**
     * The sphere has radius 1 + AOE, hollow with Dampen. The context is canceled afterwards, so the
     * rest of the spell is not resolved again at the center.
     */
    public void makeSphere(BlockPos center, Level world, LivingEntity shooter, SpellStats spellStats,
            SpellContext spellContext, SpellResolver resolver) {
        int radius = 1 + (int) spellStats.getAoeMultiplier();
        boolean hollow = spellStats.hasBuff(AugmentDampen.INSTANCE);
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    if (distance <= radius + 0.5 && (!hollow || distance >= radius - 0.5)) {
                        BlockPos target = center.m_7918_(dx, dy, dz);
                        resolver.getNewResolver(spellContext.makeChildContext()).onResolveEffect(world,
                                new BlockHitResult(new Vec3(target.m_123341_(), target.m_123342_(), target.m_123343_()), Direction.UP, target, false));
                    }
                }
            }
        }
        spellContext.setCanceled(true);
    }
}
