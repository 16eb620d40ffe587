package org.belvadex;
import java.util.concurrent.atomic.AtomicLong;
import net.minecraftforge.fml.common.Mod;

@Mod("belvadex")
public final class BelvaDexMod {

    private static final AtomicLong TICK_ID = new AtomicLong(0L);
    private static final AtomicLong scheduledTicksStartNs = new AtomicLong(0L);
    private static final AtomicLong blockEntitiesStartNs = new AtomicLong(0L);
    private static final AtomicLong entitiesStartNs = new AtomicLong(0L);
    private static final AtomicLong serverTasksStartNs = new AtomicLong(0L);
    private static final AtomicLong singleBlockEntityTickStartNs = new AtomicLong(0L);
    private static final AtomicLong forgeTickListenerStartNs = new AtomicLong(0L);
    private static final AtomicLong queuedTaskStartNs = new AtomicLong(0L);

    private static volatile long emaScheduledTicksNs = 0L;
    private static volatile long emaBlockEntitiesNs = 0L;
    private static volatile long emaEntitiesNs = 0L;
    private static volatile long emaServerTasksNs = 0L;
    private static volatile long emaModQueuedTasksNs = 0L;
    private static volatile long emaForgeTickHandlersNs = 0L;
    /**
     * Each owner table holds 8 slots. Arrays sharing a prefix are parallel, so one index holds one
     * owner's hash, time and hit count, and both reset paths clear them together.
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
    /**
     * The dedup table has 16 slots, twice the size of the owner tables.
     */
    private static final int[] dedupKeys = new int[16];
    private static final long[] dedupLastTick = new long[16];
    private static final int[] effectOwnerHashes = new int[8];
    private static final int[] effectCategoryIds = new int[8];
    private static final int[] effectScore = new int[8];
    private static final long[] effectLastObservedTick = new long[8];
    private static final long[] effectBaselineTickNs = new long[8];
    private static final long[] effectBaselineOwnerCostNs = new long[8];
    /**
     * The rebound tables hold 3 slots, and the same index refers to the same tracked entry across
     * all six arrays.
     */
    private static final int[] reboundCategoryIds = new int[3];
    private static final int[] reboundOwnerHashes = new int[3];
    private static final long[] reboundReliefStartTick = new long[3];
    private static final long[] reboundBaselineOwnerCostNs = new long[3];
    private static final long[] reboundLowestSeenOwnerCostNs = new long[3];
    private static final boolean[] reboundTrackingActive = new boolean[3];
    /**
     * Basis points, where 10000 is 100%. Both reset paths restore it to 10000.
     */
    private static volatile int smoothedTargetBps = 10000;
    private static volatile int pendingState = 0;
    private static volatile int pendingStateTicks = 0;
    private static volatile int blockEntityShardDivisor = 1;
    private static volatile int blockEntityDominanceSamples = 0;
    private static volatile boolean singleBlockEntityTracked = false;
    private static volatile int singleBlockEntityOwnerHash = 0;
    private static volatile int throttledBlockEntityOwnerHash = 0;
    private static volatile long throttledBlockEntityOwnerCostNs = 0L;
    private static volatile long lockedBlockEntityOwnerSinceTick = 0L;
    private static volatile int runtimeContextFingerprint = 0;
    private static volatile int runtimeContextKind = 0;
    private static volatile long runtimeContextLastResetTick = 0L;
    private static volatile boolean runtimeContextInitialized = false;
    private static volatile long globalBaselineTickNs = 0L;
    private static volatile double globalBaselineUnknownFrac = 0.0;
    private static volatile long globalBaselineJitterNs = 0L;
    private static volatile long globalLastValidationTick = 0L;
    private static volatile int globalEffectScore = 0;
    private static volatile boolean forgeTickListenerTracked = false;
    private static volatile int forgeTickListenerOwnerHash = 0;
    private static volatile int throttledForgeTickOwnerHash = 0;
    private static volatile long throttledForgeTickOwnerCostNs = 0L;
    private static volatile long lockedForgeTickOwnerSinceTick = 0L;
    private static volatile int forgeTickShardDivisor = 1;
    private static volatile int forgeTickDominanceSamples = 0;
    private static volatile int throttledQueuedTaskOwnerHash = 0;
    private static volatile long throttledQueuedTaskOwnerCostNs = 0L;
    private static volatile long lockedQueuedTaskOwnerSinceTick = 0L;
    private static volatile int queuedTaskShardDivisor = 1;
    private static volatile int modTaskDominanceSamples = 0;
    private static volatile int auditContextResets = 0;

