/*
 * Drives the burst queue with console commands run through Main.execute and with direct casts,
 * then checks broken-block counts and the captured log. The cases cover which Burst casts are
 * queued and which are left to Ars's own sphere, the budgets and turn order, the two other modes,
 * the self-test, skipped targets, sphere shapes and enqueue receipts. With the time budget off,
 * the numbers below come from 19 targets per radius-1 sphere, 4 targets per job per tick and 16
 * per tick in all.
 */
package de.dradara.arsburstguard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hollingsworth.arsnouveau.api.ANFakePlayer;
import com.hollingsworth.arsnouveau.api.spell.AbstractEffect;
import com.hollingsworth.arsnouveau.api.spell.AbstractSpellPart;
import com.hollingsworth.arsnouveau.api.spell.Spell;
import com.hollingsworth.arsnouveau.api.spell.SpellContext;
import com.hollingsworth.arsnouveau.api.spell.SpellResolver;
import com.hollingsworth.arsnouveau.api.spell.SpellStats;
import com.hollingsworth.arsnouveau.common.spell.augment.AugmentSensitive;
import com.hollingsworth.arsnouveau.common.spell.effect.EffectBreak;
import com.hollingsworth.arsnouveau.common.spell.effect.EffectBurst;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BurstWorkQueueTest {
    /**
     * The block that cast 0 60 0 aims at, and the hit used by cast().
     */
    private static final BlockPos CENTER = new BlockPos(0, 60, 0);

    @TempDir
    Path world;

    @Test
    void sensitiveMiningBurstIsQueuedInsteadOfResolved() throws Exception {
        try (TestServer test = new TestServer(world, "")) {
            // Radius 1 keeps offsets at distance up to 1.5: the center, 6 face neighbours and 12
            // edge neighbours (√2 ≈ 1.41), but not the 8 corners (√3 ≈ 1.73). That makes 19
            // targets, and none of them break before a tick.
            test.run("cast 0 60 0 burst sensitive break");
            assertEquals(0, test.broken());
            assertTrue(BurstWorkQueue.isSchedulerActive(test.level));
            assertTrue(test.log().contains("enqueue burstId=1 "), test.log());
            assertTrue(test.log().contains("targets=19 queuedBursts=1 pendingTargets=19"));
        }
    }

    @Test
    void otherBurstsPassThroughToArsOwnSphere() throws Exception {
        try (TestServer test = new TestServer(world, "")) {
            // Only the first cast breaks blocks, giving the 19 from Ars's own sphere at y=60. The
            // second cast has nothing after its burst, and the third cast's children are bursts
            // without break.
            test.run("cast 0 60 0 burst break", "cast 0 40 0 burst sensitive", "cast 0 20 0 burst sensitive burst");
            assertEquals(19, test.broken());
            assertTrue(test.log().contains("reason=entity-burst"));
            assertTrue(test.log().contains("reason=empty-remaining-spell"));
            assertTrue(test.log().contains("reason=sensitive-burst-without-break"));
            assertFalse(test.log().contains("enqueue"));
        }
    }

    @Test
    void budgetedDrainBreaksQueuedTargetsEachTick() throws Exception {
        try (TestServer test = new TestServer(world, "")) {
            // At 4 a tick, the 15 targets left after the first tick take four more ticks (4 + 4 +
            // 4 + 3).
            test.run("cast 0 60 0 burst sensitive break", "tick");
            assertEquals(4, test.broken());
            test.run("tick 4");
            assertEquals(19, test.broken());
            // (1,61,0) is an edge neighbour at √2 and lies inside the sphere; (1,61,1) is a corner
            // at √3 and was never a target.
            assertFalse(test.level.isSolid(new BlockPos(1, 61, 0)));
            assertTrue(test.level.isSolid(new BlockPos(1, 61, 1)));
            assertFalse(BurstWorkQueue.isSchedulerActive(test.level));
        }
    }

    @Test
    void budgetsCapEachTickAndEachJobAndJobsTakeTurns() throws Exception {
        try (TestServer test = new TestServer(world, "")) {
            for (int job = 0; job < 5; job++) {
                test.run("cast " + job * 10 + " 60 0 burst sensitive break");
            }
            test.run("tick");
            // Tick one gives 4 targets each to the jobs at x = 0 to 30, and that spends the tick
            // cap of 16 before the job at x = 40.
            assertEquals(16, test.broken());
            assertEquals(0, brokenAround(test.level, 40));
            test.run("tick");
            assertEquals(32, test.broken());
            // Tick two gives the job at x = 40 its first 4 and the job at x = 0 its second 4, so
            // the jobs take turns.
            assertEquals(4, brokenAround(test.level, 40));
            assertEquals(8, brokenAround(test.level, 0));

            // Child bursts enqueued during a drain wait for the next tick.
            test.run("tick 10", "cast 100 50 0 burst sensitive burst sensitive break", "tick");
            // Ten ticks finish the first 95 targets. Root burst 6 then spends its first tick on 4
            // targets that only enqueue child bursts 7 to 10, so the count stays at 95 and five
            // bursts are queued.
            assertEquals(95, test.broken());
            assertTrue(test.log().contains("burstIds=[6] burstJobsVisited=1 targetsResolvedThisTick=4 queuedBursts=5 "));
            test.run("tick");
            // On the next tick the four children use the whole cap of 16, 4 each, and root burst 6
            // is not visited.
            assertTrue(test.log().contains("burstIds=[7,8,9,10] burstJobsVisited=4 targetsResolvedThisTick=16 queuedBursts=5 "));
        }
    }

    @Test
    void architectureOnlyResolvesJobsAndChildBurstsAtOnce() throws Exception {
        try (TestServer test = new TestServer(world, "mode = \"ARCHITECTURE_ONLY\"\n")) {
            test.run("cast 0 50 0 burst sensitive burst sensitive break");
            // The root and its 19 children make 20 jobs, all resolved within the cast: 20 × 19 =
            // 380 targets. The root's targets only start children, and the child spheres overlap,
            // so 93 blocks break.
            assertEquals(93, test.broken());
            assertFalse(BurstWorkQueue.isSchedulerActive(test.level));
            assertTrue(test.log().contains("burstJobsResolved=20 targetsResolvedSameTick=380 queuedBursts=0 pendingTargets=0"), test.log());
        }
    }

    @Test
    void disabledModeResolvesSynchronouslyOnlyWhileIdle() throws Exception {
        try (TestServer test = new TestServer(world, "")) {
            test.run("cast 0 60 0 burst sensitive break");
            // The first burst stays queued across the reload, so the scheduler is still active and
            // the second cast is enqueued even under DISABLED.
            test.writeConfig("mode = \"DISABLED\"\n");
            test.run("reload", "cast 10 60 0 burst sensitive break");
            assertEquals(0, test.broken());
            assertTrue(test.log().contains("enqueue burstId=2 "));

            test.run("tick 10", "cast 20 60 0 burst sensitive break");
            // Ten ticks drain both queued bursts (38 blocks); with the queue idle, the third cast
            // resolves at once, so 38 + 19 = 57.
            assertEquals(57, test.broken());
            assertTrue(test.log().contains("mining-passthrough queueId="));
            assertTrue(test.log().contains("reason=mode-disabled-and-idle schedulerActive=false"));
            test.server.stop();
            assertTrue(test.log().contains("synchronousMiningBursts=1, synchronousWhileSchedulerActive=0"));
        }
    }

    @Test
    void selfTestQueuesRootsAndChildBurstsUntilTheQueueIsEmpty() throws Exception {
        // The property is set only around server start-up, and finally clears it again if start-up
        // throws.
        System.setProperty("ars_burst_guard.selfTest", "true");
        try (TestServer test = new TestServer(world, "")) {
            System.clearProperty("ars_burst_guard.selfTest");
            assertTrue(test.log().contains("Scheduler-Selbsttest eingereiht"));
            test.run("tick 60");
            assertFalse(BurstWorkQueue.isSchedulerActive(test.level));
            assertEquals(0, test.broken());
            test.server.stop();
            // 40 queued bursts of 19 targets give 760 resolved targets, yet no block breaks.
            assertTrue(test.log().contains("pendingTargets=0, totalQueuedBursts=40, totalResolvedTargets=760"), test.log());
        } finally {
            System.clearProperty("ars_burst_guard.selfTest");
        }
    }

    @Test
    void failingTargetsAndUnloadedDimensionsAreSkipped() throws Exception {
        AbstractEffect failing = new AbstractEffect() {
            @Override
            public void onResolveBlock(BlockHitResult hit, Level world, LivingEntity shooter, SpellStats spellStats,
                    SpellContext spellContext, SpellResolver resolver) {
                // Throwing only at the center means the break after it never runs there: 19 − 1 =
                // 18 blocks break and CENTER stays solid.
                if (hit.getBlockPos().equals(CENTER)) {
                    throw new IllegalStateException("test failure");
                }
            }
        };
        try (TestServer test = new TestServer(world, "")) {
            cast(test.level, EffectBurst.INSTANCE, AugmentSensitive.INSTANCE, failing, EffectBreak.INSTANCE);
            // A second level under the nether key. The burst cast there logs that it skips its
            // target, and test.broken counts only test.level.
            cast(new ServerLevel(test.server, new ResourceKey<>("minecraft:the_nether")),
                    EffectBurst.INSTANCE, AugmentSensitive.INSTANCE, EffectBreak.INSTANCE);
            test.run("tick 10");
            assertEquals(18, test.broken());
            assertTrue(test.level.isSolid(CENTER));
            assertTrue(test.log().contains("Fehler in Burst 1 beim Ars-Nouveau-Ziel"));
            assertTrue(test.log().contains("Burst 2 überspringt Ziel"));
            assertFalse(BurstWorkQueue.isSchedulerActive(test.level));
        }
    }

    @Test
    void sphereHasRadiusOnePlusAoeAndIsHollowWithDampen() throws Exception {
        try (TestServer test = new TestServer(world, "mode = \"ARCHITECTURE_ONLY\"\n")) {
            test.run("cast 0 60 0 burst sensitive break");
            assertEquals(19, test.broken());
            // Dampen keeps only distances of at least 0.5, which drops just the center, so 18 more
            // blocks break and (10,60,0) stays solid.
            test.run("cast 10 60 0 burst sensitive dampen break");
            assertEquals(37, test.broken());
            assertTrue(test.level.isSolid(new BlockPos(10, 60, 0)));
            // AOE raises the radius to 2, which keeps squared distances up to 6: 1 + 6 + 12 + 8 +
            // 6 + 24 + 24 = 81, and 37 + 81 = 118.
            test.run("cast 20 50 0 burst sensitive aoe break");
            assertEquals(118, test.broken());
        }
    }

    @Test
    void receiptsDescribeFirstAndReentrantEnqueues() throws Exception {
        List<BurstWorkQueue.EnqueueReceipt> receipts = new ArrayList<>();
        AbstractEffect enqueueing = new AbstractEffect() {
            @Override
            public void onResolveBlock(BlockHitResult hit, Level world, LivingEntity shooter, SpellStats spellStats,
                    SpellContext spellContext, SpellResolver resolver) {
                // The root receipt is already in the list when the tick runs, so only the first
                // target resolved adds a nested enqueue.
                if (receipts.size() < 2) {
                    receipts.add(BurstWorkQueue.enqueueBurst((ServerLevel) world, List.of(hit.getBlockPos()),
                            spellContext, resolver, "test", 0L));
                }
            }
        };
        try (TestServer test = new TestServer(world, "")) {
            SpellContext context = SpellContext.fromEntity(new Spell(enqueueing), ANFakePlayer.getPlayer(test.level), ItemStack.f_41583_);
            receipts.add(BurstWorkQueue.enqueueBurst(test.level, List.of(CENTER, CENTER.m_7918_(1, 0, 0)),
                    context, new SpellResolver(context), "test", 0L));
            test.run("tick");
            // The root got id 1 with 2 pending targets while the scheduler was idle. The enqueue
            // made inside the drain got id 2 with 3 pending targets and is marked reentrant.
            assertEquals(List.of(1L, 1, 2L, false, false), figures(receipts.get(0)));
            assertEquals(List.of(2L, 1, 3L, true, true), figures(receipts.get(1)));
        }
    }

    /**
     * Keeps the five receipt fields in one order, so a single assertEquals checks them all.
     */
    private static List<Object> figures(BurstWorkQueue.EnqueueReceipt receipt) {
        return List.of(receipt.burstId(), receipt.queuedBursts(), receipt.pendingTargets(),
                receipt.schedulerWasActive(), receipt.reentrant());
    }

    /** The fake player casts the parts at CENTER of that level. */
    private static void cast(ServerLevel level, AbstractSpellPart... parts) {
        SpellContext context = SpellContext.fromEntity(new Spell(parts), ANFakePlayer.getPlayer(level), ItemStack.f_41583_);
        new SpellResolver(context).onResolveEffect(level, new BlockHitResult(new Vec3(0, 60, 0), Direction.UP, CENTER, false));
    }

    private static int brokenAround(ServerLevel level, int x) {
        int broken = 0;
        // The 27-position box around (x,60,0) holds every target of a radius-1 sphere cast there.
        for (BlockPos pos : BlockPos.m_121925_(new BlockPos(x, 60, 0), 1, 1, 1)) {
            broken += level.isSolid(pos) ? 0 : 1;
        }
        return broken;
    }
}
