package org.belvadex;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod("belvadex")
public final class BelvaDexMod {
    private static final AtomicBoolean ARMED = new AtomicBoolean(false);
    private static final AtomicBoolean SAFE_MODE = new AtomicBoolean(false);
    private static final AtomicLong TICK_ID = new AtomicLong(0);

    /**
     * A start value of 0 means no measurement is in progress. Every reader checks for 0 before
     * computing a duration.
     */
    private static final AtomicLong serverTickStartNs = new AtomicLong(0L);
    private static final AtomicLong scheduledTicksStartNs = new AtomicLong(0L);
    private static final AtomicLong blockEntitiesStartNs = new AtomicLong(0L);
    private static final AtomicLong entitiesStartNs = new AtomicLong(0L);
    private static final AtomicLong serverTasksStartNs = new AtomicLong(0L);
    private static final AtomicLong singleBlockEntityTickStartNs = new AtomicLong(0L);
    private static final AtomicLong forgeTickListenerStartNs = new AtomicLong(0L);
    private static final AtomicLong queuedTaskStartNs = new AtomicLong(0L);

    // EMAs for observability
    private static volatile long emaTickNs = 50_000_000L;
    private static volatile long emaScheduledTicksNs = 0L;
    private static volatile long emaBlockEntitiesNs = 0L;
    private static volatile long emaEntitiesNs = 0L;
    private static volatile long emaServerTasksNs = 0L;
    private static volatile long emaForgeTickHandlersNs = 0L;
    private static volatile long emaModQueuedTasksNs = 0L;

    // Tick histogram & percentiles
    private static final int[] tickHist = new int[16];
    private static int histTicks = 0;
    private static volatile long p95TickNs = 50_000_000L;
    private static volatile long p99TickNs = 50_000_000L;

    // Culprit attribution (sampling)
    private static final int[] blockEntityOwnerHashes = new int[8];
    private static final long[] blockEntityOwnerAccumNs = new long[8];
    private static final int[] blockEntityOwnerHits = new int[8];

    private static final int[] forgeTickOwnerHashes = new int[8];
    private static final long[] forgeTickOwnerAccumNs = new long[8];
    private static final int[] forgeTickOwnerHits = new int[8];

    private static final int[] queuedTaskOwnerHashes = new int[8];
    private static final long[] queuedTaskOwnerAccumNs = new long[8];
    private static final int[] queuedTaskOwnerHits = new int[8];

    // Fairness state
    private static final int[] fairnessOwnerHashes = new int[8];
    private static final int[] fairnessDeferredStreak = new int[8];
    private static final long[] fairnessLastAllowTick = new long[8];

    // Per-owner intensity ladder
    private static final int[] intensityOwnerHashes = new int[8];
    private static final int[] intensityCurrentDiv = new int[8];
    private static final int[] intensitySustainDiv = new int[8];
    private static final long[] intensityLastSeenTick = new long[8];
    private static final long[] intensityLastImproveTick = new long[8];
    private static final long[] intensityObservedCostNs = new long[8];

    // De-dup state for spike attribution
    private static final int[] dedupKeys = new int[16];
    private static final long[] dedupLastTick = new long[16];

    // Post-apply effectiveness accounting
    private static final int[] effectOwnerHashes = new int[8];
    private static final int[] effectCategoryIds = new int[8];
    private static final int[] effectScore = new int[8];
    private static final long[] effectLastObservedTick = new long[8];
    private static final long[] effectBaselineTickNs = new long[8];
    private static final long[] effectBaselineOwnerCostNs = new long[8];

    // Rebound tracking per category
    private static final int[] reboundCategoryIds = new int[3];
    private static final int[] reboundOwnerHashes = new int[3];
    private static final long[] reboundReliefStartTick = new long[3];
    private static final long[] reboundBaselineOwnerCostNs = new long[3];
    private static final long[] reboundLowestSeenOwnerCostNs = new long[3];
    private static final boolean[] reboundTrackingActive = new boolean[3];

    // Spike ring & severity counters
    private static int spikePos = 0;
    /**
     * This is a ring buffer, with spikePos as the write position. It is cleared together with the
     * severity counters on reset.
     */
    private static final byte[] spikeRing = new byte[64]; // 64 ticks
    private static int softSpikes = 0;
    private static int hardSpikes = 0;
    private static int extremeSpikes = 0;
    private static int meltdownSpikes = 0;

