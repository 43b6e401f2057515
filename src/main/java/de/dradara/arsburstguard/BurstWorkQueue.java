/*
 * Defers Ars Nouveau burst effects onto the server tick. enqueueBurst clones the spell context and
 * snapshots the resolver into a BurstJob, then appends it to a per-server FIFO. onServerTick
 * drains that FIFO at tick start. In ARCHITECTURE_ONLY mode the whole queue is drained at once,
 * also straight from enqueueBurst when no drain is running. In any other mode (logged as
 * BUDGETED), each tick steps through jobs round-robin, capped by total targets, per-job targets
 * and a time budget. Each target clones the template into a child context and calls the resolver
 * snapshot on a synthetic block hit, while the processing flag keeps drains from nesting.
 */
package de.dradara.arsburstguard;

import com.hollingsworth.arsnouveau.api.spell.SpellContext;
import com.hollingsworth.arsnouveau.api.spell.SpellResolver;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Globale Server-Tick-Queue für Ars-Burst-Jobs.
 * Ein BurstJob besteht aus Dimension, Shape-Zielen, einer Spell-Context-Vorlage
 * und dem relevanten Parent-Resolver-Snapshot. Die Queue selbst kennt keine Shapes.
 */
public final class BurstWorkQueue {
    public static final String MIXIN_HOOK_SOURCE = "EffectBurstMixin#makeSphere@HEAD";
    /**
     * IdentityHashMap compares keys by reference, so each server instance gets its own state.
     * Entries are created on first enqueue or mining pass-through and removed when that server
     * stops; the map itself has no locking.
     */
    private static final Map<MinecraftServer, QueueState> QUEUES = new IdentityHashMap<>();

    private BurstWorkQueue() {
    }

    /**
     * Active means a drain is running right now or jobs are still waiting; a server with no state
     * yet counts as inactive, and no state is created by this check.
     */
    public static boolean isSchedulerActive(ServerLevel level) {
        QueueState state = QUEUES.get(level.m_7654_());
        return state != null && (state.processing || !state.bursts.isEmpty());
    }

    /**
     * Counts a mining burst that ran synchronously instead of being queued. If the scheduler was
     * active at that moment, the case is also counted in synchronousWhileActive and logged as an
     * error; otherwise it is only a debug line.
     */
    public static void recordSynchronousMiningPassThrough(ServerLevel level, String reason, String hookSource) {
        QueueState state = QUEUES.computeIfAbsent(level.m_7654_(), ignored -> new QueueState());
        boolean schedulerActive = state.processing || !state.bursts.isEmpty();
        state.synchronousMiningBursts++;
        if (schedulerActive) {
            state.synchronousWhileActive++;
            ArsBurstGuard.LOGGER.error(
                    "[BurstGuard INVARIANT VIOLATION] Mining-Burst lief synchron bei aktivem Scheduler: queueId={}, hook={}, reason={}, queuedBursts={}, pendingTargets={}",
                    state.queueId,
                    hookSource,
                    reason,
                    state.bursts.size(),
                    state.pendingTargets);
        } else {
            debug("mining-passthrough queueId={} hook={} reason={} schedulerActive=false synchronous=true",
                    state.queueId,
                    hookSource,
                    reason);
        }
    }

