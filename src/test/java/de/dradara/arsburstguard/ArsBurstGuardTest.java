/*
 * Checks the mod's start-up wiring, the reading and reloading of its server config, the summary
 * logged when the server stops, and the profiling lines. Each test starts its own TestServer in a
 * fresh world folder inside try-with-resources, so the server is stopped and standard output is
 * restored even when an assertion fails. Every log check reads the output captured since that
 * server started.
 */
package de.dradara.arsburstguard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.IExtensionPoint;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArsBurstGuardTest {
    /**
     * JUnit gives each test a new folder, so a config written by one test never reaches another.
     */
    @TempDir
    Path world;

    @Test
    void modStartRegistersServerConfigAndDisplayTest() throws Exception {
        // An empty string leaves only the section header and the time budget that TestServer
        // writes, so every other setting keeps its default.
        try (TestServer test = new TestServer(world, "")) {
            assertEquals("ars_burst_guard", test.mod.modId);
            assertEquals(1, test.mod.configs.size());
            assertEquals("ars_burst_guard-server.toml", test.mod.configs.get(0).getFileName());
            assertTrue(test.mod.extensionPoints.containsKey(IExtensionPoint.DisplayTest.class));
            assertTrue(test.log().contains("Ars Burst Guard aktiv"));
        }
    }

    @Test
    void configIsReadAtStartReloadedAndOtherConfigsAreIgnored() throws Exception {
        try (TestServer test = new TestServer(world, "mode = \"ARCHITECTURE_ONLY\"\nmaxTargetsPerTick = 32\ndebugProfiling = true\n")) {
            assertEquals(ServerConfig.Mode.ARCHITECTURE_ONLY, ServerConfig.mode());
            assertEquals(32, ServerConfig.MAX_TARGETS_PER_TICK.get());
            assertTrue(BurstProfiling.isEnabled());
            assertTrue(test.log().contains("ServerConfig geladen: file=ars_burst_guard-server.toml, mode=ARCHITECTURE_ONLY"));

            // enabled=false overrides the mode that the file still sets.
            test.writeConfig("mode = \"ARCHITECTURE_ONLY\"\nenabled = false\n");
            // reload re-reads the file just rewritten; the new file no longer sets debugProfiling,
            // and profiling reads as off afterwards.
            test.run("reload");
            assertEquals(ServerConfig.Mode.DISABLED, ServerConfig.mode());
            assertFalse(BurstProfiling.isEnabled());

            // Splitting gives one piece more than the phrase occurs, but only the counts before
            // and after the foreign event are compared, so the extra piece cancels out.
            int loadedLines = test.log().split("ServerConfig geladen").length;
            // A server config under another file name, whose Loading event on the mod bus must not
            // produce another load line.
            ModConfig other = new ModConfig(ModConfig.Type.SERVER, new ForgeConfigSpec.Builder().build(), "other-server.toml");
            test.mod.modEventBus.post(new ModConfigEvent.Loading(other));
            assertEquals(loadedLines, test.log().split("ServerConfig geladen").length);
        }
    }

    @Test
    void serverStopRemovesQueueStateAndLogsSummary() throws Exception {
        try (TestServer test = new TestServer(world, "")) {
            // The cast queues 19 targets and one tick resolves 4 of them, so stop still sees 19 −
            // 4 = 15 pending.
            test.run("cast 0 60 0 burst sensitive break", "tick");
            test.server.stop();
            assertFalse(BurstWorkQueue.isSchedulerActive(test.level));
            assertTrue(test.log().contains("Burst-Scheduler beendet: queueId="), test.log());
            assertTrue(test.log().contains("queuedBursts=1, pendingTargets=15, totalQueuedBursts=1, totalResolvedTargets=4"));
        }
    }

    @Test
    void profilingLogsOneLinePerFinishedBurst() throws Exception {
        try (TestServer test = new TestServer(world, "debugProfiling = true\n")) {
            // At 4 targets a tick, 19 targets take five ticks (4 + 4 + 4 + 4 + 3), so the burst
            // finishes and writes its single profile line.
            test.run("cast 0 60 0 burst sensitive break", "tick 5");
            assertEquals(1, test.log().split("\\[BurstGuard PROFILE]").length - 1);
            assertTrue(test.log().contains("[BurstGuard PROFILE] burstId=1 mode=BUDGETED hook=EffectBurstMixin#makeSphere@HEAD "
                    + "targets=19 spellResolvers=20 spellContextClones=20 childContexts=19 hitResults=19 blockHitResults=19 resolverCalls=19"),
                    test.log());
        }
    }

    @Test
    void profilingIsOffWithoutSwitchAndNestedActivationRestoresOuterProfile() throws Exception {
        try (TestServer test = new TestServer(world, "")) {
            assertNull(BurstProfiling.create(1, 1, ServerConfig.Mode.BUDGETED, 0));

            BurstProfiling.setEnabled(true);
            BurstProfiling.Profile outer = BurstProfiling.create(7, 1, ServerConfig.Mode.BUDGETED, 0);
            // activate returns the profile that was active before, and restore puts it back.
            // Restoring beforeInner leaves outer active, so the next record counts for outer,
            // while the record after restoring beforeOuter does not reach outer; that gives
            // childContexts=1.
            BurstProfiling.Profile beforeOuter = BurstProfiling.activate(outer);
            BurstProfiling.Profile beforeInner = BurstProfiling.activate(BurstProfiling.create(8, 1, ServerConfig.Mode.BUDGETED, 0));
            BurstProfiling.restore(beforeInner);
            BurstProfiling.recordChildContext();
            BurstProfiling.restore(beforeOuter);
            BurstProfiling.recordChildContext();
            outer.logCompleted("test");
            // The switch is static state shared with later tests in the same JVM, so it is turned
            // back off.
            BurstProfiling.setEnabled(false);
            assertTrue(test.log().contains("burstId=7 mode=BUDGETED hook=test targets=1 spellResolvers=0 spellContextClones=0 childContexts=1 "));
        }
    }
}
