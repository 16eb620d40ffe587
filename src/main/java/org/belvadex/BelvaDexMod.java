package org.belvadex;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Forge builds this class once at mod loading, so the constructor runs before any server exists.
 */
@Mod(BelvaDexMod.MODID)
public final class BelvaDexMod {

    public static final String MODID = "belvadex";

    private static final Logger LOGGER = LogManager.getLogger("BelvaDex");

    /**
     * 1 ms is 1,000,000 ns.
     */
    private static final long NS_PER_MS = 1_000_000L;
    /**
     * 50 ms is one tick at the 20 ticks per second the server aims for.
     */
    private static final long TICK_BUDGET_NS = 50_000_000L;
    /**
     * Never below 1, so it can be used as a divisor.
     */
    private static final int CPU_CORES = Math.max(1, Runtime.getRuntime().availableProcessors());

    /**
     * Fetched once at class load. Collector times are running totals since JVM start, so
     * per-interval GC time is the change from lastGcTotalMs.
     */
    private static final List<GarbageCollectorMXBean> GC_BEANS = ManagementFactory.getGarbageCollectorMXBeans();

    /**
     * 240 ticks is 12 s at 20 ticks per second, and 40 ticks is 2 s.
     */
    private static final int WARMUP_TICKS = 240;
    private static final int SAMPLE_INTERVAL_TICKS = 40;

    /**
     * These values are ordered by severity, so comparing two states with < or > compares how
     * severe they are.
     */
    private static final int STATE_NORMAL = 0;
    private static final int STATE_SOFT = 1;
    private static final int STATE_HARD = 2;
    private static final int STATE_EXTREME = 3;
    private static final int STATE_MELTDOWN = 4;

    /**
     * Budgets are kept in the range 64 to 200,000.
     */
    private static final int ABS_MIN_BUDGET = 64;
    private static final int ABS_MAX_BUDGET = 200_000;

    // Concurrency-safe control flags
    private static final AtomicBoolean ARMED = new AtomicBoolean(false);
    /**
     * Atomic rather than volatile, so a flag can be tested and set in one compareAndSet.
     */
    private static final AtomicBoolean SAFE_MODE = new AtomicBoolean(false);

    private static final AtomicLong TICK_ID = new AtomicLong(0L);

    // Phase start timestamps
    private static final AtomicLong serverTickStartNs = new AtomicLong(0L);
    private static final AtomicLong scheduledTicksStartNs = new AtomicLong(0L);
    private static final AtomicLong blockEntitiesStartNs = new AtomicLong(0L);
    private static final AtomicLong entitiesStartNs = new AtomicLong(0L);
    private static final AtomicLong serverTasksStartNs = new AtomicLong(0L);
    private static final AtomicLong singleBlockEntityTickStartNs = new AtomicLong(0L);
    private static final AtomicLong forgeTickListenerStartNs = new AtomicLong(0L);
    private static final AtomicLong queuedTaskStartNs = new AtomicLong(0L);

    // EMA / percentiles
    private static volatile long emaTickNs = 50_000_000L; // start at 50ms
    private static volatile long emaScheduledTicksNs = 0L;
    private static volatile long emaBlockEntitiesNs = 0L;
    private static volatile long emaEntitiesNs = 0L;
    private static volatile long emaServerTasksNs = 0L;
    private static volatile long emaForgeTickHandlersNs = 0L;
    private static volatile long emaModQueuedTasksNs = 0L;

    private static final int HIST_BINS = 16;
    private static final int HIST_DECAY_SHIFT = 6; // decay ~1/64
    /**
     * A shift of 6 is 0 for any count below 64, so small bins do not shrink under that decay.
     */
    private static final int[] tickHist = new int[HIST_BINS];
    /**
     * Unlike most fields here, this is not volatile, so a write from another thread is not
     * guaranteed to be visible.
     */
    private static int histTicks = 0;
    /**
     * These start at the 50 ms budget, the same as emaTickNs.
     */
    private static volatile long p95TickNs = 50_000_000L;
    private static volatile long p99TickNs = 50_000_000L;