    /**
     * The caller's positions list is stored in the job without copying and read by index across
     * later ticks; the returned receipt describes the queue right after this job was appended.
     */
    public static EnqueueReceipt enqueueBurst(ServerLevel level, List<BlockPos> positions, SpellContext context,
            SpellResolver resolver, String hookSource, long targetCollectionNanos) {
        MinecraftServer server = level.m_7654_();
        QueueState state = QUEUES.computeIfAbsent(server, ignored -> new QueueState());
        // Both flags are captured before the job is appended, so they describe other work only;
        // reentrant is true when this call happens while a drain is running.
        boolean schedulerWasActive = state.processing || !state.bursts.isEmpty();
        boolean reentrant = state.processing;
        // Burst IDs start at 1 for each server state and increase by one per call, including jobs
        // that are drained before this method returns.
        long burstId = state.nextBurstId++;
        ServerConfig.Mode mode = ServerConfig.mode();
        BurstProfiling.Profile profile = BurstProfiling.create(burstId, positions.size(), mode, targetCollectionNanos);
        BurstProfiling.Profile previousProfile = null;
        // The new profile is active only around cloning so clone and resolver counters are charged
        // to this burst; the finally block puts the previous profile back even if cloning throws.
        if (profile != null) {
            previousProfile = BurstProfiling.activate(profile);
        }

        SpellContext contextTemplate;
        SpellResolver parentResolverSnapshot;
        try {
            // The job keeps this clone as its template, and resolveTarget clones that template
            // again for every target.
            contextTemplate = context.clone();
            parentResolverSnapshot = snapshotResolver(resolver, contextTemplate);
        } finally {
            if (profile != null) {
                BurstProfiling.restore(previousProfile);
            }
        }

        BurstJob job = new BurstJob(burstId, level.m_46472_(), positions, contextTemplate,
                parentResolverSnapshot, hookSource, mode, profile);
        state.bursts.addLast(job);
        // pendingTargets stays equal to the remaining targets summed over all queued jobs, because
        // resolveNextTarget decrements it once per target handed out.
        state.pendingTargets += job.remainingTargets();
        state.totalQueuedBursts++;
        // The logged synchronous flag only reflects the mode; the immediate drain below is still
        // skipped when a drain is already running.
        debug("enqueue burstId={} queueId={} mode={} hook={} targets={} queuedBursts={} pendingTargets={} schedulerWasActive={} reentrant={} disposition={} synchronous={}",
                burstId,
                state.queueId,
                mode,
                hookSource,
                positions.size(),
                state.bursts.size(),
                state.pendingTargets,
                schedulerWasActive,
                reentrant,
                "BURST_JOB",
                mode == ServerConfig.Mode.ARCHITECTURE_ONLY);

        // Read before any immediate drain, so the receipt shows the backlog including this job,
        // for example 2 bursts and 40 targets, even if the drain then empties the queue.
        int queuedBurstsAtEnqueue = state.bursts.size();
        long pendingTargetsAtEnqueue = state.pendingTargets;
        // When a drain is already running, the job only waits: a running ARCHITECTURE_ONLY drain
        // picks it up because it loops until the queue is empty, otherwise the next tick does.
        if (mode == ServerConfig.Mode.ARCHITECTURE_ONLY && !state.processing) {
            drainArchitectureOnly(server, state);
        }
        return new EnqueueReceipt(burstId, state.queueId, queuedBurstsAtEnqueue, pendingTargetsAtEnqueue,
                schedulerWasActive, reentrant);
    }

    private static SpellResolver snapshotResolver(SpellResolver resolver, SpellContext contextTemplate) {
        if (resolver.getClass() != SpellResolver.class) {
            return resolver.clone();
        }
        // Für die Basisklasse wird nur der öffentliche Resolver-Zustand auf einen neuen
        // Resolver mit der Kontextvorlage kopiert; Unterklassen klonen sich selbst.
        SpellResolver snapshot = new SpellResolver(contextTemplate);
        snapshot.castType = resolver.castType;
        snapshot.silent = resolver.silent;
        snapshot.hitResult = resolver.hitResult;
        // hitResult and previousResolver are assigned by reference, so the snapshot shares those
        // objects with the original resolver.
        snapshot.previousResolver = resolver.previousResolver;
        return snapshot;
    }

