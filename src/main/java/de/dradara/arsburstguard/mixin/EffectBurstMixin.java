/*
 * Intercepts EffectBurst.makeSphere at its head and, for sensitive bursts on a server level whose
 * remaining spell contains Break, collects the sphere's block positions itself and hands them to
 * BurstWorkQueue. After enqueueing it cancels both the spell context and the original method.
 * Every other case returns without canceling, so Ars Nouveau's own makeSphere runs, and most of
 * these record a pass-through trace first. In DISABLED mode the original path runs only while the
 * level's scheduler is idle, so bursts created while the queue is working are still queued.
 */
package de.dradara.arsburstguard.mixin;

import com.hollingsworth.arsnouveau.api.spell.SpellContext;
import com.hollingsworth.arsnouveau.api.spell.SpellResolver;
import com.hollingsworth.arsnouveau.api.spell.SpellStats;
import com.hollingsworth.arsnouveau.common.spell.augment.AugmentDampen;
import com.hollingsworth.arsnouveau.common.spell.effect.EffectBreak;
import com.hollingsworth.arsnouveau.common.spell.effect.EffectBurst;

import de.dradara.arsburstguard.BurstProfiling;
import de.dradara.arsburstguard.BurstWorkQueue;
import de.dradara.arsburstguard.ServerConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = EffectBurst.class, remap = false)
public abstract class EffectBurstMixin {
    @Inject(
            method = "makeSphere",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private void arsBurstGuard$queueLargeMiningBurst(
            final BlockPos center,
            final Level world,
            final LivingEntity shooter,
            final SpellStats spellStats,
            final SpellContext spellContext,
            final SpellResolver resolver,
            final CallbackInfo callback
    ) {
        // Client or other non-server levels fall through to the original method with no trace.
        if (!(world instanceof ServerLevel serverLevel)) {
            return;
        }

        if (!spellStats.isSensitive()) {
            BurstWorkQueue.tracePassThrough(world, "entity-burst", BurstWorkQueue.MIXIN_HOOK_SOURCE);
            return;
        }

        // Checked separately before the Break test so that an empty remaining spell gets its own
        // trace reason.
        if (spellContext.getRemainingSpell().isEmpty()) {
            BurstWorkQueue.tracePassThrough(world, "empty-remaining-spell", BurstWorkQueue.MIXIN_HOOK_SOURCE);
            return;
        }

        if (!spellContext.getRemainingSpell().recipe.contains(EffectBreak.INSTANCE)) {
            BurstWorkQueue.tracePassThrough(world, "sensitive-burst-without-break", BurstWorkQueue.MIXIN_HOOK_SOURCE);
            return;
        }

        // Im Modus DISABLED nur dann synchron durchreichen, wenn der Scheduler
        // dieses Levels gerade nichts abarbeitet.
        if (ServerConfig.mode() == ServerConfig.Mode.DISABLED && !BurstWorkQueue.isSchedulerActive(serverLevel)) {
            // Returning without cancel lets the original synchronous makeSphere mine the sphere.
            BurstWorkQueue.recordSynchronousMiningPassThrough(
                    serverLevel,
                    "mode-disabled-and-idle",
                    BurstWorkQueue.MIXIN_HOOK_SOURCE
            );
            return;
        }

        // Zero doubles as "profiling off", which the duration calculation below relies on.
        final long targetCollectionStartedAt = BurstProfiling.isEnabled() ? System.nanoTime() : 0L;

        // The AoE multiplier is truncated: 0.0 gives radius 1, 2.7 gives radius 3.
        final int radius = 1 + (int) spellStats.getAoeMultiplier();
        final boolean hollowSphere = spellStats.hasBuff(AugmentDampen.INSTANCE);

        // Sammelt alle Positionen der Kugel um center; mit Dampen nur die Hülle.
        final double outerRadius = radius + 0.5D;
        // The half-block margins decide the shape; for radius 1 the outer bound is 2.25, so edge
        // neighbours (2) stay and cube corners (3) drop, and the inner bound 0.25 removes only the
        // center in hollow mode.
        final double outerRadiusSquared = outerRadius * outerRadius;
        final double innerRadius = radius - 0.5D;
        final double innerRadiusSquared = innerRadius * innerRadius;
        final List<BlockPos> positions = new ArrayList<>();
        // Scans the (2r+1)^3 cube around center; for radius 1 that is 27 candidates, of which 19
        // are kept for a solid sphere and 18 for a hollow one.
        for (final BlockPos candidate : BlockPos.m_121925_(center, radius, radius, radius)) {
            // Differences are widened to long before squaring so large coordinates cannot overflow
            // int.
            final long dx = candidate.m_123341_() - (long) center.m_123341_();
            final long dy = candidate.m_123342_() - (long) center.m_123342_();
            final long dz = candidate.m_123343_() - (long) center.m_123343_();
            final long distanceSquared = dx * dx + dy * dy + dz * dz;
            if (distanceSquared <= outerRadiusSquared && (!hollowSphere || distanceSquared >= innerRadiusSquared)) {
                positions.add(candidate.m_7949_());
            }
        }

        final long targetCollectionNanos = targetCollectionStartedAt == 0L
                ? 0L
                : System.nanoTime() - targetCollectionStartedAt;

        // Enqueue happens before cancellation, and the positions collected here are the targets
        // the queued job receives.
        BurstWorkQueue.enqueueBurst(serverLevel, positions, spellContext, resolver, BurstWorkQueue.MIXIN_HOOK_SOURCE, targetCollectionNanos);
        spellContext.setCanceled(true);
        // Canceling the callback skips the original makeSphere body, so the sphere is not mined
        // twice.
        callback.cancel();
    }
}