    // Spike severity thresholds
    private static final long SOFT_NS = 57_499_999L;
    private static final long HARD_NS = 72_500_000L;
    private static final long EXTREME_NS = 95_000_000L;
    private static final long MELTDOWN_NS = 130_000_000L;

    // Stall guard
    private static final long STALL_GUARD_TRIGGER_MIN_NS = 35_000_000L;
    /**
     * Stall-guard holds are kept between 350 ms and 4 s.
     */
    private static final long STALL_GUARD_EMA_MIN_NS = 28_000_000L;
    private static final long STALL_GUARD_HOLD_MIN_NS = 350_000_000L;
    private static final long STALL_GUARD_HOLD_MAX_NS = 4_000_000_000L;
    private static final int BLOCK_ENTITY_OWNER_SLOTS = 8;
    private static final int FAIRNESS_SLOTS = 8;
    private static final int MAX_CONSECUTIVE_DEFERS = 2;
    private static final int RELEASE_DECAY_INTERVAL = 32;
    private static final int INTENSITY_SLOTS = 8;
    private static final int MIN_SUSTAIN_DIV = 2;
    /**
     * 96 ticks is 4.8 s, 256 ticks is 12.8 s and 200 ticks is 10 s at 20 ticks per second.
     */
    private static final int STABILITY_WINDOW_TICKS = 96;
    private static final int OWNER_RETENTION_TICKS = 256;
    private static final int SESSION_DEDUP_SLOTS = 16;
    private static final long SESSION_STALE_TICKS = 200L;
    private static final double UNKNOWN_PRESSURE_FLOOR = 0.18;
    private static final double PARTIAL_RUNTIME_PENALTY = 0.12;
    private static final int MIN_CAPABILITIES_FOR_TARGETING = 2;
    private static final int EFFECT_SLOTS = 8;
    private static final long EFFECT_CHECK_INTERVAL = 40L;
    /**
     * Score bounds are symmetric around 0 for each score kind.
     */
    private static final int EFFECT_SUCCESS_SCORE_MAX = 8;
    private static final int EFFECT_FAILURE_SCORE_MIN = -8;
    private static final long EFFECT_MIN_OWNER_COST_NS = 200_000L;
    private static final long REBOUND_CHECK_INTERVAL = 32L;
    private static final long REBOUND_SHORT_RELIEF_TICKS = 48L;
    private static final long REBOUND_MIN_RETURN_COST_NS = 220_000L;
    private static final double REBOUND_RETURN_RATIO = 1.20D;
    private static final int REBOUND_SCORE_MAX = 8;
    private static final int REBOUND_SCORE_MIN = -8;
    private static final long CROSS_SHIFT_COST_NS = 180_000L;
    private static final double CROSS_SHIFT_FRAC_DELTA = 0.06D;
    private static final int CROSS_SHIFT_SCORE_MAX = 8;
    private static final int CROSS_SHIFT_SCORE_MIN = -8;
    private static final long OWNER_LOCK_MIN_TICKS = 80L;
    private static final long OWNER_REPLACE_MARGIN_NS = 180_000L;
    private static final double OWNER_REPLACE_RATIO = 1.18D;
    private static final long OWNER_WEAK_STALE_TICKS = 120L;
    private static final long BOOTSTRAP_SUPPRESS_TICKS = 120L;
    private static final long DIMENSION_TRANSITION_SUPPRESS_TICKS = 80L;
    private static final long SESSION_SETTLE_TICKS = 160L;
    private static final long TARGETING_RESUME_TICKS = 60L;
    private static final long CONTEXT_RECHECK_INTERVAL = 40L;
    private static final long CONTEXT_RESET_MIN_GAP_TICKS = 100L;
    private static final int CONTEXT_KIND_UNKNOWN = 0;
    private static final int CONTEXT_KIND_INTEGRATED = 1;
    private static final int CONTEXT_KIND_DEDICATED = 2;
    private static final long GLOBAL_EFFECT_RECHECK_TICKS = 40L;
    private static final long GLOBAL_TICK_IMPROVE_NS = 300_000L;
    private static final long GLOBAL_TICK_WORSEN_NS = 400_000L;
    private static final double UNKNOWN_WORSEN_DELTA = 0.08D;
    private static final double STABILITY_WORSEN_RATIO = 1.18D;
    private static final int GLOBAL_EFFECT_SCORE_MAX = 10;
    private static final int GLOBAL_EFFECT_SCORE_MIN = -10;
    private static final int REAL_PRIORITY_NONE = 0;
    /**
     * Values 1 to 3 name the three categories, and 0 means none.
     */
    private static final int REAL_PRIORITY_BLOCK_ENTITIES = 1;
    private static final int REAL_PRIORITY_FORGE_TICK = 2;
    private static final int REAL_PRIORITY_QUEUED_TASKS = 3;
    private static final int PRIORITY_SCORE_MIN = -64;
    private static final int PRIORITY_SCORE_MAX = 64;
    private static final int PRIORITY_REPLACE_MARGIN = 6;
    private static final long PRIORITY_LOCK_MIN_TICKS = 80L;
    private static final int DEGRADE_MODE_NONE = 0;
    private static final int DEGRADE_MODE_GLOBAL = 1;
    /**
     * Entering at 53 ms and leaving only below 50.5 ms leaves a 2.5 ms band in which the mode does
     * not change.
     */
    private static final long GLOBAL_DEGRADE_ENTER_NS = 53_000_000L;
    private static final long GLOBAL_DEGRADE_EXIT_NS = 50_500_000L;
    private static final long GLOBAL_DEGRADE_MIN_HOLD_TICKS = 96L;
    /**
     * 7,600 of the 10,000 that effectiveBps starts at is 76%. RECOVERY_BPS_CAP of 6,800 is 68%.
     */
    private static final int GLOBAL_DEGRADE_BPS_CAP = 7600;
    private static final long SELF_AUDIT_INTERVAL_TICKS = 64L;
    private static final int SELF_AUDIT_SCORE_MAX = 12;
    private static final int SELF_AUDIT_SCORE_MIN = -12;
    private static final int SELF_AUDIT_PENALTY_DEGRADE = 2;
    private static final int SELF_AUDIT_PENALTY_CONTEXT_RESET = 2;
    private static final int SELF_AUDIT_PENALTY_DUPLICATE_HOOK = 1;
    private static final int SELF_AUDIT_PENALTY_INCOHERENT = 2;
    private static final int SELF_AUDIT_REWARD_STABLE = 1;
    /**
     * Both thresholds lie within the -12 to 12 audit score range. The critical threshold equals
     * RECOVERY_ENTER_HEALTH_SCORE.
     */
    private static final int SELF_AUDIT_BAD_THRESHOLD = -4;
    private static final int SELF_AUDIT_CRITICAL_THRESHOLD = -8;
    private static final int RECOVERY_MODE_NONE = 0;
    private static final int RECOVERY_MODE_CONTROLLED = 1;
    private static final long RECOVERY_ENTER_MIN_BAD_TICKS = 192L;
    private static final long RECOVERY_MIN_HOLD_TICKS = 160L;
    private static final int RECOVERY_BPS_CAP = 6800;
    /**
     * Exit at -1 sits above entry at -8, so a score between the two keeps the current recovery
     * mode.
     */
    private static final int RECOVERY_EXIT_HEALTH_SCORE = -1;
    private static final int RECOVERY_ENTER_HEALTH_SCORE = -8;
    private static final long STRONG_COMPACT_INTERVAL_TICKS = 128L;
    private static final long ORPHAN_OWNER_TICKS = 160L;
    private static final int DEAD_SCORE_ABS_THRESHOLD = 1;
    private static final long DEAD_OWNER_COST_NS = 120_000L;
    private static final double MIN_DOMINANT_SHARE_FOR_CONTAINMENT = 0.18D;
    private static final long MIN_OWNER_COST_FOR_CONTAINMENT_NS = 350_000L;
    private static final long MIN_EXPECTED_TICK_GAIN_NS = 180_000L;
    private static final int MIN_PERSISTENCE_SAMPLES_FOR_CONTAINMENT = 4;
    private static final int CONTAINMENT_NEED_SCORE_MAX = 8;
    private static final int CONTAINMENT_NEED_SCORE_MIN = -8;
    /**
     * 32, 48 and 64 ticks are 1.6 s, 2.4 s and 3.2 s. Deeper states use the longer hold.
     */
    private static final int MIN_STATE_HOLD_TICKS = 32;
    private static final int MIN_HARD_STATE_HOLD_TICKS = 48;
    private static final int MIN_EXTREME_STATE_HOLD_TICKS = 64;