    /**
     * Samples the runtime context every 40 ticks and clears context-sensitive state when its
     * fingerprint changes. The first sample only records a baseline. After that, resets are at
     * least 100 ticks apart.
     */
    private static void updateRuntimeContextState() {
        long tick = TICK_ID.get();
        if (tick <= 0L) {
            return;
        }

        // Only ticks that are multiples of 40 get here. A reset at tick 200 blocks the next one
        // until tick 300, so the earliest next check that can reset is tick 320.
        if ((tick % 40L) != 0L) {
            return;
        }

        int fingerprint = currentRuntimeContextFingerprint();
        int kind = detectRuntimeContextKind();

        // The first sample is stored even if its fingerprint is 0. A later nonzero fingerprint
        // then differs and resets at the first multiple of 40 that is at least 100 ticks after the
        // last reset tick.
        if (!runtimeContextInitialized) {
            runtimeContextFingerprint = fingerprint;
            runtimeContextKind = kind;
            runtimeContextInitialized = true;
            return;
        }

        // Once initialized, a zero fingerprint is ignored, so it can neither trigger a reset nor
        // overwrite the stored one.
        if (fingerprint == 0) {
            return;
        }

        if (fingerprint != runtimeContextFingerprint && (tick - runtimeContextLastResetTick) >= 100L) {
            runtimeContextFingerprint = fingerprint;
            runtimeContextKind = kind;
            runtimeContextLastResetTick = tick;
            auditContextResets++;
            // The sample and the bootstrap window are recorded before the clear runs, which also
            // zeroes auditContextResets.
            noteContextResetSample(fingerprint);
            markRuntimeBootstrapWindow();
            clearContextSensitiveState();
        }
    }

    /**
     * Shard divisors return to 1, their starting value, and never to 0. Counters and ownership
     * locks return to 0.
     */
    private static void clearTransientAttributionState() {
        throttledBlockEntityOwnerHash = 0;
        throttledBlockEntityOwnerCostNs = 0L;
        throttledForgeTickOwnerHash = 0;
        throttledForgeTickOwnerCostNs = 0L;
        throttledQueuedTaskOwnerHash = 0;
        throttledQueuedTaskOwnerCostNs = 0L;
        blockEntityShardDivisor = 1;
        forgeTickShardDivisor = 1;
        queuedTaskShardDivisor = 1;
        blockEntityDominanceSamples = 0;
        forgeTickDominanceSamples = 0;
        modTaskDominanceSamples = 0;
        lockedBlockEntityOwnerSinceTick = 0L;
        lockedForgeTickOwnerSinceTick = 0L;
        lockedQueuedTaskOwnerSinceTick = 0L;
        java.util.Arrays.fill(fairnessOwnerHashes, 0);
        java.util.Arrays.fill(fairnessDeferredStreak, 0);
        java.util.Arrays.fill(fairnessLastAllowTick, 0L);
    }