    // Controller state
    private static volatile int state = 0;
    private static volatile int stateHold = 0;
    private static volatile int relaxHold = 0;
    private static volatile int effectiveBps = 10000;
    private static volatile int smoothedTargetBps = 10000;
    private static volatile int pendingState = 0;
    private static volatile int pendingStateTicks = 0;

    // Shard divisors

    private static volatile int blockEntityShardDivisor = 1;

    private static volatile int entityShardDivisor = 1;


    // Dominance tracking
    private static volatile int entityDominanceSamples = 0;
    private static volatile int blockEntityDominanceSamples = 0;

    private static volatile boolean singleBlockEntityTracked = false;
    private static volatile int singleBlockEntityOwnerHash = 0;
    private static volatile int throttledBlockEntityOwnerHash = 0;
    private static volatile long throttledBlockEntityOwnerCostNs = 0L;
    private static volatile long lockedBlockEntityOwnerSinceTick = 0L;

    private static volatile long runtimeSessionId = 0L;
    private static volatile long runtimeStartTick = 0L;
    private static volatile long suppressUntilTick = 0L;
    private static volatile long targetingResumeTick = 0L;
    private static volatile int lastKnownDimensionHash = 0;
    private static volatile boolean runtimeSettled = false;
    private static volatile int runtimeContextFingerprint = 0;

    /**
     * Order matters here. TICK_ID, suppressUntilTick and targetingResumeTick are zeroed before
     * markRuntimeBootstrapWindow runs, so its Math.max calls open fresh windows ending at ticks
     * 120 and 160. If the zeroing came later, a larger leftover value would win.
     */
    private static void resetRuntimeState() {
        runtimeSessionId = nextSessionId();
        refreshRuntimeCapabilities();

        ARMED.set(true);
        SAFE_MODE.set(false);
        TICK_ID.set(0L);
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

        // Self-monitoring / audit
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

        smoothedTargetBps = 10_000;
        pendingState = 0;
        pendingStateTicks = 0;
        markRuntimeBootstrapWindow();

        serverTickStartNs.set(0L);
        scheduledTicksStartNs.set(0L);
        blockEntitiesStartNs.set(0L);
        entitiesStartNs.set(0L);
        serverTasksStartNs.set(0L);
        singleBlockEntityTickStartNs.set(0L);
        forgeTickListenerStartNs.set(0L);
        queuedTaskStartNs.set(0L);

        // Tick EMA and percentiles restart at 50 ms rather than 0. Early comparisons against them
        // then start from that baseline instead of from zero.
        emaTickNs = 50_000_000L;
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

        Arrays.fill(tickHist, 0);
        histTicks = 0;

        spikePos = 0;
        softSpikes = 0;
        hardSpikes = 0;
        extremeSpikes = 0;
        meltdownSpikes = 0;
        Arrays.fill(spikeRing, (byte) 0);

        p95TickNs = 50_000_000L;
        p99TickNs = 50_000_000L;

        state = 0;
        stateHold = 0;
        relaxHold = 0;
        effectiveBps = 10_000;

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

        lastGcTotalMs = 0L;
        emaGcNs = 0L;

        stallGuardEmaTickNs = 50_000_000L;
        stallGuardUntilNs.set(0L);

        STATUS_LOGGED.set(false);
    }

    private static boolean canSampleRuntime() {
        return ARMED.get();
    }

    private static void finishServerTickMeasurement() {
        if (!canSampleRuntime()) {
            return;
        }
        // Consuming the start with getAndSet(0) means each recorded start yields at most one
        // sample. A second finish without a new start sees 0 and returns.
        long startNs = serverTickStartNs.getAndSet(0L);
        if (startNs == 0L) {
            return;
        }

        long nowNs = System.nanoTime();
        // A clock reading at or before the start would give a non-positive duration, so no sample
        // is taken.
        if (nowNs <= startNs) {
            return;
        }

        // Both per-tick accumulators are drained and reset before onTickMeasured runs. That way
        // the controller pass on this tick sees EMAs that include this tick.
        flushForgeTickHandlersSample();
        flushQueuedTaskSample();
        onTickMeasured(nowNs - startNs);
    }

