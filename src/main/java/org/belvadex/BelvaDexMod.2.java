package org.belvadex;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Entry class for the "belvadex" mod. It keeps all profiling and throttling state in static fields
 * and exposes static onAsm* hooks that take start/end timings of server tick phases. Each start
 * hook stores a System.nanoTime() stamp, and the matching end hook consumes it.
 */
@Mod("belvadex")
public final class BelvaDexMod {

    /**
     * Both flags are cleared when the server stops, so a later server in the same JVM starts
     * unarmed and outside safe mode.
     */
    private static final AtomicBoolean ARMED = new AtomicBoolean(false);
    private static final AtomicBoolean SAFE_MODE = new AtomicBoolean(false);

    /**
     * A start stamp of 0 means no measurement is open. End hooks treat 0 as "nothing to record".
     */
    private static final AtomicLong serverTickStartNs = new AtomicLong(0L);

    private static final AtomicLong scheduledTicksStartNs = new AtomicLong(0L);
    private static final AtomicLong blockEntitiesStartNs = new AtomicLong(0L);
    private static final AtomicLong entitiesStartNs = new AtomicLong(0L);
    private static final AtomicLong serverTasksStartNs = new AtomicLong(0L);


    private static final AtomicLong singleBlockEntityTickStartNs = new AtomicLong(0L);

    private static final AtomicLong forgeTickListenerStartNs = new AtomicLong(0L);

    private static final AtomicLong queuedTaskStartNs = new AtomicLong(0L);

    /**
     * Smoothed phase costs in nanoseconds. 0 means no sample yet, and the next sample seeds the
     * average directly instead of being blended.
     */
    private static volatile long emaScheduledTicksNs;
    private static volatile long emaBlockEntitiesNs;
    private static volatile long emaEntitiesNs;
    private static volatile long emaServerTasksNs;

    private static volatile long emaForgeTickHandlersNs;

    private static volatile long emaModQueuedTasksNs;

    /**
     * Fixed-size parallel tables: entries at the same index in the arrays of one group describe
     * the same owner. The arrays in a group must keep equal lengths. The shown hooks never pass an
     * owner hash of 0 to the record methods.
     */
    private static final int[] blockEntityOwnerHashes = new int[8];
    private static final long[] blockEntityOwnerAccumNs = new long[8];
    private static final int[] blockEntityOwnerHits = new int[8];
    private static final int[] forgeTickOwnerHashes = new int[8];
    private static final long[] forgeTickOwnerAccumNs = new long[8];
    private static final int[] forgeTickOwnerHits = new int[8];
    private static final int[] queuedTaskOwnerHashes = new int[8];
    private static final long[] queuedTaskOwnerAccumNs = new long[8];
    private static final int[] queuedTaskOwnerHits = new int[8];
    private static final int[] fairnessOwnerHashes = new int[8];
    private static final int[] fairnessDeferredStreak = new int[8];
    private static final long[] fairnessLastAllowTick = new long[8];
    private static final int[] intensityOwnerHashes = new int[8];
    private static final int[] intensityCurrentDiv = new int[8];
    private static final int[] intensitySustainDiv = new int[8];
    private static final long[] intensityLastSeenTick = new long[8];
    private static final long[] intensityLastImproveTick = new long[8];
    private static final long[] intensityObservedCostNs = new long[8];
    private static final int[] dedupKeys = new int[16];
    private static final long[] dedupLastTick = new long[16];
    private static final int[] effectOwnerHashes = new int[8];
    private static final int[] effectCategoryIds = new int[8];
    private static final int[] effectScore = new int[8];
    private static final long[] effectLastObservedTick = new long[8];
    private static final long[] effectBaselineTickNs = new long[8];
    private static final long[] effectBaselineOwnerCostNs = new long[8];
    private static final int[] reboundCategoryIds = new int[3];
    private static final int[] reboundOwnerHashes = new int[3];
    private static final long[] reboundReliefStartTick = new long[3];
    private static final long[] reboundBaselineOwnerCostNs = new long[3];
    private static final long[] reboundLowestSeenOwnerCostNs = new long[3];
    private static final boolean[] reboundTrackingActive = new boolean[3];

    /**
     * Starts at 10000 and is reset to that same value on server stop, so changing one place means
     * changing both.
     */
    private static volatile int smoothedTargetBps = 10000;
    private static volatile int pendingState;
    private static volatile int pendingStateTicks;

    /**
     * Divisors start at 1, not 0, and are reset to 1 on stop. Keep the reset in step with this
     * initial value.
     */
    private static volatile int blockEntityShardDivisor = 1;
    private static volatile int entityShardDivisor = 1;
    private static volatile int entityDominanceSamples;
    private static volatile int blockEntityDominanceSamples;