    /**
     * Clears measured and learned state but leaves SAFE_MODE, the runtime context fields,
     * effectiveBps and state untouched. enterSafeMode resets those as well.
     */
    private static void clearContextSensitiveState() {
        clearTransientAttributionState();
        queuedTaskWasMod = false;
        queuedTaskOwnerHash = 0;
        forgeTickListenerTracked = false;
        forgeTickListenerOwnerHash = 0;
        singleBlockEntityTracked = false;
        singleBlockEntityOwnerHash = 0;

        scheduledTicksStartNs.set(0L);
        blockEntitiesStartNs.set(0L);
        entitiesStartNs.set(0L);
        serverTasksStartNs.set(0L);
        queuedTaskStartNs.set(0L);
        forgeTickListenerStartNs.set(0L);
        singleBlockEntityTickStartNs.set(0L);
        currentForgeTickHandlersNs = 0L;
        currentModQueuedTasksNs = 0L;

        emaScheduledTicksNs = 0L;
        emaBlockEntitiesNs = 0L;
        emaEntitiesNs = 0L;
        emaServerTasksNs = 0L;
        emaModQueuedTasksNs = 0L;
        emaForgeTickHandlersNs = 0L;

        java.util.Arrays.fill(queuedTaskOwnerHashes, 0);
        java.util.Arrays.fill(queuedTaskOwnerAccumNs, 0L);
        java.util.Arrays.fill(queuedTaskOwnerHits, 0);

        java.util.Arrays.fill(blockEntityOwnerHashes, 0);
        java.util.Arrays.fill(blockEntityOwnerAccumNs, 0L);
        java.util.Arrays.fill(blockEntityOwnerHits, 0);

        java.util.Arrays.fill(forgeTickOwnerHashes, 0);
        java.util.Arrays.fill(forgeTickOwnerAccumNs, 0L);
        java.util.Arrays.fill(forgeTickOwnerHits, 0);

        java.util.Arrays.fill(effectOwnerHashes, 0);
        java.util.Arrays.fill(effectCategoryIds, 0);
        java.util.Arrays.fill(effectScore, 0);
        java.util.Arrays.fill(effectLastObservedTick, 0L);
        java.util.Arrays.fill(effectBaselineTickNs, 0L);
        java.util.Arrays.fill(effectBaselineOwnerCostNs, 0L);

        java.util.Arrays.fill(intensityOwnerHashes, 0);
        java.util.Arrays.fill(intensityCurrentDiv, 0);
        java.util.Arrays.fill(intensitySustainDiv, 0);
        java.util.Arrays.fill(intensityLastSeenTick, 0L);
        java.util.Arrays.fill(intensityLastImproveTick, 0L);
        java.util.Arrays.fill(intensityObservedCostNs, 0L);

        java.util.Arrays.fill(dedupKeys, 0);
        java.util.Arrays.fill(dedupLastTick, 0L);

        globalBaselineTickNs = 0L;
        globalBaselineUnknownFrac = 0.0;
        globalBaselineJitterNs = 0L;
        globalLastValidationTick = 0L;
        globalEffectScore = 0;

        blockEntityNeedScore = 0;
        forgeTickNeedScore = 0;
        queuedTaskNeedScore = 0;

        blockEntityReboundScore = 0;
        forgeTickReboundScore = 0;
        queuedTaskReboundScore = 0;

        smoothedTargetBps = 10000;
        pendingState = 0;
        pendingStateTicks = 0;

        java.util.Arrays.fill(reboundCategoryIds, 0);
        java.util.Arrays.fill(reboundOwnerHashes, 0);
        java.util.Arrays.fill(reboundReliefStartTick, 0L);
        java.util.Arrays.fill(reboundBaselineOwnerCostNs, 0L);
        java.util.Arrays.fill(reboundLowestSeenOwnerCostNs, 0L);
        java.util.Arrays.fill(reboundTrackingActive, false);

        crossBaselineBlockEntitiesNs = 0L;
        crossBaselineForgeHandlersNs = 0L;
        crossBaselineQueuedTasksNs = 0L;
        blockEntityCrossShiftScore = 0;
        forgeTickCrossShiftScore = 0;
        queuedTaskCrossShiftScore = 0;
        crossBaselineTickId = 0L;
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
    }

    /**
     * Counts all seven hooks, including the two that hasEnoughFineGrainedCapabilities ignores.
     */
    private static int activeCapabilityCount() {
        int c = 0;
        if (capabilityServerTick) c++;
        if (capabilityScheduledTicks) c++;
        if (capabilityBlockEntities) c++;
        if (capabilityEntities) c++;
        if (capabilityServerTasks) c++;
        if (capabilityQueuedTasks) c++;
        if (capabilityForgeTickHandlers) c++;
        return c;
    }

