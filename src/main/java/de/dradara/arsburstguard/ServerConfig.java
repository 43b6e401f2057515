/*
 * Defines the server config section "burst_mining" and exposes each entry as a static handle whose
 * get() returns the loaded value. The static initializer creates all entries in one pass inside
 * that section and then freezes them into SPEC. mode() merges the enabled switch and the mode enum
 * into the single mode callers act on.
 */
package de.dradara.arsburstguard;

import net.minecraftforge.common.ForgeConfigSpec;

public final class ServerConfig {
    /**
     * Built last in the static block, after every entry is defined, so it holds all of them.
     */
    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.BooleanValue ENABLED;

    public static final ForgeConfigSpec.EnumValue<Mode> MODE;
    public static final ForgeConfigSpec.IntValue MAX_TARGETS_PER_TICK;
    public static final ForgeConfigSpec.IntValue MAX_TARGETS_PER_BURST_PER_TICK;
    public static final ForgeConfigSpec.DoubleValue MAX_WORK_MILLIS;
    public static final ForgeConfigSpec.BooleanValue DEBUG_LOGGING;
    public static final ForgeConfigSpec.BooleanValue DEBUG_PROFILING;

    public enum Mode {
        /** Bursts werden unverändert an Ars Nouveau delegiert. */
        DISABLED,
        /** BurstJobs werden fair über Tick- und Zeitbudgets verteilt. */
        BUDGETED,
        /**
         * BurstJobs laufen ohne Budget und ohne künstliche Verzögerung
         * vollständig im selben Tick; reentrante Jobs werden iterativ statt
         * rekursiv abgearbeitet.
         */
        ARCHITECTURE_ONLY
    }

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();

        // Every entry between push and pop lands in the "burst_mining" section; pop must come
        // before build.
        builder.push("burst_mining");

        ENABLED = builder
                .comment("Legacy-Schalter aus Version 1.1.0. false deaktiviert den BurstGuard unabhängig vom Modus.",
                        "Bleibt erhalten, damit vorhandene ServerConfigs ihre bisherige Bedeutung behalten.")
                .define("enabled", true);

        MODE = builder
                .comment("BUDGETED: BurstJobs laufen fair über Tick- und Zeitbudgets.",
                        "ARCHITECTURE_ONLY: BurstJobs laufen ohne Budget und ohne künstliche Verzögerung",
                        "vollständig im selben Tick. Reentrante Jobs werden iterativ statt rekursiv abgearbeitet.",
                        "DISABLED: Qualifizierende Bursts verwenden unverändert Ars Nouveaus makeSphere-Pfad.")
                .defineEnum("mode", Mode.BUDGETED);

        // Range 1 to 4096, default 16; with the per-burst default of 4, the global budget covers
        // the full per-burst share of four jobs in one tick.
        MAX_TARGETS_PER_TICK = builder
                .comment("Globales Maximum aufgelöster Burst-Ziele pro Server-Tick im Modus BUDGETED.",
                        "Alle BurstJobs dieses Servers teilen sich dieses Budget.")
                .defineInRange("maxTargetsPerTick", 16, 1, 4096);

        MAX_TARGETS_PER_BURST_PER_TICK = builder
                .comment("Maximale Zielanzahl pro BurstJob und Tick im Modus BUDGETED.",
                        "Kleinere Werte verbessern Fairness, wenn mehrere Bursts gleichzeitig warten.")
                .defineInRange("maxTargetsPerBurstPerTick", 4, 1, 4096);

        // Range 0.0 to 50.0 ms, default 4.0; works alongside the target count limit, not in place
        // of it.
        MAX_WORK_MILLIS = builder
                .comment("Zusätzliches Zeitbudget pro Tick in Millisekunden im Modus BUDGETED.",
                        "0 deaktiviert nur das Zeitlimit; maxTargetsPerTick gilt weiterhin.")
                .defineInRange("maxWorkMillis", 4.0, 0.0, 50.0);

        DEBUG_LOGGING = builder
                .comment("Schreibt Queue-, Tick- und Reentranzdetails ins Log.",
                        "Nach der Verifikation kann dies auf false gesetzt werden.")
                .define("debugLogging", true);

        // Off by default, unlike debugLogging, which is on.
        DEBUG_PROFILING = builder
                .comment("Leichtgewichtiges Burst-Profiling. Gibt pro Burst Objektzähler und Resolverzeiten aus.",
                        "Für normale Serverläufe deaktiviert lassen, damit die Messinstrumentierung keinen Overhead erzeugt.")
                .define("debugProfiling", false);

        builder.pop();
        SPEC = builder.build();
    }

    /**
     * The enabled switch wins over the enum: enabled=false with mode=ARCHITECTURE_ONLY yields
     * DISABLED, so callers should read this rather than MODE directly.
     */
    public static Mode mode() {
        if (!ENABLED.get()) {
            return Mode.DISABLED;
        }
        return MODE.get();
    }

    /**
     * Only static members; not instantiable.
     */
    private ServerConfig() {
    }
}