    /**
     * Always clears the per-tick listener tracking and start time, even when nothing was
     * accumulated. A stale start can then never carry over into the next tick.
     */
    private static void flushForgeTickHandlersSample() {
        long sampleNs = currentForgeTickHandlersNs;
        currentForgeTickHandlersNs = 0L;
        forgeTickListenerTracked = false;
        forgeTickListenerOwnerHash = 0;
        forgeTickListenerStartNs.set(0L);
        if (sampleNs <= 0L) {
            return;
        }

        long prev = emaForgeTickHandlersNs;
        // This is an EMA with weight 1/10 for the new sample, seeded by the first nonzero sample.
        // For example, prev 10 ms and sample 20 ms give (90 + 20) / 10 = 11 ms. Ticks with no
        // sample return above, so they never pull the average down.
        emaForgeTickHandlersNs = (prev == 0L) ? sampleNs : ((prev * 9L + sampleNs) / 10L);
    }

    private static void flushQueuedTaskSample() {
        long sampleNs = currentModQueuedTasksNs;
        currentModQueuedTasksNs = 0L;
        queuedTaskWasMod = false;
        queuedTaskOwnerHash = 0;
        queuedTaskStartNs.set(0L);
        if (sampleNs <= 0L) {
            return;
        }

        long prev = emaModQueuedTasksNs;
        emaModQueuedTasksNs = (prev == 0L) ? sampleNs : ((prev * 9L + sampleNs) / 10L);
    }

    private static void onTickMeasured(long tickNs) {
        // The tick id advances even when the duration is rejected, so tick-based windows count
        // calls rather than accepted samples.
        long id = TICK_ID.incrementAndGet();
        if (tickNs <= 0L) {
            return;
        }

        // EMA
        long prev = emaTickNs;
        // Unlike the category EMAs, this one has no first-sample seeding and starts from 50 ms. A
        // 30 ms tick against 50 ms gives 48 ms.
        emaTickNs = (prev * 9L + tickNs) / 10L;

        updateStallGuard(tickNs, System.nanoTime());

        // Histogram
        int bt = binForNs(tickNs);
        tickHist[bt]++;
        histTicks++;


        pushSpike(tickNs);

        // Learn GC overhead (rare call)
        updateGcEmaRare(id);

        // Controller update every 40 ticks after warmup.
        if (id >= 240L) {
            if ((id % 40L) == 0L) {
                recomputePercentilesFromHist();
                decayHistograms();
                updateEffectiveBps();
                failsafeCheck();
            }
        } else {
            // Neutral during warmup.
            state = 0;
            stateHold = 0;
            relaxHold = 0;
            effectiveBps = 10_000;
        }

        // Server-stop disarm
        if ((id & 0x3F) == 0L) {
            Object server = ServerLifecycleHooks.getCurrentServer();
            if (server == null) {
                ARMED.set(false);
            }
        }

        // One-time status log
        refreshAsmFlagsAndLogOnce();
    }

    private static void refreshAsmFlagsAndLogOnce() {
        if (STATUS_LOGGED.get()) {
            return;
        }

        long id = TICK_ID.get();
        // Only ticks 20, 100 and 240 get past this check. The first one reached logs and sets
        // STATUS_LOGGED, which only resetRuntimeState clears.
        if (id != 20L && id != 100L && id != 240L) {
            return;
        }

        // This logs the raw base keys, not the ".active" overrides that readAsmCapability prefers.
        // The logged values can therefore differ from the capabilities in use.
        String a = System.getProperty("org.belvadex.asm.serverTick", "false");
        String ar = System.getProperty("org.belvadex.asm.serverTick.reason", "");

        String b = System.getProperty("org.belvadex.asm.levelTicks", "false");
        String br = System.getProperty("org.belvadex.asm.levelTicks.reason", "");

        String c = System.getProperty("org.belvadex.asm.blockEntities", "false");
        String cr = System.getProperty("org.belvadex.asm.blockEntities.reason", "");

        String d = System.getProperty("org.belvadex.asm.entities", "false");
        String dr = System.getProperty("org.belvadex.asm.entities.reason", "");

        String e = System.getProperty("org.belvadex.asm.serverTasks", "false");
        String er = System.getProperty("org.belvadex.asm.serverTasks.reason", "");

        LOGGER.info("BelvaDex asm status resolved. asmServerTick={} serverTickReason={} asmLevelTicks={} levelTicksReason={} asmBlockEntities={} blockEntitiesReason={} asmEntities={} entitiesReason={} asmServerTasks={} serverTasksReason={}",
            a, ar, b, br, c, cr, d, dr, e, er);
        STATUS_LOGGED.set(true);
    }