    // De-flap thresholds (Schmitt)
    private static final long ENTER_SOFT_NS = 51_000_000L;
    /**
     * Each exit threshold sits below its enter threshold. For example, an average of 50.5 ms
     * neither enters SOFT (51 ms) nor leaves it (49.2 ms). Each enter threshold is also above the
     * one for the state below it.
     */
    private static final long EXIT_SOFT_NS = 49_200_000L;
    private static final long ENTER_HARD_NS = 53_500_000L;
    private static final long EXIT_HARD_NS = 51_200_000L;
    private static final long ENTER_EXTREME_NS = 57_000_000L;
    private static final long EXIT_EXTREME_NS = 54_200_000L;
    private static final long ENTER_MELTDOWN_NS = 62_000_000L;
    private static final long EXIT_MELTDOWN_NS = 58_000_000L;

    // Smooth caps (bps smoothing)
    private static final int TARGET_BPS_SMOOTH_SHIFT = 2; // ~25% per sample

    private static final long MIN_EFFECTIVE_OWNER_COST_NS = 250_000L;
    // ---- Block entity owner tracking (fixed-size slots) ----
    private static final int[] blockEntityOwnerHashes = new int[BLOCK_ENTITY_OWNER_SLOTS];
    /**
     * The hashes, accumulated cost and hit counts are parallel arrays that share one slot index,
     * and so do the groups below. Each group's arrays must keep the same length.
     */
    private static final long[] blockEntityOwnerAccumNs = new long[BLOCK_ENTITY_OWNER_SLOTS];
    private static final int[] blockEntityOwnerHits = new int[BLOCK_ENTITY_OWNER_SLOTS];