    /**
     * Only logs, and only with debug logging on; it never creates queue state, so a server seen
     * for the first time is reported as not-created.
     */
    public static void tracePassThrough(Level world, String reason, String hookSource) {
        if (!ServerConfig.DEBUG_LOGGING.get()) {
            return;
        }
        if (world instanceof ServerLevel serverLevel) {
            QueueState state = QUEUES.get(serverLevel.m_7654_());
            boolean schedulerActive = state != null && (state.processing || !state.bursts.isEmpty());
            ArsBurstGuard.LOGGER.info(
                    "[BurstGuard DEBUG] passthrough queueId={} hook={} reason={} schedulerActive={} scope=NON_MINING_OR_DISABLED",
                    state == null ? "not-created" : state.queueId, hookSource, reason, schedulerActive);
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the START phase is handled, so the queue is drained once per tick, at its
        // beginning.
        if (event.phase != TickEvent.Phase.START) {
            return;
        }
        QueueState state = QUEUES.get(event.getServer());
        if (state == null || state.bursts.isEmpty()) {
            return;
        }
        // The mode is read from config on every tick, so a reload switches the strategy even for
        // jobs already queued; each job's modeAtEnqueue is only used in log lines.
        if (ServerConfig.mode() == ServerConfig.Mode.ARCHITECTURE_ONLY) {
            drainArchitectureOnly(event.getServer(), state);
        } else {
            drainBudgeted(event.getServer(), state);
        }
    }

    private static void drainBudgeted(MinecraftServer server, QueueState state) {
        int maxTargets = ServerConfig.MAX_TARGETS_PER_TICK.get();
        int maxTargetsPerBurst = ServerConfig.MAX_TARGETS_PER_BURST_PER_TICK.get();
        double millis = ServerConfig.MAX_WORK_MILLIS.get();
        // A zero or negative time budget means no deadline; for example 2.5 ms sets the deadline
        // to now plus 2,500,000 ns.
        long deadline = millis <= 0 ? Long.MAX_VALUE : System.nanoTime() + (long) (millis * 1_000_000L);
        // Visits are capped at the queue size seen at tick start, so without reentrant enqueues
        // each job is stepped at most once per tick.
        int burstJobsAvailableAtTickStart = state.bursts.size();
        int burstJobsVisited = 0;
        int targetsResolved = 0;
        StringBuilder burstIds = new StringBuilder();

        state.processing = true;
        try {
            // The deadline is only checked once at least one target has been resolved, so every
            // tick with work makes progress even if the time budget is already used up.
            while (burstJobsVisited < burstJobsAvailableAtTickStart && targetsResolved < maxTargets && !state.bursts.isEmpty()
                    && (targetsResolved <= 0 || System.nanoTime() < deadline)) {
                BurstJob job = state.bursts.removeFirst();
                // Example: maxTargets 100, per-burst limit 32 and 80 already resolved give this
                // job min(32, 20) = 20 targets.
                int burstBudget = Math.min(maxTargetsPerBurst, maxTargets - targetsResolved);
                for (int resolvedForBurst = 0; resolvedForBurst < burstBudget && job.hasTargets()
                        && (targetsResolved <= 0 || System.nanoTime() < deadline); resolvedForBurst++) {
                    resolveNextTarget(server, state, job);
                    targetsResolved++;
                }
                appendBurstId(burstIds, job.burstId);
                burstJobsVisited++;
                // Unfinished jobs go to the back of the queue, giving round-robin progress across
                // jobs on later visits and ticks.
                if (job.hasTargets()) {
                    state.bursts.addLast(job);
                } else {
                    completeJob(state, job);
                }
            }
        } finally {
            // Cleared in finally so an exception escaping the loop does not leave the queue marked
            // as processing, which would block every later ARCHITECTURE_ONLY drain.
            state.processing = false;
        }

        state.totalTicksWithWork++;
        state.totalResolvedTargets += targetsResolved;
        debug("tick queueId={} mode=BUDGETED burstIds=[{}] burstJobsVisited={} targetsResolvedThisTick={} queuedBursts={} pendingTargets={} maxTargetsPerTick={} maxTargetsPerBurstPerTick={} timeBudgetMs={} reentrantSyncExecutions={}",
                state.queueId,
                burstIds,
                burstJobsVisited,
                targetsResolved,
                state.bursts.size(),
                state.pendingTargets,
                maxTargets,
                maxTargetsPerBurst,
                millis,
                state.synchronousWhileActive);
    }

    private static void drainArchitectureOnly(MinecraftServer server, QueueState state) {
        // Returning while processing stops a nested drain when a resolve enqueues another burst;
        // the outer loop reaches the new job because it runs until the queue is empty.
        if (state.processing || state.bursts.isEmpty()) {
            return;
        }

        int burstJobsResolved = 0;
        int targetsResolved = 0;
        StringBuilder burstIds = new StringBuilder();
        long startedAt = System.nanoTime();
        state.processing = true;
        try {
            // No target or time limits apply here. Jobs appended during the drain are run too, so
            // the queue ends empty unless something escapes the loop.
            while (!state.bursts.isEmpty()) {
                BurstJob job = state.bursts.removeFirst();
                appendBurstId(burstIds, job.burstId);
                while (job.hasTargets()) {
                    resolveNextTarget(server, state, job);
                    targetsResolved++;
                }
                completeJob(state, job);
                burstJobsResolved++;
            }
        } finally {
            state.processing = false;
        }

        state.totalArchitectureOnlyDrains++;
        state.totalResolvedTargets += targetsResolved;
        debug("drain queueId={} mode=ARCHITECTURE_ONLY burstIds=[{}] burstJobsResolved={} targetsResolvedSameTick={} queuedBursts={} pendingTargets={} elapsedMs={} tickBudgetApplied=false timeBudgetApplied=false recursiveExecution=false",
                state.queueId,
                burstIds,
                burstJobsResolved,
                targetsResolved,
                state.bursts.size(),
                state.pendingTargets,
                String.format(Locale.ROOT, "%.3f", (System.nanoTime() - startedAt) / 1_000_000.0));
    }

    private static void resolveNextTarget(MinecraftServer server, QueueState state, BurstJob job) {
        // pendingTargets drops even when resolveTarget skipped or failed the target, because the
        // cursor has already moved past it and that target is never retried.
        resolveTarget(server, job, job.nextTarget());
        state.pendingTargets--;
    }

    private static void completeJob(QueueState state, BurstJob job) {
        debug("complete burstId={} queueId={} mode={} hook={} queuedBursts={} pendingTargets={}",
                job.burstId, state.queueId, job.modeAtEnqueue, job.hookSource, state.bursts.size(), state.pendingTargets);
        if (job.profile != null) {
            job.profile.logCompleted(job.hookSource);
        }
    }

    private static void appendBurstId(StringBuilder burstIds, long burstId) {
        if (burstIds.length() > 0) {
            burstIds.append(',');
        }
        burstIds.append(burstId);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        QueueState removed = QUEUES.remove(event.getServer());
        if (removed != null) {
            ArsBurstGuard.LOGGER.info(
                    "Burst-Scheduler beendet: queueId={}, queuedBursts={}, pendingTargets={}, totalQueuedBursts={}, totalResolvedTargets={}, ticksWithWork={}, architectureOnlyDrains={}, synchronousMiningBursts={}, synchronousWhileSchedulerActive={}.",
                    removed.queueId,
                    removed.bursts.size(),
                    removed.pendingTargets,
                    removed.totalQueuedBursts,
                    removed.totalResolvedTargets,
                    removed.totalTicksWithWork,
                    removed.totalArchitectureOnlyDrains,
                    removed.synchronousMiningBursts,
                    removed.synchronousWhileActive);
        }
    }

    private static void resolveTarget(MinecraftServer server, BurstJob job, BlockPos position) {
        // The level is looked up again for every target; if the dimension is no longer loaded,
        // only this target is skipped and the job continues.
        ServerLevel level = server.m_129880_(job.dimension);
        if (level == null) {
            ArsBurstGuard.LOGGER.warn("Burst {} überspringt Ziel {}, weil die Dimension {} nicht mehr geladen ist.",
                    job.burstId, position, job.dimension.m_135782_());
            return;
        }

        BurstProfiling.Profile previousProfile = null;
        if (job.profile != null) {
            previousProfile = BurstProfiling.activate(job.profile);
        }
        try {
            // Each target starts from its own clone of the template, so makeChildContext is never
            // called on the template itself.
            SpellContext childContext = job.contextTemplate.clone().makeChildContext();
            SpellResolver childResolver = job.parentResolverSnapshot.getNewResolver(childContext);
            if (job.profile != null) {
                job.profile.recordBlockHitResult();
            }
            // The hit vector is the block's minimum corner, with Direction.UP and the inside flag
            // false; for example, position (10, 64, -3) gives the vector (10.0, 64.0, -3.0).
            BlockHitResult hitResult = new BlockHitResult(
                    new Vec3(position.m_123341_(), position.m_123342_(), position.m_123343_()), Direction.UP, position, false);
            if (job.profile == null) {
                childResolver.onResolveEffect(level, hitResult);
            } else {
                // Timing happens only for profiled jobs and is recorded in finally, so a throwing
                // resolve still counts as a call along with its elapsed time.
                long resolverStartedAt = System.nanoTime();
                try {
                    childResolver.onResolveEffect(level, hitResult);
                } finally {
                    job.profile.recordResolverTime(System.nanoTime() - resolverStartedAt);
                }
            }
        } catch (RuntimeException exception) {
            // Fehler eines Ziels werden nur geloggt; der Job läuft mit dem nächsten Ziel weiter.
            ArsBurstGuard.LOGGER.error("Fehler in Burst {} beim Ars-Nouveau-Ziel {} in {}.",
                    job.burstId, position, job.dimension.m_135782_(), exception);
        } finally {
            // Restoring here also runs after a failure, so the thread's active profile is back to
            // its earlier value before the next target.
            if (job.profile != null) {
                BurstProfiling.restore(previousProfile);
            }
        }
    }

    /**
     * The config flag is read on every call; arguments are still built by the caller even when
     * debug logging is off.
     */
    private static void debug(String message, Object... arguments) {
        if (ServerConfig.DEBUG_LOGGING.get()) {
            ArsBurstGuard.LOGGER.info("[BurstGuard DEBUG] " + message, arguments);
        }
    }

    public record EnqueueReceipt(long burstId, int queueId, int queuedBursts, long pendingTargets,
            boolean schedulerWasActive, boolean reentrant) {
    }

    private static final class QueueState {
        private final Deque<BurstJob> bursts = new ArrayDeque<>();
        /**
         * The identity hash code only serves as a short label in log lines; Java does not
         * guarantee it is unique between instances.
         */
        private final int queueId = System.identityHashCode(this);
        private long nextBurstId = 1L;
        private long pendingTargets;
        private long totalQueuedBursts;
        private long totalResolvedTargets;
        private long totalTicksWithWork;
        private long totalArchitectureOnlyDrains;
        private long synchronousMiningBursts;
        private long synchronousWhileActive;
        /**
         * True only while a drain loop is running; it blocks nested ARCHITECTURE_ONLY drains and
         * feeds the active and reentrant checks.
         */
        private boolean processing;
    }

    private static final class BurstJob {
        private final long burstId;
        private final ResourceKey<Level> dimension;
        private final List<BlockPos> targets;
        private final SpellContext contextTemplate;
        private final SpellResolver parentResolverSnapshot;
        private final String hookSource;
        private final ServerConfig.Mode modeAtEnqueue;
        private final BurstProfiling.Profile profile;
        /**
         * Index of the next target to hand out; hasTargets, remainingTargets and nextTarget all
         * derive from it.
         */
        private int cursor;

        private BurstJob(long burstId, ResourceKey<Level> dimension, List<BlockPos> targets, SpellContext contextTemplate,
                SpellResolver parentResolverSnapshot, String hookSource,
                ServerConfig.Mode modeAtEnqueue, BurstProfiling.Profile profile) {
            this.burstId = burstId;
            this.dimension = dimension;
            this.targets = targets;
            this.contextTemplate = contextTemplate;
            this.parentResolverSnapshot = parentResolverSnapshot;
            this.hookSource = hookSource;
            this.modeAtEnqueue = modeAtEnqueue;
            this.profile = profile;
        }

        private boolean hasTargets() {
            return cursor < targets.size();
        }

        private int remainingTargets() {
            return targets.size() - cursor;
        }

        /**
         * The cursor advances before the target is resolved, so a target that throws is not
         * retried.
         */
        private BlockPos nextTarget() {
            return targets.get(cursor++);
        }
    }
}