    /**
     * A non-empty ".active" value overrides the base key. Any value other than "true" (any case)
     * reads as false, even when the base key says true.
     */
    private static boolean readAsmCapability(String key) {
        String active = System.getProperty(key + ".active", "");
        if (!active.isEmpty()) {
            return "true".equalsIgnoreCase(active);
        }
        return "true".equalsIgnoreCase(System.getProperty(key, "false"));
    }

    private static void refreshRuntimeCapabilities() {
        capabilityServerTick = readAsmCapability("org.belvadex.asm.serverTick");
        capabilityScheduledTicks = readAsmCapability("org.belvadex.asm.levelTicks");
        capabilityBlockEntities = readAsmCapability("org.belvadex.asm.blockEntities");
        capabilityEntities = readAsmCapability("org.belvadex.asm.entities");
        capabilityServerTasks = readAsmCapability("org.belvadex.asm.serverTasks");
        capabilityQueuedTasks = readAsmCapability("org.belvadex.asm.queuedTaskRun");
        capabilityForgeTickHandlers = readAsmCapability("org.belvadex.asm.forgeTickListener");
    }

    private static void markRuntimeBootstrapWindow() {
        long tick = TICK_ID.get();
        runtimeStartTick = tick;
        // Math.max means a new window can extend an existing suppression but never shorten it.
        // Bootstrap suppresses for 120 ticks and holds targeting for 160.
        suppressUntilTick = Math.max(suppressUntilTick, tick + 120L);
        targetingResumeTick = Math.max(targetingResumeTick, tick + 160L);
        runtimeSettled = false;
        globalBaselineTickNs = 0L;
        globalBaselineUnknownFrac = 0.0;
        globalBaselineJitterNs = 0L;
        globalLastValidationTick = 0L;
        crossBaselineBlockEntitiesNs = 0L;
        crossBaselineForgeHandlersNs = 0L;
        crossBaselineQueuedTasksNs = 0L;
        crossBaselineTickId = 0L;
        realPriorityBlockEntities = 0;
        realPriorityForgeTick = 0;
        realPriorityQueuedTasks = 0;
        dominantRealCategory = 0;
        dominantRealCategorySinceTick = 0L;
        degradeMode = 0;
        degradeModeSinceTick = 0L;
        degradeNeedScore = 0;
        recoveryMode = 0;
        recoveryModeSinceTick = 0L;
        selfAuditCriticalSinceTick = 0L;
    }

    private static void markDimensionTransitionWindow() {
        long tick = TICK_ID.get();
        // After a dimension change, targeting resumes at +60, before suppression ends at +80.
        // runtimeStartTick is left alone, so the 160-tick settle rule still counts from the
        // bootstrap.
        suppressUntilTick = Math.max(suppressUntilTick, tick + 80L);
        targetingResumeTick = Math.max(targetingResumeTick, tick + 60L);
        runtimeSettled = false;
        globalBaselineTickNs = 0L;
        globalBaselineUnknownFrac = 0.0;
        globalBaselineJitterNs = 0L;
        globalLastValidationTick = 0L;
        crossBaselineBlockEntitiesNs = 0L;
        crossBaselineForgeHandlersNs = 0L;
        crossBaselineQueuedTasksNs = 0L;
        crossBaselineTickId = 0L;
        realPriorityBlockEntities = 0;
        realPriorityForgeTick = 0;
        realPriorityQueuedTasks = 0;
        dominantRealCategory = 0;
        dominantRealCategorySinceTick = 0L;
        degradeMode = 0;
        degradeModeSinceTick = 0L;
        degradeNeedScore = 0;
        recoveryMode = 0;
        recoveryModeSinceTick = 0L;
        selfAuditCriticalSinceTick = 0L;
    }

    private static boolean isSuppressedRuntimeWindow() {
        long tick = TICK_ID.get();
        // Tick 0 is never suppressed, so nothing is held back before the first measured tick after
        // a reset.
        return tick > 0L && tick < suppressUntilTick;
    }

    private static boolean isTargetingSuppressedWindow() {
        long tick = TICK_ID.get();
        return tick > 0L && tick < targetingResumeTick;
    }