    private static final int FORGE_TICK_OWNER_SLOTS = 8;
    private static final int[] forgeTickOwnerHashes = new int[FORGE_TICK_OWNER_SLOTS];
    private static final long[] forgeTickOwnerAccumNs = new long[FORGE_TICK_OWNER_SLOTS];
    private static final int[] forgeTickOwnerHits = new int[FORGE_TICK_OWNER_SLOTS];

    private static final int QUEUED_TASK_OWNER_SLOTS = 8;
    private static final int[] queuedTaskOwnerHashes = new int[QUEUED_TASK_OWNER_SLOTS];
    private static final long[] queuedTaskOwnerAccumNs = new long[QUEUED_TASK_OWNER_SLOTS];
    private static final int[] queuedTaskOwnerHits = new int[QUEUED_TASK_OWNER_SLOTS];

    private static final int[] fairnessOwnerHashes = new int[FAIRNESS_SLOTS];
    private static final int[] fairnessDeferredStreak = new int[FAIRNESS_SLOTS];
    private static final long[] fairnessLastAllowTick = new long[FAIRNESS_SLOTS];

    private static final int[] intensityOwnerHashes = new int[INTENSITY_SLOTS];
    private static final int[] intensityCurrentDiv = new int[INTENSITY_SLOTS];
    private static final int[] intensitySustainDiv = new int[INTENSITY_SLOTS];
    private static final long[] intensityLastSeenTick = new long[INTENSITY_SLOTS];
    private static final long[] intensityLastImproveTick = new long[INTENSITY_SLOTS];
    private static final long[] intensityObservedCostNs = new long[INTENSITY_SLOTS];
    private static final int[] dedupKeys = new int[SESSION_DEDUP_SLOTS];
    private static final long[] dedupLastTick = new long[SESSION_DEDUP_SLOTS];
    private static final int[] effectOwnerHashes = new int[EFFECT_SLOTS];
    private static final int[] effectCategoryIds = new int[EFFECT_SLOTS];
    private static final int[] effectScore = new int[EFFECT_SLOTS];
    private static final long[] effectLastObservedTick = new long[EFFECT_SLOTS];
    private static final long[] effectBaselineTickNs = new long[EFFECT_SLOTS];
    private static final long[] effectBaselineOwnerCostNs = new long[EFFECT_SLOTS];
    /**
     * The six rebound arrays are parallel, one entry per index, and must keep the same length. 3
     * is also the number of non-NONE REAL_PRIORITY_ values.
     */
    private static final int[] reboundCategoryIds = new int[3];
    private static final int[] reboundOwnerHashes = new int[3];
    private static final long[] reboundReliefStartTick = new long[3];
    private static final long[] reboundBaselineOwnerCostNs = new long[3];
    private static final long[] reboundLowestSeenOwnerCostNs = new long[3];
    private static final boolean[] reboundTrackingActive = new boolean[3];

