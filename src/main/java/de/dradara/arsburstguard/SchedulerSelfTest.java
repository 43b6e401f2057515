/*
 * On server start, builds one spell of two Burst effects, a Sensitive augment and Break, and calls
 * Burst's makeSphere twice with sensitive stats. Both calls therefore reach the head hook in
 * EffectBurstMixin, which in any mode but an idle DISABLED hands the collected sphere to
 * BurstWorkQueue instead of letting Ars Nouveau resolve it inline. Resolving those targets can run
 * the rest of the recipe, where further Bursts may call makeSphere again while the queue is
 * working. The final warning states what the debug output must show for the test to count as
 * passed in each mode.
 */
package de.dradara.arsburstguard;

import com.hollingsworth.arsnouveau.api.ANFakePlayer;
import com.hollingsworth.arsnouveau.api.spell.Spell;
import com.hollingsworth.arsnouveau.api.spell.SpellContext;
import com.hollingsworth.arsnouveau.api.spell.SpellResolver;
import com.hollingsworth.arsnouveau.api.spell.SpellStats;
import com.hollingsworth.arsnouveau.common.spell.augment.AugmentSensitive;
import com.hollingsworth.arsnouveau.common.spell.effect.EffectBreak;
import com.hollingsworth.arsnouveau.common.spell.effect.EffectBurst;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Selbsttest des Schedulers: reiht beim Serverstart zwei sensitive Root-Bursts
 * oberhalb des Spawns ein, deren Folgezauber weitere Bursts erzeugen.
 */
public final class SchedulerSelfTest {
    /**
     * Only the static event handler is used, so no instance is ever created.
     */
    private SchedulerSelfTest() {
    }

    /**
     * Only queues work; in BUDGETED mode the targets resolve over later ticks, which is why
     * success is judged from later log output and not here.
     */
    @SubscribeEvent
    public static void onServerStarted(final ServerStartedEvent event) {
        final ServerLevel level = event.getServer().m_129783_();
        final BlockPos spawn = level.m_220360_();
        final BlockPos center = new BlockPos(spawn.m_123341_(), level.m_151558_() + 16, spawn.m_123343_());

        // The recipe order is what makes the test reentrant: a Burst followed by a sensitive Burst
        // with Break.
        final Spell spell = new Spell(
                EffectBurst.INSTANCE,
                EffectBurst.INSTANCE,
                AugmentSensitive.INSTANCE,
                EffectBreak.INSTANCE
        );
        // Sensitivity is required because the mixin passes every non-sensitive burst straight
        // through as an entity burst.
        final SpellStats rootStats = new SpellStats.Builder().setSensitive().build();

        for (int rootBurst = 1; rootBurst <= 2; rootBurst++) {
            // Each root gets its own cloned spell and a fresh context and resolver, so the two
            // queued jobs share no recipe state.
            final SpellContext context = SpellContext.fromEntity(spell.clone(), ANFakePlayer.getPlayer(level), ItemStack.f_41583_);
            // Index 1 makes the context's remaining spell start after the first Burst, so the
            // mixin's check finds Break in it and the second Burst can spawn child bursts.
            context.setCurrentIndex(1);
            final SpellResolver resolver = new SpellResolver(context);
            // rootBurst takes the values 1 and 2, so the first argument of the center call is 4
            // and then 8, giving the two roots different centers.
            EffectBurst.INSTANCE.makeSphere(
                    center.m_7918_(rootBurst * 4, 0, 0),
                    level,
                    ANFakePlayer.getPlayer(level),
                    rootStats,
                    context,
                    resolver
            );
        }

        ArsBurstGuard.LOGGER.warn(
                "Scheduler-Selbsttest eingereiht: zwei Root-Bursts plus reentrant erzeugte Child-Bursts. "
                        + "Erfolgskriterium in BUDGETED: Tickbudgets eingehalten und pendingTargets=0. "
                        + "Erfolgskriterium in ARCHITECTURE_ONLY: targetsResolvedSameTick, recursiveExecution=false und pendingTargets=0."
        );
    }
}