    private static void refreshRuntimeSettledState() {
        long tick = TICK_ID.get();
        // All three conditions must hold. Right after bootstrap the two tick bounds coincide at
        // start + 160. Later, only targetingResumeTick can delay settling.
        runtimeSettled = runtimeContextInitialized && tick >= targetingResumeTick && tick >= runtimeStartTick + 160L;
    }

    private static int currentDimensionHashSafe() {
        try {
            Object server = ServerLifecycleHooks.getCurrentServer();
            if (server == null) {
                return 0;
            }

            Method levelsMethod = server.getClass().getMethod("getAllLevels");
            Object iterable = levelsMethod.invoke(server);
            if (!(iterable instanceof Iterable)) {
                return 0;
            }

            // Only the first non-null level in iteration order is consulted; any later levels
            // never affect the result.
            for (Object level : (Iterable<?>) iterable) {
                if (level == null) {
                    continue;
                }
                try {
                    Method dimMethod = level.getClass().getMethod("dimension");
                    Object key = dimMethod.invoke(level);
                    if (key != null) {
                        // A key whose string hashes to 0 cannot be told apart from "unknown",
                        // which also returns 0.
                        return key.toString().hashCode();
                    }
                    return 0;
                } catch (Throwable ignored) {
                    return 0;
                }
            }
            return 0;
        } catch (Throwable ignored) {
            return 0;
        }
    }


    private static int safeHash(String s) {
        return s == null ? 0 : s.hashCode();
    }

    private static int detectRuntimeContextKind() {
        try {
            Object server = ServerLifecycleHooks.getCurrentServer();
            if (server == null) {
                return 0;
            }

            try {
                Method dedicated = server.getClass().getMethod("isDedicatedServer");
                Object out = dedicated.invoke(server);
                if (out instanceof Boolean) {
                    // Returns 2 for dedicated, 1 for integrated and 0 for unknown. If the call is
                    // missing or returns a non-Boolean, the class name decides instead.
                    return ((Boolean) out) ? 2 : 1;
                }
            } catch (Throwable ignored) {
            }

            String name = server.getClass().getName().toLowerCase(Locale.ROOT);
            if (name.contains("integrated")) {
                return 1;
            }
            if (name.contains("dedicated")) {
                return 2;
            }
            return 0;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    private static int currentRuntimeContextFingerprint() {
        try {
            Object server = ServerLifecycleHooks.getCurrentServer();
            if (server == null) {
                return 0;
            }

            // Each term is folded in with the usual 31-multiplier combine. A reflective lookup
            // that fails just drops its term, so the value depends on which calls succeed. 0 is
            // reserved for "no server".
            int h = 17;
            int kind = detectRuntimeContextKind();
            h = (31 * h) + kind;

            String serverClass = server.getClass().getName();
            h = (31 * h) + safeHash(serverClass);

            int dimHash = currentDimensionHashSafe();
            h = (31 * h) + dimHash;

            try {
                Method levelsMethod = server.getClass().getMethod("getAllLevels");
                Object iterable = levelsMethod.invoke(server);
                int count = 0;
                if (iterable instanceof Iterable) {
                    for (Object ignored : (Iterable<?>) iterable) {
                        count++;
                    }
                }
                h = (31 * h) + count;
            } catch (Throwable ignored) {
            }

            try {
                Method playersMethod = server.getClass().getMethod("getPlayerCount");
                Object out = playersMethod.invoke(server);
                if (out instanceof Integer) {
                    // Capped at 4096 players. Player joins and leaves still change the fingerprint
                    // below that cap.
                    h = (31 * h) + Math.min(((Integer) out).intValue(), 4096);
                }
            } catch (Throwable ignored) {
            }

            return h;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    private static void updateDimensionTransitionState() {
        int current = currentDimensionHashSafe();
        // 0 means no server or no readable level. Ignoring it keeps a missing server from looking
        // like a dimension change.
        if (current == 0) {
            return;
        }

        // The first known value is only recorded. There is nothing to compare it to, so no
        // transition window opens.
        if (lastKnownDimensionHash == 0) {
            lastKnownDimensionHash = current;
            return;
        }

        // On a change, the transition window opens first and then the attribution state is
        // cleared.
        if (current != lastKnownDimensionHash) {
            lastKnownDimensionHash = current;
            markDimensionTransitionWindow();
            clearTransientAttributionState();
        }
    }

}