    // Spike stats
    private static final int SPIKE_WINDOW = 64;
    private static int spikePos = 0;

/**
 * One byte per tick over 64 ticks covers 3.2 s at 20 ticks per second.
 */
private static final byte[] spikeRing = new byte[SPIKE_WINDOW];
    /**
     * These counters are plain fields, so the visibility note on histTicks applies to them as
     * well.
     */
    private static int softSpikes = 0, hardSpikes = 0, extremeSpikes = 0, meltdownSpikes = 0;

    // State machine
    private static volatile int state = STATE_NORMAL;
    private static volatile int stateHold = 0; // escalation lockout
    private static volatile int relaxHold = 0; // relaxation lockout

    /**
     * 10,000 is the uncapped starting value that the BPS caps above are measured against.
     */
    private static volatile int effectiveBps = 10_000;
    private static volatile int smoothedTargetBps = 10_000;
    private static volatile int pendingState = STATE_NORMAL;
    private static volatile int pendingStateTicks = 0;

    // Shard divisors and owner throttling state
    private static volatile int blockEntityShardDivisor = 1;
    private static volatile int entityShardDivisor = 1;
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
    private static volatile int runtimeContextKind = CONTEXT_KIND_UNKNOWN;
    private static volatile long runtimeContextLastResetTick = 0L;
    private static volatile boolean runtimeContextInitialized = false;
    private static volatile long globalBaselineTickNs = 0L;
    private static volatile double globalBaselineUnknownFrac = 0.0D;
    private static volatile long globalBaselineJitterNs = 0L;
    private static volatile long globalLastValidationTick = 0L;
    private static volatile int globalEffectScore = 0;
    private static volatile boolean capabilityServerTick = false;
    private static volatile boolean capabilityScheduledTicks = false;
    private static volatile boolean capabilityBlockEntities = false;
    private static volatile boolean capabilityEntities = false;
    private static volatile boolean capabilityServerTasks = false;
    private static volatile boolean capabilityQueuedTasks = false;
    private static volatile boolean capabilityForgeTickHandlers = false;

    private static volatile boolean forgeTickListenerTracked = false;
    private static volatile int forgeTickListenerOwnerHash = 0;
    private static volatile long currentForgeTickHandlersNs = 0L;
    private static volatile int throttledForgeTickOwnerHash = 0;
    private static volatile long throttledForgeTickOwnerCostNs = 0L;
    private static volatile long lockedForgeTickOwnerSinceTick = 0L;
    private static volatile int forgeTickShardDivisor = 1;
    private static volatile int forgeTickDominanceSamples = 0;