    private static volatile boolean singleBlockEntityTracked;
    private static volatile int singleBlockEntityOwnerHash;

    private static volatile int throttledBlockEntityOwnerHash;
    private static volatile long throttledBlockEntityOwnerCostNs;
    private static volatile long lockedBlockEntityOwnerSinceTick;

    private static volatile long runtimeSessionId;
    private static volatile long runtimeStartTick;
    private static volatile long suppressUntilTick;
    private static volatile long targetingResumeTick;
    private static volatile int lastKnownDimensionHash;
    private static volatile boolean runtimeSettled;
    private static volatile int runtimeContextFingerprint;
    private static volatile int runtimeContextKind;
    private static volatile long runtimeContextLastResetTick;
    private static volatile boolean runtimeContextInitialized;

    private static volatile long globalBaselineTickNs;
    private static volatile double globalBaselineUnknownFrac;
    private static volatile long globalBaselineJitterNs;
    private static volatile long globalLastValidationTick;
    private static volatile int globalEffectScore;

    private static volatile boolean capabilityServerTick;
    private static volatile boolean capabilityScheduledTicks;
    private static volatile boolean capabilityBlockEntities;
    private static volatile boolean capabilityEntities;

    private static volatile int degradeMode;

    /**
     * Static fields outlive a single server instance within the JVM. This handler returns every
     * counter, baseline, table and flag to its declared starting value so nothing measured on the
     * previous server leaks into the next one.
     */
    @SubscribeEvent
    public void onServerStopping(final ServerStoppingEvent e) {
        ARMED.set(false);
        SAFE_MODE.set(false);

        runtimeSessionId = 0L;
        runtimeStartTick = 0L;
        suppressUntilTick = 0L;
        targetingResumeTick = 0L;
        lastKnownDimensionHash = 0;
        runtimeSettled = false;
        runtimeContextFingerprint = 0;
        runtimeContextKind = 0;
        runtimeContextLastResetTick = 0L;
        runtimeContextInitialized = false;
        globalBaselineTickNs = 0L;
        globalBaselineUnknownFrac = 0.0D;
        globalBaselineJitterNs = 0L;
        globalLastValidationTick = 0L;
        globalEffectScore = 0;

        blockEntityNeedScore = 0;
        forgeTickNeedScore = 0;
        queuedTaskNeedScore = 0;
        realPriorityBlockEntities = 0;
        realPriorityForgeTick = 0;
        realPriorityQueuedTasks = 0;
        dominantRealCategory = 0;
        dominantRealCategorySinceTick = 0L;
        degradeMode = 0;
        degradeModeSinceTick = 0L;
        degradeNeedScore = 0;
        selfAuditScore = 0;
        selfAuditLastTick = 0L;
        auditDegradeEntries = 0;
        auditContextResets = 0;
        auditDuplicateHooks = 0;
        auditIncoherentWindows = 0;
        auditStableWindows = 0;
        lastAuditGlobalDegrade = false;
        lastAuditDominantCategory = 0;
        recoveryMode = 0;
        recoveryModeSinceTick = 0L;
        selfAuditCriticalSinceTick = 0L;
        crossBaselineBlockEntitiesNs = 0L;
        crossBaselineForgeHandlersNs = 0L;
        crossBaselineQueuedTasksNs = 0L;
        blockEntityReboundScore = 0;
        forgeTickReboundScore = 0;
        queuedTaskReboundScore = 0;
        blockEntityCrossShiftScore = 0;
        forgeTickCrossShiftScore = 0;
        queuedTaskCrossShiftScore = 0;
        crossBaselineTickId = 0L;

        smoothedTargetBps = 10000;
        pendingState = 0;
        pendingStateTicks = 0;

        capabilityServerTick = false;
        capabilityScheduledTicks = false;
        capabilityBlockEntities = false;
        capabilityEntities = false;
        capabilityServerTasks = false;
        capabilityQueuedTasks = false;
        capabilityForgeTickHandlers = false;

        serverTickStartNs.set(0L);
        scheduledTicksStartNs.set(0L);
        blockEntitiesStartNs.set(0L);
        entitiesStartNs.set(0L);
        serverTasksStartNs.set(0L);
        singleBlockEntityTickStartNs.set(0L);
        forgeTickListenerStartNs.set(0L);
        queuedTaskStartNs.set(0L);
        emaScheduledTicksNs = 0L;
        emaBlockEntitiesNs = 0L;
        emaEntitiesNs = 0L;
        emaServerTasksNs = 0L;
        emaForgeTickHandlersNs = 0L;
        emaModQueuedTasksNs = 0L;
        currentForgeTickHandlersNs = 0L;
        currentModQueuedTasksNs = 0L;
        singleBlockEntityTracked = false;
        singleBlockEntityOwnerHash = 0;
        throttledBlockEntityOwnerHash = 0;
        throttledBlockEntityOwnerCostNs = 0L;
        lockedBlockEntityOwnerSinceTick = 0L;
        forgeTickListenerTracked = false;
        forgeTickListenerOwnerHash = 0;
        throttledForgeTickOwnerHash = 0;
        throttledForgeTickOwnerCostNs = 0L;
        lockedForgeTickOwnerSinceTick = 0L;
        queuedTaskWasMod = false;
        queuedTaskOwnerHash = 0;
        throttledQueuedTaskOwnerHash = 0;
        throttledQueuedTaskOwnerCostNs = 0L;
        lockedQueuedTaskOwnerSinceTick = 0L;
        // These go back to 1, matching their declarations, not to 0 like the other counters.
        blockEntityShardDivisor = 1;
        entityShardDivisor = 1;
        blockEntityDominanceSamples = 0;
        entityDominanceSamples = 0;
        forgeTickShardDivisor = 1;
        forgeTickDominanceSamples = 0;
        queuedTaskShardDivisor = 1;
        modTaskDominanceSamples = 0;
        Arrays.fill(blockEntityOwnerHashes, 0);
        Arrays.fill(blockEntityOwnerAccumNs, 0L);
        Arrays.fill(blockEntityOwnerHits, 0);
        Arrays.fill(forgeTickOwnerHashes, 0);
        Arrays.fill(forgeTickOwnerAccumNs, 0L);
        Arrays.fill(forgeTickOwnerHits, 0);
        Arrays.fill(queuedTaskOwnerHashes, 0);
        Arrays.fill(queuedTaskOwnerAccumNs, 0L);
        Arrays.fill(queuedTaskOwnerHits, 0);
        Arrays.fill(fairnessOwnerHashes, 0);
        Arrays.fill(fairnessDeferredStreak, 0);
        Arrays.fill(fairnessLastAllowTick, 0L);
        Arrays.fill(intensityOwnerHashes, 0);
        Arrays.fill(intensityCurrentDiv, 0);
        Arrays.fill(intensitySustainDiv, 0);
        Arrays.fill(intensityLastSeenTick, 0L);
        Arrays.fill(intensityLastImproveTick, 0L);
        Arrays.fill(intensityObservedCostNs, 0L);
        Arrays.fill(dedupKeys, 0);
        Arrays.fill(dedupLastTick, 0L);
        Arrays.fill(effectOwnerHashes, 0);
        Arrays.fill(effectCategoryIds, 0);
        Arrays.fill(effectScore, 0);
        Arrays.fill(effectLastObservedTick, 0L);
        Arrays.fill(effectBaselineTickNs, 0L);
        Arrays.fill(effectBaselineOwnerCostNs, 0L);
        Arrays.fill(reboundCategoryIds, 0);
        Arrays.fill(reboundOwnerHashes, 0);
        Arrays.fill(reboundReliefStartTick, 0L);
        Arrays.fill(reboundBaselineOwnerCostNs, 0L);
        Arrays.fill(reboundLowestSeenOwnerCostNs, 0L);
        Arrays.fill(reboundTrackingActive, false);
        stallGuardUntilNs.set(0L);
        // 50,000,000 ns is 50 ms, the nominal length of one tick at 20 ticks per second. The stall
        // guard restarts from that rather than from 0.
        stallGuardEmaTickNs = 50_000_000L;
    }

