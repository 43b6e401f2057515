/*
 * Mod entry point whose constructor registers a server-side TOML config, listens for config load
 * and reload events, lets clients connect without matching this mod, and subscribes
 * BurstWorkQueue's static handlers to the Forge event bus. Both config events lead into one
 * method. That method ignores any config other than the server spec, pushes the profiling flag
 * into BurstProfiling, and logs the settings now in effect.
 */
package de.dradara.arsburstguard;

import com.mojang.logging.LogUtils;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.IExtensionPoint;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

@Mod(ArsBurstGuard.MOD_ID)
public final class ArsBurstGuard {
    public static final String MOD_ID = "ars_burst_guard";
    public static final Logger LOGGER = LogUtils.getLogger();

    public ArsBurstGuard() {
        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, ServerConfig.SPEC,
                MOD_ID + "-server.toml");
        FMLJavaModLoadingContext.get().getModEventBus().addListener(this::onConfigLoaded);
        FMLJavaModLoadingContext.get().getModEventBus().addListener(this::onConfigReloaded);
        // IGNORE_SERVER_VERSION means a client's presence or version of this mod is not checked,
        // so only the server needs it installed.
        ModLoadingContext.get().registerExtensionPoint(
                IExtensionPoint.DisplayTest.class,
                IExtensionPoint.DisplayTest.IGNORE_SERVER_VERSION);

        MinecraftForge.EVENT_BUS.register(BurstWorkQueue.class);

        // Boolean.getBoolean reads a JVM system property, so the self-test handlers are registered
        // only when the server starts with -Dars_burst_guard.selfTest=true.
        if (Boolean.getBoolean(MOD_ID + ".selfTest")) {
            MinecraftForge.EVENT_BUS.register(SchedulerSelfTest.class);
            LOGGER.warn(
                    "Ars Burst Guard Scheduler-Selbsttest ist aktiviert. Er läuft einmalig oberhalb der Baugrenze.");
        }
        LOGGER.info("Ars Burst Guard aktiv: jeder Burst + Sensitive + Break-Spell wird als ein BurstJob über die globale Server-Tick-Queue aufgelöst.");
    }

    private void onConfigLoaded(ModConfigEvent.Loading event) {
        applyLoadedConfig(event.getConfig());
    }

    private void onConfigReloaded(ModConfigEvent.Reloading event) {
        applyLoadedConfig(event.getConfig());
    }

    private void applyLoadedConfig(ModConfig config) {
        // Comparing by reference against ServerConfig.SPEC means only this mod's server config
        // changes state here; any other config event returns at once.
        if (config.getSpec() != ServerConfig.SPEC) {
            return;
        }
        // The profiling flag is static state read when a burst is enqueued, so a reload only
        // affects bursts enqueued afterwards; switching it off also clears this thread's active
        // profile.
        BurstProfiling.setEnabled(ServerConfig.DEBUG_PROFILING.get());
        LOGGER.info(
                "Ars Burst Guard ServerConfig geladen: file={}, mode={}, legacyEnabled={}, maxTargetsPerTick={}, maxTargetsPerBurstPerTick={}, maxWorkMillis={}, debugLogging={}, debugProfiling={}",
                config.getFileName(),
                ServerConfig.mode(),
                ServerConfig.ENABLED.get(),
                ServerConfig.MAX_TARGETS_PER_TICK.get(),
                ServerConfig.MAX_TARGETS_PER_BURST_PER_TICK.get(),
                ServerConfig.MAX_WORK_MILLIS.get(),
                ServerConfig.DEBUG_LOGGING.get(),
                ServerConfig.DEBUG_PROFILING.get());
    }
}