    /**
     * Counts only the per-phase hooks. serverTick and serverTasks are excluded, so at least two of
     * the other five must be active.
     */
    private static boolean hasEnoughFineGrainedCapabilities() {
        int fine = 0;
        if (capabilityScheduledTicks) fine++;
        if (capabilityBlockEntities) fine++;
        if (capabilityEntities) fine++;
        if (capabilityQueuedTasks) fine++;
        if (capabilityForgeTickHandlers) fine++;
        return fine >= 2;
    }

    /**
     * Share of the smoothed tick not covered by the four measured phases, clamped to [0, 1].
     * Queued tasks and Forge tick handlers are not subtracted. Phase fractions of 0.3, 0.2 and 0.1
     * leave 0.4. Returns 0 until emaTickNs is positive.
     */
    private static double unknownPressureFraction() {
        long tick = emaTickNs;
        if (tick <= 0L) return 0.0;

        double known = 0.0;
        if (capabilityScheduledTicks) known += phaseFraction(emaScheduledTicksNs, tick);
        if (capabilityBlockEntities) known += phaseFraction(emaBlockEntitiesNs, tick);
        if (capabilityEntities) known += phaseFraction(emaEntitiesNs, tick);
        if (capabilityServerTasks) known += phaseFraction(emaServerTasksNs, tick);

        if (known < 0.0) known = 0.0;
        if (known > 1.0) known = 1.0;

        double unknown = 1.0 - known;
        if (unknown < 0.0) unknown = 0.0;
        return unknown;
    }

    /**
     * Spread between the p95 and average tick, floored at 0. A p95 of 62 ms with an EMA of 50 ms
     * gives 12 ms. Returns 0 when either value is unset.
     */
    private static long currentGlobalJitterNs() {
        long tick = emaTickNs;
        long p95 = p95TickNs;
        if (tick <= 0L || p95 <= 0L) return 0L;
        long j = p95 - tick;
        return (j > 0L) ? j : 0L;
    }

    private static void seedGlobalValidationBaseline() {
        globalBaselineTickNs = emaTickNs;
        globalBaselineUnknownFrac = unknownPressureFraction();
        globalBaselineJitterNs = currentGlobalJitterNs();
        globalLastValidationTick = TICK_ID.get();
    }