    /**
     * Per-tick listener and queued-task tracking is cleared before the tick stamp is taken. This
     * keeps a sample left open by the previous tick from being finished inside this one.
     */
    public static void onAsmServerTickStart() {
        if (!canSampleRuntime()) {
            return;
        }
        forgeTickListenerTracked = false;
        forgeTickListenerOwnerHash = 0;
        forgeTickListenerStartNs.set(0L);
        currentForgeTickHandlersNs = 0L;

        queuedTaskWasMod = false;
        queuedTaskOwnerHash = 0;
        queuedTaskStartNs.set(0L);
        currentModQueuedTasksNs = 0L;

        // The stamp is taken last, so the resets above are not counted in the tick time.
        serverTickStartNs.set(System.nanoTime());
    }

    public static void onAsmServerTickEnd() {
        finishServerTickMeasurement();
    }

    public static void onAsmScheduledTicksStart() {
        // The cheap capability flag is checked before canSampleRuntime(), so disabled phases
        // return without further work.
        if (!capabilityScheduledTicks) {
            return;
        }
        if (!canSampleRuntime()) {
            return;
        }
        scheduledTicksStartNs.set(System.nanoTime());
    }

    public static void onAsmScheduledTicksEnd() {
        if (!capabilityScheduledTicks) {
            return;
        }
        if (!canSampleRuntime()) {
            return;
        }

        // getAndSet(0L) consumes the stamp. A second end call, or an end without a matching start,
        // records nothing.
        final long startNs = scheduledTicksStartNs.getAndSet(0L);
        if (startNs == 0L) {
            return;
        }

        final long nowNs = System.nanoTime();
        // A clock reading at or before the start would give a zero or negative duration, so the
        // sample is dropped.
        if (nowNs <= startNs) {
            return;
        }

        final long durationNs = nowNs - startNs;
        final long prev = emaScheduledTicksNs;
        // Exponential average with weight 1/10 for the new sample, using integer division.
        // Example: prev 10,000,000 ns and a 20,000,000 ns sample give (90,000,000 + 20,000,000) /
        // 10 = 11,000,000 ns.
        emaScheduledTicksNs = (prev == 0L) ? durationNs : ((prev * 9L + durationNs) / 10L);
    }