    private static volatile boolean queuedTaskWasMod = false;
    private static volatile int queuedTaskOwnerHash = 0;
    private static volatile long currentModQueuedTasksNs = 0L;
    private static volatile int throttledQueuedTaskOwnerHash = 0;
    private static volatile long throttledQueuedTaskOwnerCostNs = 0L;
    private static volatile long lockedQueuedTaskOwnerSinceTick = 0L;
    private static volatile int queuedTaskShardDivisor = 1;
    private static volatile int modTaskDominanceSamples = 0;

    private static volatile int blockEntityNeedScore = 0;
    private static volatile int forgeTickNeedScore = 0;
    private static volatile int queuedTaskNeedScore = 0;
    private static volatile int realPriorityBlockEntities = 0;
    private static volatile int realPriorityForgeTick = 0;
    private static volatile int realPriorityQueuedTasks = 0;
    private static volatile int dominantRealCategory = REAL_PRIORITY_NONE;
    private static volatile long dominantRealCategorySinceTick = 0L;
    private static volatile int degradeMode = DEGRADE_MODE_NONE;
    private static volatile long degradeModeSinceTick = 0L;
    private static volatile int degradeNeedScore = 0;
    private static volatile int selfAuditScore = 0;
    private static volatile long selfAuditLastTick = 0L;
    private static volatile int auditDegradeEntries = 0;
    private static volatile int auditContextResets = 0;
    private static volatile int auditDuplicateHooks = 0;
    private static volatile int auditIncoherentWindows = 0;
    private static volatile int auditStableWindows = 0;
    private static volatile boolean lastAuditGlobalDegrade = false;
    private static volatile int lastAuditDominantCategory = REAL_PRIORITY_NONE;
    private static volatile int recoveryMode = RECOVERY_MODE_NONE;
    private static volatile long recoveryModeSinceTick = 0L;
    private static volatile long selfAuditCriticalSinceTick = 0L;

    private static volatile long crossBaselineBlockEntitiesNs = 0L;
    private static volatile long crossBaselineForgeHandlersNs = 0L;
    private static volatile long crossBaselineQueuedTasksNs = 0L;
    private static volatile int blockEntityReboundScore = 0;
    private static volatile int forgeTickReboundScore = 0;
    private static volatile int queuedTaskReboundScore = 0;
    private static volatile int blockEntityCrossShiftScore = 0;
    private static volatile int forgeTickCrossShiftScore = 0;
    private static volatile int queuedTaskCrossShiftScore = 0;
    private static volatile long crossBaselineTickId = 0L;

    // GC delta tracking
    private static volatile long lastGcTotalMs = 0L;
    private static volatile long emaGcNs = 0L; // smoothed GC time

    // Stall guard state
    private static volatile long stallGuardEmaTickNs = TICK_BUDGET_NS;
    /**
     * This is atomic so the deadline can be compared and replaced in one step.
     */
    private static final AtomicLong stallGuardUntilNs = new AtomicLong(0L);

    // Status logged once
    private static final AtomicBoolean STATUS_LOGGED = new AtomicBoolean(false);

    /**
     * Forge's Dist has only CLIENT and DEDICATED_SERVER, so registration happens on both sides.
     */
    public BelvaDexMod() {
        final Dist dist = FMLEnvironment.dist;
        if (dist != Dist.DEDICATED_SERVER && dist != Dist.CLIENT) return;

        // Registering the instance is what routes events to the non-static @SubscribeEvent method
        // below.
        MinecraftForge.EVENT_BUS.register(this);
    }

    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent e) {
        // Fields here are static and outlive one server. A client can start several integrated
        // servers in one run, so state is reset at each start, before the flags are refreshed.
        resetRuntimeState();
        refreshAsmFlagsAndLogOnce();
    }

}