    /**
     * Compares the current window with the last one at most every 40 ticks and moves
     * globalEffectScore within [-10, 10]. A real improvement adds 1, a placebo-like result
     * subtracts 2, and anything else decays the score one step toward 0. Every branch re-seeds the
     * baseline, so each window is judged against the previous window, not the first seed.
     */
    private static void validateGlobalControlEffect() {
        if (!runtimeSettled) {
            return;
        }

        if (isSuppressedRuntimeWindow()) {
            return;
        }

        long tickId = TICK_ID.get();
        if (tickId <= 0L) {
            return;
        }

        // A zero baseline or validation tick means nothing has been seeded yet. This call only
        // seeds, and scoring starts 40 ticks later.
        if (globalBaselineTickNs <= 0L || globalLastValidationTick <= 0L) {
            seedGlobalValidationBaseline();
            return;
        }

        if ((tickId - globalLastValidationTick) < 40L) {
            return;
        }

        long currentTick = emaTickNs;
        double currentUnknown = unknownPressureFraction();
        long currentJitter = currentGlobalJitterNs();

        // The thresholds are asymmetric: 0.3 ms faster counts as improved, 0.4 ms slower as
        // worsened. With a 50 ms baseline, 49.6 ms is improved, 50.3 ms is neither, and 50.5 ms is
        // worsened.
        boolean tickImproved = (currentTick + 300_000L) < globalBaselineTickNs;
        boolean tickWorsened = currentTick > (globalBaselineTickNs + 400_000L);

        boolean unknownImproved = (currentUnknown + 0.04D) < globalBaselineUnknownFrac;
        boolean unknownWorsened = currentUnknown > (globalBaselineUnknownFrac + 0.08D);

        // Improvement needs both jitter values nonzero, so a drop to exactly 0 does not count as
        // improved.
        boolean jitterImproved = currentJitter > 0L && globalBaselineJitterNs > 0L && currentJitter < globalBaselineJitterNs;
        // Worsened means more than 18% above baseline, truncated to whole ns. A 10 ms baseline
        // needs more than 11.8 ms.
        boolean jitterWorsened = globalBaselineJitterNs > 0L && currentJitter > (long) (globalBaselineJitterNs * 1.18D);

        // Both flags can be true at once, for example a faster tick with more unknown time and
        // less jitter. realImprovement is tested first, so it wins.
        boolean realImprovement = (tickImproved && !unknownWorsened)
            || (tickImproved && jitterImproved)
            || (unknownImproved && !tickWorsened);

        boolean placeboLike = (tickImproved && unknownWorsened)
            || (unknownImproved && jitterWorsened)
            || (tickWorsened && !unknownImproved)
            || (tickWorsened && jitterWorsened);

        if (realImprovement) {
            globalEffectScore = Math.min(10, globalEffectScore + 1);
            globalBaselineTickNs = currentTick;
            globalBaselineUnknownFrac = currentUnknown;
            globalBaselineJitterNs = currentJitter;
            globalLastValidationTick = tickId;
        } else if (placeboLike) {
            globalEffectScore = Math.max(-10, globalEffectScore - 2);
            globalBaselineTickNs = currentTick;
            globalBaselineUnknownFrac = currentUnknown;
            globalBaselineJitterNs = currentJitter;
            globalLastValidationTick = tickId;
        } else {
            if (globalEffectScore > 0) globalEffectScore--;
            else if (globalEffectScore < 0) globalEffectScore++;
            globalBaselineTickNs = currentTick;
            globalBaselineUnknownFrac = currentUnknown;
            globalBaselineJitterNs = currentJitter;
            globalLastValidationTick = tickId;
        }
    }

    /**
     * Every gate must pass, and any one returning false blocks targeting. Two fine-grained hooks
     * alone are not enough, since three active hooks are required in total.
     */
    private static boolean shouldAllowTargetedContainment() {
        if (!ARMED.get()) {
            return false;
        }

        if (SAFE_MODE.get()) {
            return false;
        }

        if (!runtimeContextInitialized) {
            return false;
        }

        if (runtimeContextKind == 0) {
            return false;
        }

        if (isTargetingSuppressedWindow()) {
            return false;
        }

        if (!runtimeSettled) {
            return false;
        }

        if (!hasEnoughFineGrainedCapabilities()) {
            return false;
        }

        if (activeCapabilityCount() < 3) {
            return false;
        }

        return true;
    }

    /**
     * Skipped for the first 440 ticks. After that, an effective rate outside 1200..10000 bps or a
     * smoothed tick outside (0, 2 s] forces safe mode.
     */
    private static void failsafeCheck() {
        long id = TICK_ID.get();
        if (id < 440L) return;

        int bps = effectiveBps;
        if (bps < 1200 || bps > 10000) {
            enterSafeMode();
            return;
        }

        long ema = emaTickNs;
        if (ema <= 0L || ema > 2_000_000_000L) {
            enterSafeMode();
        }
    }