    public static void onAsmBlockEntitiesStart() {
        if (!capabilityBlockEntities) {
            return;
        }
        if (!canSampleRuntime()) {
            return;
        }
        blockEntitiesStartNs.set(System.nanoTime());
    }

    public static void onAsmBlockEntitiesEnd() {
        if (!capabilityBlockEntities) {
            return;
        }
        if (!canSampleRuntime()) {
            return;
        }

        final long startNs = blockEntitiesStartNs.getAndSet(0L);
        if (startNs == 0L) {
            return;
        }

        final long nowNs = System.nanoTime();
        if (nowNs <= startNs) {
            return;
        }

        final long durationNs = nowNs - startNs;
        final long prev = emaBlockEntitiesNs;
        emaBlockEntitiesNs = (prev == 0L) ? durationNs : ((prev * 9L + durationNs) / 10L);
    }

    public static void onAsmEntitiesStart() {
        if (!capabilityEntities) {
            return;
        }
        if (!canSampleRuntime()) {
            return;
        }
        entitiesStartNs.set(System.nanoTime());
    }

    public static void onAsmEntitiesEnd() {
        if (!capabilityEntities) {
            return;
        }
        if (!canSampleRuntime()) {
            return;
        }

        final long startNs = entitiesStartNs.getAndSet(0L);
        if (startNs == 0L) {
            return;
        }

        final long nowNs = System.nanoTime();
        if (nowNs <= startNs) {
            return;
        }

        final long durationNs = nowNs - startNs;
        final long prev = emaEntitiesNs;
        emaEntitiesNs = (prev == 0L) ? durationNs : ((prev * 9L + durationNs) / 10L);
    }

    public static void onAsmServerTasksStart() {
        if (!capabilityServerTasks) {
            return;
        }
        if (!canSampleRuntime()) {
            return;
        }
        serverTasksStartNs.set(System.nanoTime());
    }

    public static void onAsmServerTasksEnd() {
        if (!capabilityServerTasks) {
            return;
        }
        if (!canSampleRuntime()) {
            return;
        }

        final long startNs = serverTasksStartNs.getAndSet(0L);
        if (startNs == 0L) {
            return;
        }

        final long nowNs = System.nanoTime();
        if (nowNs <= startNs) {
            return;
        }

        final long durationNs = nowNs - startNs;
        final long prev = emaServerTasksNs;
        emaServerTasksNs = (prev == 0L) ? durationNs : ((prev * 9L + durationNs) / 10L);
    }

    public static void onAsmQueuedTaskStart(final Object task) {
        if (!capabilityQueuedTasks) {
            return;
        }
        if (!canSampleRuntime()) {
            return;
        }
        if (task == null) {
            return;
        }
        // Timing is only attributed to the unwrapped task. If no inner task is found, no stamp is
        // set and the matching end hook records nothing.
        final Object queued = unwrapQueuedTask(task);
        if (queued == null) {
            return;
        }
        final String name = queued.getClass().getName();
        // Non-mod tasks are still timed, but their owner hash is 0 and the end hook skips them.
        final boolean mod = isLikelyModTaskClassName(name);
        queuedTaskWasMod = mod;
        queuedTaskOwnerHash = mod ? stableOwnerHash(name) : 0;
        // The stamp is taken after class-name inspection and hashing, so that lookup cost is not
        // charged to the task.
        queuedTaskStartNs.set(System.nanoTime());
    }

