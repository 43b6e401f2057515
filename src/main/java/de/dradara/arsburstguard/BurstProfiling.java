/*
 * Collects optional per-burst performance counters. A Profile exists only while profiling is
 * enabled. Callers make it the thread's active profile with activate and undo that with restore.
 * In between, the static record methods add to whatever profile is active without it being passed
 * around. The owner then calls logCompleted once to write all counts and derived timings in a
 * single log line.
 */
package de.dradara.arsburstguard;

import java.util.Locale;

public final class BurstProfiling {
    /**
     * Per-thread slot for the profile that the static record methods charge; when it is empty,
     * those calls change nothing.
     */
    private static final ThreadLocal<Profile> ACTIVE = new ThreadLocal<>();
    /**
     * volatile so that a change made by a config reload on another thread is seen by the thread
     * doing the work without locking.
     */
    private static volatile boolean enabled;

    private BurstProfiling() {
    }

    /**
     * Returns null when disabled, and callers treat a null profile as unprofiled for that burst's
     * whole life, so enabling profiling later never attaches a profile to jobs already queued.
     */
    public static Profile create(long burstId, int targets, ServerConfig.Mode mode, long targetCollectionNanos) {
        if (!enabled) {
            return null;
        }
        return new Profile(burstId, targets, mode, targetCollectionNanos);
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean enabled) {
        BurstProfiling.enabled = enabled;
        if (!enabled) {
            ACTIVE.remove();
        }
    }

    /**
     * Returns the profile that was active before, which the caller must pass back to restore,
     * normally in a finally block, so nested activations unwind in last-in-first-out order.
     */
    public static Profile activate(Profile profile) {
        Profile previous = ACTIVE.get();
        ACTIVE.set(profile);
        return previous;
    }

    /**
     * A null previous profile means nothing was active, so the slot is removed instead of holding
     * null, leaving no thread-local entry behind.
     */
    public static void restore(Profile previous) {
        if (previous == null) {
            ACTIVE.remove();
        } else {
            ACTIVE.set(previous);
        }
    }

    public static void recordSpellResolverCreated() {
        if (!enabled) {
            return;
        }
        Profile profile = ACTIVE.get();
        if (profile != null) {
            profile.spellResolvers++;
        }
    }

    public static void recordSpellContextClone() {
        if (!enabled) {
            return;
        }
        Profile profile = ACTIVE.get();
        if (profile != null) {
            profile.spellContextClones++;
        }
    }

    public static void recordChildContext() {
        if (!enabled) {
            return;
        }
        Profile profile = ACTIVE.get();
        if (profile != null) {
            profile.childContexts++;
        }
    }

    /**
     * Counters are plain longs with no synchronization; the three spell counters are bumped
     * through the active slot, while hit and resolver counters are updated directly by the queue.
     */
    public static final class Profile {
        private final long burstId;
        private final int targets;
        private final ServerConfig.Mode mode;
        private final long targetCollectionNanos;
        private final long createdAtNanos = System.nanoTime();

        private long spellResolvers;
        private long spellContextClones;
        private long childContexts;
        private long hitResults;
        private long blockHitResults;
        private long resolverCalls;
        private long resolverNanos;

        private Profile(long burstId, int targets, ServerConfig.Mode mode, long targetCollectionNanos) {
            this.burstId = burstId;
            this.targets = targets;
            this.mode = mode;
            this.targetCollectionNanos = targetCollectionNanos;
        }

        public void recordBlockHitResult() {
            hitResults++;
            blockHitResults++;
        }

        public void recordResolverTime(long elapsedNanos) {
            resolverCalls++;
            resolverNanos += elapsedNanos;
        }

        public void logCompleted(String hookSource) {
            // Zero resolver calls give an average of 0.0 instead of dividing by zero; for example
            // 3 calls totalling 4,500,000 ns give 1500.000 µs average and 4.500 ms total.
            double averageResolverMicros = resolverCalls == 0 ? 0.0 : resolverNanos / (double) resolverCalls / 1_000.0;
            double resolverTotalMillis = resolverNanos / 1_000_000.0;
            double targetCollectionMillis = targetCollectionNanos / 1_000_000.0;
            // Measured from Profile creation at enqueue time, so elapsedMillis includes the time
            // the burst spent waiting in the queue across ticks, not just resolve time.
            double elapsedMillis = (System.nanoTime() - createdAtNanos) / 1_000_000.0;
            ArsBurstGuard.LOGGER.info(
                    "[BurstGuard PROFILE] burstId={} mode={} hook={} targets={} spellResolvers={} spellContextClones={} childContexts={} hitResults={} blockHitResults={} resolverCalls={} avgResolverMicros={} resolverTotalMillis={} targetCollectionMillis={} elapsedMillis={}",
                    burstId,
                    mode,
                    hookSource,
                    targets,
                    spellResolvers,
                    spellContextClones,
                    childContexts,
                    hitResults,
                    blockHitResults,
                    resolverCalls,
                    String.format(Locale.ROOT, "%.3f", averageResolverMicros),
                    String.format(Locale.ROOT, "%.3f", resolverTotalMillis),
                    String.format(Locale.ROOT, "%.3f", targetCollectionMillis),
                    String.format(Locale.ROOT, "%.3f", elapsedMillis));
        }
    }
}