    /**
     * SAFE_MODE is set before the reset, so shouldAllowTargetedContainment already returns false
     * while the fields are cleared.
     */
    private static void enterSafeMode() {
        SAFE_MODE.set(true);

        refreshRuntimeCapabilities();
        runtimeStartTick = 0L;
        suppressUntilTick = 0L;
        targetingResumeTick = 0L;
        lastKnownDimensionHash = 0;
        runtimeSettled = false;
        runtimeContextFingerprint = 0;
        runtimeContextKind = 0;
        runtimeContextLastResetTick = 0L;
        // Clearing runtimeContextInitialized makes the next sampled context a fresh baseline
        // instead of a change.
        runtimeContextInitialized = false;
        globalBaselineTickNs = 0L;
        globalBaselineUnknownFrac = 0.0;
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
        smoothedTargetBps = 10000;
        pendingState = 0;
        pendingStateTicks = 0;
        blockEntityCrossShiftScore = 0;
        forgeTickCrossShiftScore = 0;
        queuedTaskCrossShiftScore = 0;
        crossBaselineTickId = 0L;
        // Restoring 10000 bps keeps the next failsafeCheck from tripping on the value just reset.
        effectiveBps = 10000;
        state = 0;
        stateHold = 0;
        relaxHold = 0;

        blockEntityShardDivisor = 1;
        entityShardDivisor = 1;
        blockEntityDominanceSamples = 0;
        entityDominanceSamples = 0;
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
        forgeTickShardDivisor = 1;
        forgeTickDominanceSamples = 0;
        queuedTaskShardDivisor = 1;
        modTaskDominanceSamples = 0;

        serverTickStartNs.set(0L);
        scheduledTicksStartNs.set(0L);
        blockEntitiesStartNs.set(0L);
        entitiesStartNs.set(0L);
        serverTasksStartNs.set(0L);
        singleBlockEntityTickStartNs.set(0L);
        forgeTickListenerStartNs.set(0L);
        queuedTaskStartNs.set(0L);

        currentForgeTickHandlersNs = 0L;
        currentModQueuedTasksNs = 0L;

        emaForgeTickHandlersNs = 0L;
        emaModQueuedTasksNs = 0L;
        java.util.Arrays.fill(forgeTickOwnerHashes, 0);
        java.util.Arrays.fill(forgeTickOwnerAccumNs, 0L);
        java.util.Arrays.fill(forgeTickOwnerHits, 0);
        java.util.Arrays.fill(queuedTaskOwnerHashes, 0);
        java.util.Arrays.fill(queuedTaskOwnerAccumNs, 0L);
        java.util.Arrays.fill(queuedTaskOwnerHits, 0);
        java.util.Arrays.fill(fairnessOwnerHashes, 0);
        java.util.Arrays.fill(fairnessDeferredStreak, 0);
        java.util.Arrays.fill(fairnessLastAllowTick, 0L);
        java.util.Arrays.fill(intensityOwnerHashes, 0);
        java.util.Arrays.fill(intensityCurrentDiv, 0);
        java.util.Arrays.fill(intensitySustainDiv, 0);
        java.util.Arrays.fill(intensityLastSeenTick, 0L);
        java.util.Arrays.fill(intensityLastImproveTick, 0L);
        java.util.Arrays.fill(intensityObservedCostNs, 0L);
        java.util.Arrays.fill(dedupKeys, 0);
        java.util.Arrays.fill(dedupLastTick, 0L);

        java.util.Arrays.fill(effectOwnerHashes, 0);
        java.util.Arrays.fill(effectCategoryIds, 0);
        java.util.Arrays.fill(effectScore, 0);
        java.util.Arrays.fill(effectLastObservedTick, 0L);
        java.util.Arrays.fill(effectBaselineTickNs, 0L);
        java.util.Arrays.fill(effectBaselineOwnerCostNs, 0L);
        java.util.Arrays.fill(reboundCategoryIds, 0);
        java.util.Arrays.fill(reboundOwnerHashes, 0);
        java.util.Arrays.fill(reboundReliefStartTick, 0L);
        java.util.Arrays.fill(reboundBaselineOwnerCostNs, 0L);
        java.util.Arrays.fill(reboundLowestSeenOwnerCostNs, 0L);
        java.util.Arrays.fill(reboundTrackingActive, false);
        stallGuardUntilNs.set(0L);
        // The stall guard average restarts at 50 ms, one tick at 20 TPS, rather than 0, so it does
        // not start from an empty average.
        stallGuardEmaTickNs = 50_000_000L;
    }

}