    public static void onAsmQueuedTaskEnd() {
        if (!capabilityQueuedTasks) {
            return;
        }
        if (!canSampleRuntime()) {
            return;
        }

        final long startNs = queuedTaskStartNs.getAndSet(0L);
        if (startNs == 0L) {
            return;
        }

        final long nowNs = System.nanoTime();
        if (nowNs <= startNs) {
            return;
        }

        final long durationNs = nowNs - startNs;
        // Only tasks classified as mod tasks feed the queued-task average and the per-owner table.
        // Other durations are discarded.
        if (queuedTaskWasMod) {
            final long prev = emaModQueuedTasksNs;
            emaModQueuedTasksNs = (prev == 0L) ? durationNs : ((prev * 9L + durationNs) / 10L);
            recordQueuedTaskOwnerSample(queuedTaskOwnerHash, durationNs);
        }
        // Cleared after every recorded end so the next task starts unclassified. An early return
        // above leaves these set, but the next start overwrites them.
        queuedTaskWasMod = false;
        queuedTaskOwnerHash = 0;
    }

    public static void onAsmForgeTickListenerStart(final Object listener, final Object event) {
        if (!capabilityForgeTickHandlers) {
            return;
        }
        if (!canSampleRuntime()) {
            return;
        }
        // Only tick events are timed. Other events fired through the same listener path leave the
        // tracked flag unset, so their end hook returns early.
        if (!isForgeTickEvent(event)) {
            return;
        }
        final int ownerHash = resolveForgeListenerOwnerHash(listener);
        // A listener whose owner hash resolves to 0 cannot be attributed to an owner, so it is not
        // timed at all.
        if (ownerHash == 0) {
            return;
        }
        forgeTickListenerTracked = true;
        forgeTickListenerOwnerHash = ownerHash;
        forgeTickListenerStartNs.set(System.nanoTime());
    }

    public static void onAsmForgeTickListenerEnd() {
        if (!capabilityForgeTickHandlers) {
            return;
        }
        if (!canSampleRuntime()) {
            return;
        }
        if (!forgeTickListenerTracked) {
            return;
        }

        // Tracking state is cleared before validity checks, so a rejected sample cannot carry its
        // owner into the next listener.
        final long startNs = forgeTickListenerStartNs.getAndSet(0L);
        final int ownerHash = forgeTickListenerOwnerHash;
        forgeTickListenerTracked = false;
        forgeTickListenerOwnerHash = 0;
        if (startNs == 0L || ownerHash == 0) {
            return;
        }

        final long nowNs = System.nanoTime();
        if (nowNs <= startNs) {
            return;
        }

        final long durationNs = nowNs - startNs;
        final long prev = emaForgeTickHandlersNs;
        emaForgeTickHandlersNs = (prev == 0L) ? durationNs : ((prev * 9L + durationNs) / 10L);
        recordForgeTickOwnerSample(ownerHash, durationNs);
    }

    /**
     * Unlike the phase hooks, this pair has no capability flag check. It depends only on
     * canSampleRuntime().
     */
    public static void onAsmSingleBlockEntityTickStart(final Object ticker) {
        if (!canSampleRuntime()) {
            return;
        }
        if (ticker == null) {
            return;
        }
        singleBlockEntityTracked = true;
        // The owner hash is computed before the stamp, so hashing is not counted in the block
        // entity's time.
        singleBlockEntityOwnerHash = stableBlockEntityOwnerHash(ticker);
        singleBlockEntityTickStartNs.set(System.nanoTime());
    }

    public static void onAsmSingleBlockEntityTickEnd() {
        if (!canSampleRuntime()) {
            return;
        }
        if (!singleBlockEntityTracked) {
            return;
        }

        final long startNs = singleBlockEntityTickStartNs.getAndSet(0L);
        final int ownerHash = singleBlockEntityOwnerHash;
        singleBlockEntityTracked = false;
        singleBlockEntityOwnerHash = 0;
        // An owner hash of 0 means the block entity could not be attributed, and its duration is
        // dropped. Only per-owner totals are updated here, not an average.
        if (startNs == 0L || ownerHash == 0) {
            return;
        }

        final long nowNs = System.nanoTime();
        if (nowNs <= startNs) {
            return;
        }

        final long durationNs = nowNs - startNs;
        recordBlockEntityOwnerSample(ownerHash, durationNs);
    }

}
