/*
 * Measures server ticks and their phases through static hooks called at phase starts and ends, and
 * turns the measurements into a work budget and per-owner skip decisions. Start hooks stamp
 * System.nanoTime(); end hooks consume the stamp and fold the time into averages or small
 * per-owner tables, and the tick end calls onTickMeasured. Every 40 ticks after a 240-tick warmup,
 * updateEffectiveBps re-derives load level, budget, locked owners and shard divisors from that
 * shared static state in a fixed order. The public computeScheduledTickBudget and shouldRun*
 * methods only read those results, and the start and stop events reset or disarm everything.
 */
package org.belvadex;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Forge builds this class once at mod loading, so the constructor runs before any server exists.
 *
 * Entry class for the "belvadex" mod. It keeps all profiling and throttling state in static fields
 * and exposes static onAsm* hooks that take start/end timings of server tick phases. Each start
 * hook stores a System.nanoTime() stamp, and the matching end hook consumes it.
 *
 * Tracks per-owner tick cost in small fixed tables keyed by owner hashes, where 0 marks an empty
 * slot. Only the single-value fields are volatile; the tables have no locking.
 */
@Mod(BelvaDexMod.MODID)
public final class BelvaDexMod {

    public static final String MODID = "belvadex";

    /**
     * Used only by refreshAsmFlagsAndLogOnce for its single status line per session.
     */
    private static final Logger LOGGER = LogManager.getLogger("BelvaDex");

    /**
     * Converts the millisecond collection times reported by the GC beans into nanoseconds in
     * updateGcEmaRare.
     */
    private static final long NS_PER_MS = 1_000_000L;
    /**
     * One tick at 20 ticks per second. It seeds the tick average, both percentiles and the
     * stall-guard average, and resetRuntimeState restores all of them to it.
     */
    private static final long TICK_BUDGET_NS = 50_000_000L;
    /**
     * At least 1 even if the runtime reports less. applyHardwarePressure and applyStallGuardCap
     * lower the budget further on hosts with 6 or fewer cores and raise it on 12 or more.
     */
    private static final int CPU_CORES = Math.max(1, Runtime.getRuntime().availableProcessors());

    /**
     * Fetched once at class load; updateGcEmaRare sums their cumulative collection times every 256
     * ticks.
     */
    private static final List<GarbageCollectorMXBean> GC_BEANS = ManagementFactory.getGarbageCollectorMXBeans();

    /**
     * For the first 240 measured ticks onTickMeasured pins the controller to state 0 and 10000
     * bps, and every public gate answers with the unthrottled value.
     */
    private static final int WARMUP_TICKS = 240;
    /**
     * Controller cadence. Interval checks made inside the controller, such as tick % 32, % 64 or %
     * 128, only see ids that are multiples of 40, so in effect they fire every 160, 320 or 640
     * ticks.
     */
    private static final int SAMPLE_INTERVAL_TICKS = 40;

    /**
     * Load levels ordered by severity. targetBpsForState, holdFor, relaxFor and stepForState test
     * the literal numbers 1 to 4, so these values cannot change on their own.
     */
    private static final int STATE_NORMAL = 0;
    private static final int STATE_SOFT = 1;
    private static final int STATE_HARD = 2;
    private static final int STATE_EXTREME = 3;
    private static final int STATE_MELTDOWN = 4;

    /**
     * Bounds for computeScheduledTickBudget: its floor is at least 64 (or originalMax when
     * smaller), and only the first 200_000 units of a limit are scaled.
     */
    private static final int ABS_MIN_BUDGET = 64;
    private static final int ABS_MAX_BUDGET = 200_000;

    // Concurrency-safe control flags
    private static final AtomicBoolean ARMED = new AtomicBoolean(false);
    /**
     * Set only through enterSafeMode and cleared only by the start and stop handlers. Sampling
     * continues while it is set, but every public gate returns the unthrottled answer.
     */
    private static final AtomicBoolean SAFE_MODE = new AtomicBoolean(false);

    /**
     * Counts measured ticks since the last server start and is the clock for all windows, holds
     * and table ages below. The stop handler leaves it as it is; resetRuntimeState sets it back to
     * 0.
     */
    private static final AtomicLong TICK_ID = new AtomicLong(0L);

    // Phase start timestamps
    private static final AtomicLong serverTickStartNs = new AtomicLong(0L);
    /**
     * A value of 0 means no phase is open. End hooks take the stamp with getAndSet(0), so a second
     * end for the same start finds 0 and records nothing.
     */
    private static final AtomicLong scheduledTicksStartNs = new AtomicLong(0L);
    private static final AtomicLong blockEntitiesStartNs = new AtomicLong(0L);
    private static final AtomicLong entitiesStartNs = new AtomicLong(0L);
    private static final AtomicLong serverTasksStartNs = new AtomicLong(0L);
    private static final AtomicLong singleBlockEntityTickStartNs = new AtomicLong(0L);
    private static final AtomicLong forgeTickListenerStartNs = new AtomicLong(0L);
    private static final AtomicLong queuedTaskStartNs = new AtomicLong(0L);

    // EMA / percentiles
    /**
     * This starts at 50_000_000 ns, below ENTER_SOFT_NS, so the controller begins in state 0.
     *
     * Starting at 50 ms puts the average inside the weak-need range and below the strong-need
     * threshold of updateGlobalDegradeNeed.
     */
    private static volatile long emaTickNs = TICK_BUDGET_NS; // start at 50ms
    /**
     * Per-phase averages, 0 until the first sample, which seeds the average directly; later
     * samples weigh 1 in 10. The listener and queued-task averages are fed once per tick from the
     * per-tick sums.
     */
    private static volatile long emaScheduledTicksNs = 0L;
    private static volatile long emaBlockEntitiesNs = 0L;
    private static volatile long emaEntitiesNs = 0L;
    private static volatile long emaServerTasksNs = 0L;
    private static volatile long emaForgeTickHandlersNs = 0L;
    private static volatile long emaModQueuedTasksNs = 0L;

    /**
     * Bin edges are fixed in binForNs and upperNsForBin, whose highest bin index is this count
     * minus one.
     */
    private static final int HIST_BINS = 16;
    private static final int HIST_DECAY_SHIFT = 6; // decay ~1/64
    /**
     * A shift of 6 is 0 for any count below 64, so small bins do not shrink under that decay.
     */
    // A tiny histogram keeps overhead near-zero while providing p95/p99.
    private static final int[] tickHist = new int[HIST_BINS];
    /**
     * Ticks added since the last percentile pass, which sets it back to 0; the percentiles
     * themselves come from the decayed bin counts.
     */
    private static int histTicks = 0;
    /**
     * Both start at one tick budget. After each percentile pass they hold an upper bin edge from
     * upperNsForBin, or the tick average while the bins are empty.
     */
    private static volatile long p95TickNs = TICK_BUDGET_NS;
    private static volatile long p99TickNs = TICK_BUDGET_NS;

    // Spike severity thresholds
    private static final long SOFT_NS = 57_499_999L;
    /**
     * Per-tick spike levels for pushSpike; a tick counts at a level only when strictly above its
     * value. They are separate from the hysteresis thresholds that drive the load state in
     * desiredStateFromTickLoad.
     */
    private static final long HARD_NS = 72_500_000L;
    private static final long EXTREME_NS = 95_000_000L;
    private static final long MELTDOWN_NS = 130_000_000L;

    // Stall guard
    private static final long STALL_GUARD_TRIGGER_MIN_NS = 35_000_000L;
    /**
     * Floors and ceilings for updateStallGuard: its trigger limits never drop below 35 ms per tick
     * or 28 ms on the fast average, and a hold lasts between 0.35 s and 4 s.
     */
    private static final long STALL_GUARD_EMA_MIN_NS = 28_000_000L;
    private static final long STALL_GUARD_HOLD_MIN_NS = 350_000_000L;
    private static final long STALL_GUARD_HOLD_MAX_NS = 4_000_000_000L;
    /**
     * Sizes of the fixed owner tables; every lookup scans a table linearly.
     */
    private static final int BLOCK_ENTITY_OWNER_SLOTS = 8;
    private static final int FAIRNESS_SLOTS = 8;
    /**
     * fairnessAllowsDefer forces a run once an owner has this many deferrals without an allowed
     * run in between.
     */
    private static final int MAX_CONSECUTIVE_DEFERS = 2;
    /**
     * decayFairnessStateRare works only on ticks divisible by this; called from the controller,
     * that means multiples of 160.
     */
    private static final int RELEASE_DECAY_INTERVAL = 32;
    private static final int INTENSITY_SLOTS = 8;
    private static final int MIN_SUSTAIN_DIV = 2;
    /**
     * sustainedDivForOwner steps a divisor down after 96 ticks without a renewed request and drops
     * an owner unseen for 256 ticks; compactIntensityTable and compactEffectTableRare use the same
     * limits.
     */
    private static final int STABILITY_WINDOW_TICKS = 96;
    private static final int OWNER_RETENTION_TICKS = 256;
    private static final int SESSION_DEDUP_SLOTS = 16;
    /**
     * compactDedupRare frees a dedup entry once its last accepted tick is more than this far back.
     */
    private static final long SESSION_STALE_TICKS = 200L;
    private static final double UNKNOWN_PRESSURE_FLOOR = 0.18;
    private static final double PARTIAL_RUNTIME_PENALTY = 0.12;
    private static final int MIN_CAPABILITIES_FOR_TARGETING = 2;
    private static final int EFFECT_SLOTS = 8;
    /**
     * Without a clear improvement or failure, noteContainmentOutcome lowers an owner's effect
     * score by 1 at most once per this many ticks.
     */
    private static final long EFFECT_CHECK_INTERVAL = 40L;
    private static final int EFFECT_SUCCESS_SCORE_MAX = 8;
    private static final int EFFECT_FAILURE_SCORE_MIN = -8;
    /**
     * compactEffectTableRare drops an effect entry whose baseline owner cost is below this, which
     * includes entries that were never given a baseline.
     */
    private static final long EFFECT_MIN_OWNER_COST_NS = 200_000L;
    private static final long REBOUND_CHECK_INTERVAL = 32L;
    /**
     * noteReboundObservation treats a cost of at least 220_000 ns and 1.2 times the lowest seen,
     * within 48 ticks of relief starting, as a rebound.
     */
    private static final long REBOUND_SHORT_RELIEF_TICKS = 48L;
    private static final long REBOUND_MIN_RETURN_COST_NS = 220_000L;
    private static final double REBOUND_RETURN_RATIO = 1.20D;
    private static final int REBOUND_SCORE_MAX = 8;
    private static final int REBOUND_SCORE_MIN = -8;
    /**
     * validateCrossCategoryShift counts a category as dropped or raised only beyond this change in
     * nanoseconds, or, for a raise, with a phase share 0.06 higher.
     */
    private static final long CROSS_SHIFT_COST_NS = 180_000L;
    private static final double CROSS_SHIFT_FRAC_DELTA = 0.06D;
    private static final int CROSS_SHIFT_SCORE_MAX = 8;
    private static final int CROSS_SHIFT_SCORE_MIN = -8;
    /**
     * shouldReplaceLockedOwner: during the first 80 ticks of a lock a challenger must beat the
     * owner by both 18 percent and 180_000 ns; after 120 ticks any costlier challenger wins.
     */
    private static final long OWNER_LOCK_MIN_TICKS = 80L;
    private static final long OWNER_REPLACE_MARGIN_NS = 180_000L;
    private static final double OWNER_REPLACE_RATIO = 1.18D;
    private static final long OWNER_WEAK_STALE_TICKS = 120L;
    /**
     * markRuntimeBootstrapWindow uses 120 and 160 ticks, markDimensionTransitionWindow 80 and 60;
     * both only move the window ends later, never earlier.
     */
    private static final long BOOTSTRAP_SUPPRESS_TICKS = 120L;
    private static final long DIMENSION_TRANSITION_SUPPRESS_TICKS = 80L;
    private static final long SESSION_SETTLE_TICKS = 160L;
    private static final long TARGETING_RESUME_TICKS = 60L;
    /**
     * updateRuntimeContextState checks every 40 ticks and accepts a context reset at most once per
     * 100 ticks.
     */
    private static final long CONTEXT_RECHECK_INTERVAL = 40L;
    private static final long CONTEXT_RESET_MIN_GAP_TICKS = 100L;
    /**
     * Result values of detectRuntimeContextKind; shouldAllowTargetedContainment refuses while the
     * kind is unknown.
     */
    private static final int CONTEXT_KIND_UNKNOWN = 0;
    private static final int CONTEXT_KIND_INTEGRATED = 1;
    private static final int CONTEXT_KIND_DEDICATED = 2;
    /**
     * validateGlobalControlEffect compares with a baseline at least 40 ticks old, calling the tick
     * average better only when 300_000 ns lower and worse only when 400_000 ns higher.
     */
    private static final long GLOBAL_EFFECT_RECHECK_TICKS = 40L;
    private static final long GLOBAL_TICK_IMPROVE_NS = 300_000L;
    private static final long GLOBAL_TICK_WORSEN_NS = 400_000L;
    private static final double UNKNOWN_WORSEN_DELTA = 0.08D;
    private static final double STABILITY_WORSEN_RATIO = 1.18D;
    private static final int GLOBAL_EFFECT_SCORE_MAX = 10;
    private static final int GLOBAL_EFFECT_SCORE_MIN = -10;
    /**
     * Category ids shared by the effect, rebound, cross-shift, priority and dedup code; helpers
     * such as getReboundScore and scoreForRealCategory switch on the same numbers.
     */
    private static final int REAL_PRIORITY_NONE = 0;
    private static final int REAL_PRIORITY_BLOCK_ENTITIES = 1;
    private static final int REAL_PRIORITY_FORGE_TICK = 2;
    private static final int REAL_PRIORITY_QUEUED_TASKS = 3;
    /**
     * Priorities are clamped to -64..64; updateDominantRealCategory replaces the dominant category
     * on a lead of 6, or on any lead once 80 ticks have passed.
     */
    private static final int PRIORITY_SCORE_MIN = -64;
    private static final int PRIORITY_SCORE_MAX = 64;
    private static final int PRIORITY_REPLACE_MARGIN = 6;
    private static final long PRIORITY_LOCK_MIN_TICKS = 80L;
    private static final int DEGRADE_MODE_NONE = 0;
    private static final int DEGRADE_MODE_GLOBAL = 1;
    /**
     * Global degrade builds need only from a tick average of 53 ms, can end only after 96 ticks,
     * and caps the target at 7600 bps, less when the self-audit is bad or critical.
     */
    private static final long GLOBAL_DEGRADE_ENTER_NS = 53_000_000L;
    private static final long GLOBAL_DEGRADE_EXIT_NS = 50_500_000L;
    private static final long GLOBAL_DEGRADE_MIN_HOLD_TICKS = 96L;
    private static final int GLOBAL_DEGRADE_BPS_CAP = 7600;
    /**
     * updateSelfAudit scores a window every 64 ticks (every 320 in practice) within -12..12; -4 or
     * lower counts as bad and -8 or lower as critical.
     */
    private static final long SELF_AUDIT_INTERVAL_TICKS = 64L;
    private static final int SELF_AUDIT_SCORE_MAX = 12;
    private static final int SELF_AUDIT_SCORE_MIN = -12;
    private static final int SELF_AUDIT_PENALTY_DEGRADE = 2;
    private static final int SELF_AUDIT_PENALTY_CONTEXT_RESET = 2;
    private static final int SELF_AUDIT_PENALTY_DUPLICATE_HOOK = 1;
    private static final int SELF_AUDIT_PENALTY_INCOHERENT = 2;
    private static final int SELF_AUDIT_REWARD_STABLE = 1;
    private static final int SELF_AUDIT_BAD_THRESHOLD = -4;
    private static final int SELF_AUDIT_CRITICAL_THRESHOLD = -8;
    private static final int RECOVERY_MODE_NONE = 0;
    private static final int RECOVERY_MODE_CONTROLLED = 1;
    /**
     * Recovery starts after 192 ticks of critical audit, holds at least 160 ticks and caps the
     * target at 6800 bps; leaving needs an audit score of -1 or better.
     */
    private static final long RECOVERY_ENTER_MIN_BAD_TICKS = 192L;
    private static final long RECOVERY_MIN_HOLD_TICKS = 160L;
    private static final int RECOVERY_BPS_CAP = 6800;
    private static final int RECOVERY_EXIT_HEALTH_SCORE = -1;
    private static final int RECOVERY_ENTER_HEALTH_SCORE = -8;
    /**
     * strongCompactRare runs every 128 ticks (640 in practice). Entries idle for 160 ticks with a
     * score within ±1, or owners under 120_000 ns, count as dead.
     */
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
    private static final int MIN_STATE_HOLD_TICKS = 32;
    private static final int MIN_HARD_STATE_HOLD_TICKS = 48;
    private static final int MIN_EXTREME_STATE_HOLD_TICKS = 64;

    // De-flap thresholds (Schmitt)
    private static final long ENTER_SOFT_NS = 51_000_000L;
    /**
     * Enter and exit pairs for desiredStateFromTickLoad. Each exit value lies below its enter
     * value, so between them the current level holds; EXIT_SOFT_NS sits just under one tick
     * budget.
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

    /**
     * Below this cost an owner leaves the intensity ladder in sustainedDivForOwner and loses its
     * lock in pruneStaleLockedOwners, so its throttling ends.
     */
    private static final long MIN_EFFECTIVE_OWNER_COST_NS = 250_000L;
    // ---- Block entity owner tracking (fixed-size slots) ----
    private static final int[] blockEntityOwnerHashes = new int[BLOCK_ENTITY_OWNER_SLOTS];
    /**
     * Parallel to the hashes: summed nanoseconds and sample count since the slot was claimed. Both
     * are scaled to 3/4 every 64 ticks at sample time and to 7/8 in compactOwnerTable.
     */
    private static final long[] blockEntityOwnerAccumNs = new long[BLOCK_ENTITY_OWNER_SLOTS];
    private static final int[] blockEntityOwnerHits = new int[BLOCK_ENTITY_OWNER_SLOTS];

    private static final int FORGE_TICK_OWNER_SLOTS = 8;
    // ===== FORGE TICK HANDLER PER-OWNER SAMPLING =====
    private static final int[] forgeTickOwnerHashes = new int[FORGE_TICK_OWNER_SLOTS];
    /**
     * Same layout and rules as the block entity table, keyed by the listener owner hash from
     * resolveForgeListenerOwnerHash.
     */
    private static final long[] forgeTickOwnerAccumNs = new long[FORGE_TICK_OWNER_SLOTS];
    private static final int[] forgeTickOwnerHits = new int[FORGE_TICK_OWNER_SLOTS];

    private static final int QUEUED_TASK_OWNER_SLOTS = 8;
    /**
     * Same layout again, fed only by tasks whose class passes isLikelyModTaskClassName.
     */
    private static final int[] queuedTaskOwnerHashes = new int[QUEUED_TASK_OWNER_SLOTS];
    private static final long[] queuedTaskOwnerAccumNs = new long[QUEUED_TASK_OWNER_SLOTS];
    private static final int[] queuedTaskOwnerHits = new int[QUEUED_TASK_OWNER_SLOTS];
    // The tick id at which each owner table last decayed, so that a tick decays it only once.
    private static volatile long blockEntityOwnerDecayTick = -1L;
    private static volatile long forgeTickOwnerDecayTick = -1L;
    private static volatile long queuedTaskOwnerDecayTick = -1L;

    // Fairness state
    private static final int[] fairnessOwnerHashes = new int[FAIRNESS_SLOTS];
    /**
     * Per owner: deferrals since the last allowed run, capped at 3, and the tick of that run; a
     * lastAllow of 0 means no allowed run yet.
     */
    private static final int[] fairnessDeferredStreak = new int[FAIRNESS_SLOTS];
    private static final long[] fairnessLastAllowTick = new long[FAIRNESS_SLOTS];

    // Per-owner intensity ladder
    private static final int[] intensityOwnerHashes = new int[INTENSITY_SLOTS];
    /**
     * Parallel to intensityOwnerHashes; a hash of 0 marks the slot free.
     */
    private static final int[] intensityCurrentDiv = new int[INTENSITY_SLOTS];
    /**
     * The current divisor rises with each higher request, and the sustain value is the floor it
     * may decay to; both read 1 in a fresh slot and 0 in a freed one.
     */
    private static final int[] intensitySustainDiv = new int[INTENSITY_SLOTS];
    /**
     * Tick of the last request, tick of the last raise or renewal, and the cost reported with the
     * last request, which compactIntensityTable scales to 7/8.
     */
    private static final long[] intensityLastSeenTick = new long[INTENSITY_SLOTS];
    private static final long[] intensityLastImproveTick = new long[INTENSITY_SLOTS];
    private static final long[] intensityObservedCostNs = new long[INTENSITY_SLOTS];
    // De-dup state for spike attribution
    private static final int[] dedupKeys = new int[SESSION_DEDUP_SLOTS];
    /**
     * Tick each dedup key was last accepted; with the table full, the entry with the lowest value
     * is replaced.
     */
    private static final long[] dedupLastTick = new long[SESSION_DEDUP_SLOTS];
    // Post-apply effectiveness accounting
    // containment effect table, one entry per tracked owner
    private static final int[] effectOwnerHashes = new int[EFFECT_SLOTS];
    /**
     * Each entry ties an owner to one category, so one owner may hold separate entries for
     * different categories.
     */
    private static final int[] effectCategoryIds = new int[EFFECT_SLOTS];
    /**
     * Effect score within -8..8, the tick of its last update, and the tick average and owner cost
     * it is compared with next.
     */
    private static final int[] effectScore = new int[EFFECT_SLOTS];
    private static final long[] effectLastObservedTick = new long[EFFECT_SLOTS];
    private static final long[] effectBaselineTickNs = new long[EFFECT_SLOTS];
    private static final long[] effectBaselineOwnerCostNs = new long[EFFECT_SLOTS];
    /**
     * The six rebound arrays are parallel, one entry per index, and must keep the same length. 3
     * is also the number of non-NONE REAL_PRIORITY_ values.
     *
     * Rebound tracking uses parallel arrays indexed by the slot reboundSlotForCategory returns for
     * categories 1 to 3. A slot follows one owner at a time, and reboundTrackingActive marks an
     * open relief window.
     *
     * Three rebound slots, indexed in parallel; a slot is free when its owner or category id is 0.
     */
    private static final int[] reboundCategoryIds = new int[3];
    private static final int[] reboundOwnerHashes = new int[3];
    private static final long[] reboundReliefStartTick = new long[3];
    private static final long[] reboundBaselineOwnerCostNs = new long[3];
    private static final long[] reboundLowestSeenOwnerCostNs = new long[3];
    private static final boolean[] reboundTrackingActive = new boolean[3];

    // Spike stats
    private static final int SPIKE_WINDOW = 64;
    /**
     * Write index into spikeRing, masked with 63 on use, which keeps the index in 0..63 even after
     * the int counter wraps.
     */
    private static int spikePos = 0;

    /**
     * One byte per tick over 64 ticks covers 3.2 s at 20 ticks per second.
     *
     * This is a ring buffer, with spikePos as the write position. It is cleared together with the
     * severity counters on reset.
     *
     * Each counter below equals the number of ring entries with its bit set. They change only in
     * pushSpike, which removes an overwritten sample before adding the new one.
     */
    private static final byte[] spikeRing = new byte[SPIKE_WINDOW];
    private static int softSpikes = 0, hardSpikes = 0, extremeSpikes = 0, meltdownSpikes = 0;

    // State machine
    // 0 (healthy) up to 4 (most severe); higher states lower the target budget.
    private static volatile int state = STATE_NORMAL;
    /**
     * stateHold counts controller passes in the current level in updateGlobalStateStable and
     * counts down in updateStateMachine; relaxHold adds a small extra cut in targetBpsForState.
     */
    private static volatile int stateHold = 0; // escalation lockout
    private static volatile int relaxHold = 0; // relaxation lockout

    /**
     * Basis points that computeScheduledTickBudget applies; each controller pass moves it toward
     * the smoothed target by at most stepForState(state).
     */
    private static volatile int effectiveBps = 10_000;
    /**
     * Basis points, where 10000 is 100%. Both reset paths restore it to 10000.
     *
     * This is kept within 1_200 to 10_000 by smoothTargetBpsValue.
     */
    private static volatile int smoothedTargetBps = 10_000;
    /**
     * Candidate level and how many consecutive controller passes have requested it; both reset
     * when the level changes or the request matches the current level.
     */
    private static volatile int pendingState = STATE_NORMAL;
    private static volatile int pendingStateTicks = 0;

    // Shard divisors and owner throttling state
    private static volatile int blockEntityShardDivisor = 1;
    /**
     * Shard divisors are 1 (run everything) or larger; with 2, a throttled object runs only on
     * ticks whose parity matches its identity bucket.
     */
    private static volatile int entityShardDivisor = 1;
    // Dominance tracking
    private static volatile int entityDominanceSamples = 0;
    /**
     * Dominance counters rise by 1 per controller pass while their phase qualifies and fall by 1
     * otherwise, within 0..8; each divisor needs at least 4 before it can exceed 1.
     */
    private static volatile int blockEntityDominanceSamples = 0;
    /**
     * Set by the single block entity start hook and consumed by the end hook; the flag tells the
     * end hook whether a start was recorded.
     */
    private static volatile boolean singleBlockEntityTracked = false;
    private static volatile int singleBlockEntityOwnerHash = 0;
    /**
     * The locked block entity owner, its last known cost and the tick the lock began; a hash of 0
     * means no owner is locked.
     */
    private static volatile int throttledBlockEntityOwnerHash = 0;
    private static volatile long throttledBlockEntityOwnerCostNs = 0L;
    private static volatile long lockedBlockEntityOwnerSinceTick = 0L;
    /**
     * Nonzero while a session runs; the note* helpers record nothing while it is 0, and
     * mixSessionKey folds it into every dedup key.
     */
    private static volatile long runtimeSessionId = 0L;
    /**
     * TICK_ID values; ticks below suppressUntilTick or targetingResumeTick fall inside
     * isSuppressedRuntimeWindow or isTargetingSuppressedWindow.
     */
    private static volatile long runtimeStartTick = 0L;
    private static volatile long suppressUntilTick = 0L;
    private static volatile long targetingResumeTick = 0L;
    private static volatile int lastKnownDimensionHash = 0;
    private static volatile boolean runtimeSettled = false;
    /**
     * Last accepted fingerprint from currentRuntimeContextFingerprint; a different value later may
     * reset the context.
     */
    private static volatile int runtimeContextFingerprint = 0;
    // ===== RUNTIME CONTEXT / CAPABILITIES =====
    private static volatile int runtimeContextKind = CONTEXT_KIND_UNKNOWN;
    /**
     * Tick of the last accepted context reset, and whether the first fingerprint has been stored.
     */
    private static volatile long runtimeContextLastResetTick = 0L;
    private static volatile boolean runtimeContextInitialized = false;
    /**
     * Baseline from the last validateGlobalControlEffect pass. globalEffectScore, -10..10, tells
     * whether global control seems to help; -3 or lower turns targeted containment off and -5 or
     * lower forces the divisors to 1.
     */
    private static volatile long globalBaselineTickNs = 0L;
    private static volatile double globalBaselineUnknownFrac = 0.0D;
    private static volatile long globalBaselineJitterNs = 0L;
    private static volatile long globalLastValidationTick = 0L;
    private static volatile int globalEffectScore = 0;
    /**
     * Read from system properties at start and on safe mode. The phase hooks that check their flag
     * return at once without it, and fractions for a disabled phase count as 0.
     */
    private static volatile boolean capabilityServerTick = false;
    private static volatile boolean capabilityScheduledTicks = false;
    private static volatile boolean capabilityBlockEntities = false;
    private static volatile boolean capabilityEntities = false;
    private static volatile boolean capabilityServerTasks = false;
    private static volatile boolean capabilityQueuedTasks = false;
    private static volatile boolean capabilityForgeTickHandlers = false;

    /**
     * Listener timing in flight for the current tick: the open flag and owner from the start hook,
     * the per-tick sum, and the locked listener owner with its cost, lock tick, divisor and
     * dominance counter.
     */
    private static volatile boolean forgeTickListenerTracked = false;
    private static volatile int forgeTickListenerOwnerHash = 0;
    private static volatile long currentForgeTickHandlersNs = 0L;
    private static volatile int throttledForgeTickOwnerHash = 0;
    private static volatile long throttledForgeTickOwnerCostNs = 0L;
    private static volatile long lockedForgeTickOwnerSinceTick = 0L;
    private static volatile int forgeTickShardDivisor = 1;
    private static volatile int forgeTickDominanceSamples = 0;

    /**
     * Set by the queued-task start hook when the task class looks like mod code; only those
     * durations enter the per-tick sum and the owner table.
     */
    private static volatile boolean queuedTaskWasMod = false;
    private static volatile int queuedTaskOwnerHash = 0;
    /**
     * Per-tick sum of tracked mod-task time, flushed into its average at the end of each tick and
     * cleared at the start of the next.
     */
    private static volatile long currentModQueuedTasksNs = 0L;
    private static volatile int throttledQueuedTaskOwnerHash = 0;
    private static volatile long throttledQueuedTaskOwnerCostNs = 0L;
    private static volatile long lockedQueuedTaskOwnerSinceTick = 0L;
    private static volatile int queuedTaskShardDivisor = 1;
    private static volatile int modTaskDominanceSamples = 0;

    // Category ids: 0 = none, 1 = block entities, 2 = forge tick handlers, 3 = queued tasks
    private static volatile int blockEntityNeedScore = 0;
    private static volatile int forgeTickNeedScore = 0;
    private static volatile int queuedTaskNeedScore = 0;
    /**
     * Latest category priorities from categoryPriorityScore, -64..64.
     */
    private static volatile int realPriorityBlockEntities = 0;
    private static volatile int realPriorityForgeTick = 0;
    private static volatile int realPriorityQueuedTasks = 0;
    /**
     * Dominant category id (0 for none) and the tick it was chosen.
     */
    private static volatile int dominantRealCategory = REAL_PRIORITY_NONE;
    private static volatile long dominantRealCategorySinceTick = 0L;
    /**
     * Degrade mode, the tick it began and the -8..8 need score that drives it.
     */
    private static volatile int degradeMode = DEGRADE_MODE_NONE;
    private static volatile long degradeModeSinceTick = 0L;
    private static volatile int degradeNeedScore = 0;
    /**
     * Counters collected between self-audit windows; updateSelfAudit clears the per-window ones
     * when it scores a window, while auditStableWindows keeps growing.
     */
    private static volatile int selfAuditScore = 0;
    private static volatile long selfAuditLastTick = 0L;
    private static volatile int auditDegradeEntries = 0;
    private static volatile int auditContextResets = 0;
    private static volatile int auditDuplicateHooks = 0;
    private static volatile int auditIncoherentWindows = 0;
    private static volatile int auditStableWindows = 0;
    private static volatile boolean lastAuditGlobalDegrade = false;
    private static volatile int lastAuditDominantCategory = REAL_PRIORITY_NONE;
    /**
     * Recovery mode, the tick it began, and the first tick of the current run of critical audit
     * scores.
     */
    private static volatile int recoveryMode = RECOVERY_MODE_NONE;
    private static volatile long recoveryModeSinceTick = 0L;
    private static volatile long selfAuditCriticalSinceTick = 0L;

    // cross-category shift guard
    private static volatile long crossBaselineBlockEntitiesNs = 0L;
    private static volatile long crossBaselineForgeHandlersNs = 0L;
    private static volatile long crossBaselineQueuedTasksNs = 0L;
    /**
     * Rebound and cross-shift scores per category, -8..8; -3 or lower blocks containment of that
     * category.
     */
    private static volatile int blockEntityReboundScore = 0;
    private static volatile int forgeTickReboundScore = 0;
    private static volatile int queuedTaskReboundScore = 0;
    private static volatile int blockEntityCrossShiftScore = 0;
    private static volatile int forgeTickCrossShiftScore = 0;
    private static volatile int queuedTaskCrossShiftScore = 0;
    private static volatile long crossBaselineTickId = 0L;

    // GC delta tracking
    private static volatile long lastGcTotalMs = 0L;
    /**
     * Smoothed GC time per 256-tick sample; classifyState adds up to 15 ms of it to its score.
     */
    private static volatile long emaGcNs = 0L; // smoothed GC time

    // Stall guard state
    private static volatile long stallGuardEmaTickNs = TICK_BUDGET_NS;
    /**
     * System.nanoTime() deadline until which applyStallGuardCap caps the target; 0 means no guard,
     * and updateStallGuard only ever moves it later.
     */
    private static final AtomicLong stallGuardUntilNs = new AtomicLong(0L);

    // Status logged once
    private static final AtomicBoolean STATUS_LOGGED = new AtomicBoolean(false);

    public BelvaDexMod() {
        final Dist dist = FMLEnvironment.dist;
        // On any other distribution the instance is never registered, so the start and stop
        // handlers never run and nothing arms the hooks.
        if (dist != Dist.DEDICATED_SERVER && dist != Dist.CLIENT) return;

        MinecraftForge.EVENT_BUS.register(this);
    }

    /**
     * Arms sampling for a new session. The logging call returns at once here, because
     * resetRuntimeState has just set TICK_ID to 0; the status line is written later from
     * onTickMeasured, normally at tick 20.
     */
    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent e) {
        resetRuntimeState();
        refreshAsmFlagsAndLogOnce();
    }

    /**
     * Disarms first, so every hook returns early and every gate answers unthrottled while the rest
     * is cleared. The tick average, percentiles, histogram, spike ring, state, effectiveBps and
     * TICK_ID are left as they are; resetRuntimeState overwrites them at the next start.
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
        runtimeContextKind = CONTEXT_KIND_UNKNOWN;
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
        degradeMode = DEGRADE_MODE_NONE;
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
        recoveryMode = RECOVERY_MODE_NONE;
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
        stallGuardEmaTickNs = TICK_BUDGET_NS;
    }

    /**
     * Opens a tick: clears the per-tick listener and queued-task sums and their open markers so
     * leftovers from an earlier tick are not charged to this one, then stamps the start. Unlike
     * the phase hooks it does not check a capability flag.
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

        serverTickStartNs.set(System.nanoTime());
    }

    /**
     * Closes the tick; all the work is in finishServerTickMeasurement.
     */
    public static void onAsmServerTickEnd() {
        finishServerTickMeasurement();
    }

    /**
     * Stamps the start of scheduled-tick processing; a start never followed by an end is cleared
     * and counted by sanitizeStuckPhaseActives.
     */
    public static void onAsmScheduledTicksStart() {
        if (!capabilityScheduledTicks) {
            return;
        }
        if (!canSampleRuntime()) {
            return;
        }
        scheduledTicksStartNs.set(System.nanoTime());
    }

    /**
     * Folds the scheduled-tick duration into its average with weight 1/10; an average of 10 ms and
     * a 20 ms sample give 11 ms. A missing stamp, or a clock that did not move forward, records
     * nothing.
     */
    public static void onAsmScheduledTicksEnd() {
        if (!capabilityScheduledTicks) {
            return;
        }
        if (!canSampleRuntime()) {
            return;
        }

        // getAndSet consumes the stamp, so a repeated end call cannot count the same start twice.
        final long startNs = scheduledTicksStartNs.getAndSet(0L);
        if (startNs == 0L) {
            return;
        }

        final long nowNs = System.nanoTime();
        if (nowNs <= startNs) {
            return;
        }

        final long durationNs = nowNs - startNs;
        final long prev = emaScheduledTicksNs;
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

    /**
     * Same pattern as onAsmScheduledTicksEnd, for the block entity phase.
     */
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

    /**
     * Same pattern as onAsmScheduledTicksEnd, for the entity phase.
     */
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

    /**
     * Same pattern as onAsmScheduledTicksEnd, for the server-task phase.
     */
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

    /**
     * Identifies the owner before the task runs: a task with a runnable field stands for that
     * runnable, and only classes outside the platform prefixes are tracked. Non-mod tasks are
     * still stamped, but their end call discards the time because queuedTaskWasMod is false.
     */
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
        final Object queued = unwrapQueuedTask(task);
        if (queued == null) {
            return;
        }
        final String name = queued.getClass().getName();
        final boolean mod = isLikelyModTaskClassName(name);
        queuedTaskWasMod = mod;
        queuedTaskOwnerHash = mod ? stableOwnerHash(name) : 0;
        queuedTaskStartNs.set(System.nanoTime());
    }

    /**
     * Adds a mod task's duration to this tick's sum and to its owner's table entry, then clears
     * the owner so the next task starts clean.
     */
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
        if (queuedTaskWasMod) {
            currentModQueuedTasksNs += durationNs;
            recordQueuedTaskOwnerSample(queuedTaskOwnerHash, durationNs);
        }
        queuedTaskWasMod = false;
        queuedTaskOwnerHash = 0;
    }

    /**
     * Only listener calls for a TickEvent are timed, and only when an owner hash can be found;
     * other calls leave the tracked flag false so the end hook ignores them.
     */
    public static void onAsmForgeTickListenerStart(final Object listener, final Object event) {
        if (!capabilityForgeTickHandlers) {
            return;
        }
        if (!canSampleRuntime()) {
            return;
        }
        if (!isForgeTickEvent(event)) {
            return;
        }
        final int ownerHash = resolveForgeListenerOwnerHash(listener);
        if (ownerHash == 0) {
            return;
        }
        forgeTickListenerTracked = true;
        forgeTickListenerOwnerHash = ownerHash;
        forgeTickListenerStartNs.set(System.nanoTime());
    }

    /**
     * Charges the listener's duration to this tick's sum and to its owner. The flag and owner are
     * cleared before the duration checks, so a failed check still leaves nothing open.
     */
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
        currentForgeTickHandlersNs += durationNs;
        recordForgeTickOwnerSample(ownerHash, durationNs);
    }

    /**
     * Times one block entity ticker, keyed by its class name. It needs no capability flag, unlike
     * the phase hooks; a null ticker leaves the tracked flag unset.
     */
    public static void onAsmSingleBlockEntityTickStart(final Object ticker) {
        if (!canSampleRuntime()) {
            return;
        }
        if (ticker == null) {
            return;
        }
        singleBlockEntityTracked = true;
        singleBlockEntityOwnerHash = stableBlockEntityOwnerHash(ticker);
        singleBlockEntityTickStartNs.set(System.nanoTime());
    }

    /**
     * Records the ticker's duration only in the per-owner table; the block entity phase average
     * comes from the phase hooks instead.
     */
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

    /**
     * Starts a fresh session: new session id, capabilities re-read, armed, safe mode off, and
     * every counter, table and average back to its starting value.
     */
    private static void resetRuntimeState() {
        runtimeSessionId = nextSessionId();
        refreshRuntimeCapabilities();

        ARMED.set(true);
        SAFE_MODE.set(false);
        TICK_ID.set(0L);
        blockEntityOwnerDecayTick = -1L;
        forgeTickOwnerDecayTick = -1L;
        queuedTaskOwnerDecayTick = -1L;
        runtimeStartTick = 0L;
        suppressUntilTick = 0L;
        targetingResumeTick = 0L;
        lastKnownDimensionHash = 0;
        runtimeSettled = false;
        runtimeContextFingerprint = 0;
        runtimeContextKind = CONTEXT_KIND_UNKNOWN;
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

        degradeMode = DEGRADE_MODE_NONE;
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

        recoveryMode = RECOVERY_MODE_NONE;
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
        // Runs after TICK_ID and both window ends were set to 0, so from tick 0 phase suppression
        // ends at 120 and targeting resumes at 160.
        markRuntimeBootstrapWindow();

        serverTickStartNs.set(0L);
        scheduledTicksStartNs.set(0L);
        blockEntitiesStartNs.set(0L);
        entitiesStartNs.set(0L);
        serverTasksStartNs.set(0L);
        singleBlockEntityTickStartNs.set(0L);
        forgeTickListenerStartNs.set(0L);
        queuedTaskStartNs.set(0L);

        emaTickNs = TICK_BUDGET_NS;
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

        p95TickNs = TICK_BUDGET_NS;
        p99TickNs = TICK_BUDGET_NS;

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

        stallGuardEmaTickNs = TICK_BUDGET_NS;
        stallGuardUntilNs.set(0L);

        // Lets refreshAsmFlagsAndLogOnce write its status line again for this session.
        STATUS_LOGGED.set(false);
    }

    /**
     * Sampling depends only on ARMED; safe mode does not stop measurement, it only neutralises the
     * decisions.
     */
    private static boolean canSampleRuntime() {
        return ARMED.get();
    }

    /**
     * Ends the tick. The two flushes run before onTickMeasured, so a controller pass triggered by
     * this tick already sees this tick's listener and queued-task time.
     */
    private static void finishServerTickMeasurement() {
        if (!canSampleRuntime()) {
            return;
        }
        long startNs = serverTickStartNs.getAndSet(0L);
        if (startNs == 0L) {
            return;
        }

        long nowNs = System.nanoTime();
        if (nowNs <= startNs) {
            return;
        }

        flushForgeTickHandlersSample();
        flushQueuedTaskSample();
        onTickMeasured(nowNs - startNs);
    }

    /**
     * Moves this tick's listener sum into its average (first sample seeds, then weight 1/10) and
     * closes any listener left open. A tick with no tracked listener time leaves the average
     * unchanged rather than pulling it toward 0.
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
        emaForgeTickHandlersNs = (prev == 0L) ? sampleNs : ((prev * 9L + sampleNs) / 10L);
    }

    /**
     * Same as flushForgeTickHandlersSample, for mod queued tasks.
     */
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

    /**
     * Per-tick bookkeeping followed, every 40th tick after warmup, by the controller pass. TICK_ID
     * is incremented first, so the first measured tick is id 1 and the first controller pass runs
     * at id 240.
     */
    private static void onTickMeasured(long tickNs) {
        long id = TICK_ID.incrementAndGet();
        if (tickNs <= 0L) {
            return;
        }

        // EMA
        long prev = emaTickNs;
        // Weight 1/10 without seeding, since the average starts at one tick budget: 50 ms and a 60
        // ms tick give 51 ms.
        emaTickNs = (prev * 9L + tickNs) / 10L;

        // Runs on every tick, not only on controller passes, so a single long tick can start the
        // stall guard at once.
        updateStallGuard(tickNs, System.nanoTime());

        // Histogram
        int bin = binForNs(tickNs);
        tickHist[bin]++;
        histTicks++;


        pushSpike(tickNs);

        // Learn GC overhead (rare call)
        updateGcEmaRare(id);

        // Controller update every 40 ticks after warmup.
        if (id >= WARMUP_TICKS) {
            // The order matters: percentiles are read from the bins before they decay,
            // updateEffectiveBps uses the fresh percentiles, and failsafeCheck then inspects the
            // budget it produced.
            if ((id % SAMPLE_INTERVAL_TICKS) == 0L) {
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
            // Checked every 64 ticks; once no server exists, sampling stops even if the stop event
            // never arrived.
            Object server = ServerLifecycleHooks.getCurrentServer();
            if (server == null) {
                ARMED.set(false);
            }
        }

        // One-time status log
        refreshAsmFlagsAndLogOnce();
    }

    /**
     * Logs the resolved property values once per session, at the first of tick ids 20, 100 or 240
     * reached while nothing is logged yet. Unset values show as false and an empty reason.
     */
    private static void refreshAsmFlagsAndLogOnce() {
        if (STATUS_LOGGED.get()) {
            return;
        }

        long id = TICK_ID.get();
        if (id != 20L && id != 100L && id != 240L) {
            return;
        }

        String serverTick = System.getProperty("org.belvadex.asm.serverTick", "false");
        String serverTickReason = System.getProperty("org.belvadex.asm.serverTick.reason", "");

        String levelTicks = System.getProperty("org.belvadex.asm.levelTicks", "false");
        String levelTicksReason = System.getProperty("org.belvadex.asm.levelTicks.reason", "");

        String blockEntities = System.getProperty("org.belvadex.asm.blockEntities", "false");
        String blockEntitiesReason = System.getProperty("org.belvadex.asm.blockEntities.reason", "");

        String entities = System.getProperty("org.belvadex.asm.entities", "false");
        String entitiesReason = System.getProperty("org.belvadex.asm.entities.reason", "");

        String serverTasks = System.getProperty("org.belvadex.asm.serverTasks", "false");
        String serverTasksReason = System.getProperty("org.belvadex.asm.serverTasks.reason", "");

        LOGGER.info("BelvaDex asm status resolved. asmServerTick={} serverTickReason={} asmLevelTicks={} levelTicksReason={} asmBlockEntities={} blockEntitiesReason={} asmEntities={} entitiesReason={} asmServerTasks={} serverTasksReason={}",
            serverTick, serverTickReason, levelTicks, levelTicksReason, blockEntities, blockEntitiesReason,
            entities, entitiesReason, serverTasks, serverTasksReason);
        STATUS_LOGGED.set(true);
    }


    /**
     * A non-empty key.active property takes precedence over the plain key; key.active=false with
     * key=true reads false. Only the text true, in any case, turns a capability on.
     */
    private static boolean readAsmCapability(String key) {
        String active = System.getProperty(key + ".active", "");
        if (!active.isEmpty()) {
            return "true".equalsIgnoreCase(active);
        }
        return "true".equalsIgnoreCase(System.getProperty(key, "false"));
    }

    /**
     * The flags decide which hooks record and which phase fractions count. Scheduled ticks use the
     * levelTicks key, queued tasks queuedTaskRun and Forge listeners forgeTickListener.
     */
    private static void refreshRuntimeCapabilities() {
        capabilityServerTick = readAsmCapability("org.belvadex.asm.serverTick");
        capabilityScheduledTicks = readAsmCapability("org.belvadex.asm.levelTicks");
        capabilityBlockEntities = readAsmCapability("org.belvadex.asm.blockEntities");
        capabilityEntities = readAsmCapability("org.belvadex.asm.entities");
        capabilityServerTasks = readAsmCapability("org.belvadex.asm.serverTasks");
        capabilityQueuedTasks = readAsmCapability("org.belvadex.asm.queuedTaskRun");
        capabilityForgeTickHandlers = readAsmCapability("org.belvadex.asm.forgeTickListener");
    }

    /**
     * Opens the settle window after a start or a context reset: suppression ends 120 ticks on and
     * targeting 160 ticks on, and the global baselines, priorities, degrade and recovery state are
     * cleared so they are rebuilt from fresh data. Math.max keeps an end that is already later.
     */
    private static void markRuntimeBootstrapWindow() {
        long tick = TICK_ID.get();
        runtimeStartTick = tick;
        suppressUntilTick = Math.max(suppressUntilTick, tick + BOOTSTRAP_SUPPRESS_TICKS);
        targetingResumeTick = Math.max(targetingResumeTick, tick + SESSION_SETTLE_TICKS);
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
        degradeMode = DEGRADE_MODE_NONE;
        degradeModeSinceTick = 0L;
        degradeNeedScore = 0;
        recoveryMode = RECOVERY_MODE_NONE;
        recoveryModeSinceTick = 0L;
        selfAuditCriticalSinceTick = 0L;
    }

    /**
     * Shorter window for a dimension change: 80 ticks of suppression and 60 until targeting
     * resumes. runtimeStartTick is kept, so refreshRuntimeSettledState waits only for the
     * targeting end.
     */
    private static void markDimensionTransitionWindow() {
        long tick = TICK_ID.get();
        suppressUntilTick = Math.max(suppressUntilTick, tick + DIMENSION_TRANSITION_SUPPRESS_TICKS);
        targetingResumeTick = Math.max(targetingResumeTick, tick + TARGETING_RESUME_TICKS);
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
        degradeMode = DEGRADE_MODE_NONE;
        degradeModeSinceTick = 0L;
        degradeNeedScore = 0;
        recoveryMode = RECOVERY_MODE_NONE;
        recoveryModeSinceTick = 0L;
        selfAuditCriticalSinceTick = 0L;
    }

    /**
     * True for ticks 1 up to but not including suppressUntilTick; tick 0 is never inside.
     * isTargetingSuppressedWindow below works the same way with targetingResumeTick.
     */
    private static boolean isSuppressedRuntimeWindow() {
        long tick = TICK_ID.get();
        return tick > 0L && tick < suppressUntilTick;
    }

    private static boolean isTargetingSuppressedWindow() {
        long tick = TICK_ID.get();
        return tick > 0L && tick < targetingResumeTick;
    }

    /**
     * Settled needs an initialised context, the targeting window over and 160 ticks since
     * runtimeStartTick. After a start the context is first stored on the controller pass at tick
     * 240, so that is the earliest settled tick.
     */
    private static void refreshRuntimeSettledState() {
        long tick = TICK_ID.get();
        runtimeSettled = runtimeContextInitialized && tick >= targetingResumeTick && tick >= runtimeStartTick + SESSION_SETTLE_TICKS;
    }

    /**
     * Reflectively asks the server for its levels and hashes the string form of the first non-null
     * level's dimension() result. A missing server, no levels or any failure gives 0, which
     * callers treat as unknown.
     */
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

            for (Object level : (Iterable<?>) iterable) {
                if (level == null) {
                    continue;
                }
                try {
                    Method dimMethod = level.getClass().getMethod("dimension");
                    Object key = dimMethod.invoke(level);
                    if (key != null) {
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


    /**
     * Null maps to 0, so a missing name adds nothing to the fingerprint.
     */
    private static int safeHash(String s) {
        return s == null ? 0 : s.hashCode();
    }

    /**
     * Prefers the server's own isDedicatedServer answer; when that call fails or returns a
     * non-Boolean, falls back to whether the server class name contains integrated or dedicated.
     */
    private static int detectRuntimeContextKind() {
        try {
            Object server = ServerLifecycleHooks.getCurrentServer();
            if (server == null) {
                return CONTEXT_KIND_UNKNOWN;
            }

            try {
                Method dedicated = server.getClass().getMethod("isDedicatedServer");
                Object out = dedicated.invoke(server);
                if (out instanceof Boolean) {
                    return ((Boolean) out) ? CONTEXT_KIND_DEDICATED : CONTEXT_KIND_INTEGRATED;
                }
            } catch (Throwable ignored) {
            }

            String name = server.getClass().getName().toLowerCase(Locale.ROOT);
            if (name.contains("integrated")) {
                return CONTEXT_KIND_INTEGRATED;
            }
            if (name.contains("dedicated")) {
                return CONTEXT_KIND_DEDICATED;
            }
            return CONTEXT_KIND_UNKNOWN;
        } catch (Throwable ignored) {
            return CONTEXT_KIND_UNKNOWN;
        }
    }

    /**
     * Combines context kind, server class name, first dimension, number of levels and player count
     * capped at 4096 in a 31-multiplier hash, so a player joining or leaving changes the
     * fingerprint too. Parts that fail are skipped; no server gives 0.
     */
    private static int currentRuntimeContextFingerprint() {
        try {
            Object server = ServerLifecycleHooks.getCurrentServer();
            if (server == null) {
                return 0;
            }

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
                    h = (31 * h) + Math.min((Integer) out, 4096);
                }
            } catch (Throwable ignored) {
            }

            return h;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * The first nonzero hash only seeds lastKnownDimensionHash. A later different hash opens the
     * transition window and drops the locked owners, divisors and fairness data, so owner choices
     * made before the change are not carried over.
     */
    private static void updateDimensionTransitionState() {
        int current = currentDimensionHashSafe();
        if (current == 0) {
            return;
        }

        if (lastKnownDimensionHash == 0) {
            lastKnownDimensionHash = current;
            return;
        }

        if (current != lastKnownDimensionHash) {
            lastKnownDimensionHash = current;
            markDimensionTransitionWindow();
            clearTransientAttributionState();
        }
    }

    /**
     * Runs only on ticks divisible by 40. The first call stores the fingerprint, even 0, and marks
     * the context initialised. Later, a nonzero change at least 100 ticks after the last reset
     * counts as a new context: the bootstrap window reopens and context-sensitive state is
     * cleared. After a reset at 400, a change seen at 480 waits until 520.
     */
    private static void updateRuntimeContextState() {
        long tick = TICK_ID.get();
        if (tick <= 0L) {
            return;
        }

        if ((tick % CONTEXT_RECHECK_INTERVAL) != 0L) {
            return;
        }

        int fingerprint = currentRuntimeContextFingerprint();
        int kind = detectRuntimeContextKind();

        if (!runtimeContextInitialized) {
            runtimeContextFingerprint = fingerprint;
            runtimeContextKind = kind;
            runtimeContextInitialized = true;
            return;
        }

        if (fingerprint == 0) {
            return;
        }

        if (fingerprint != runtimeContextFingerprint && (tick - runtimeContextLastResetTick) >= CONTEXT_RESET_MIN_GAP_TICKS) {
            runtimeContextFingerprint = fingerprint;
            runtimeContextKind = kind;
            runtimeContextLastResetTick = tick;
            auditContextResets++;
            noteContextResetSample(fingerprint);
            markRuntimeBootstrapWindow();
            clearContextSensitiveState();
        }
    }

    /**
     * Drops the locked owners of all three categories with their costs and lock ticks, returns
     * every divisor to 1, zeroes the dominance counters and empties the fairness table; owner
     * sample tables and scores stay.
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
     * Adds to the transient reset everything measured per phase or per owner: open stamps,
     * per-tick sums, phase averages, all owner, effect, intensity, dedup and rebound tables, and
     * the need, priority, degrade, audit and recovery state. The tick average, percentiles, load
     * level and effectiveBps are kept, so global control carries on.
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
        degradeMode = DEGRADE_MODE_NONE;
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
        recoveryMode = RECOVERY_MODE_NONE;
        recoveryModeSinceTick = 0L;
        selfAuditCriticalSinceTick = 0L;
    }

    /**
     * Counts all seven flags; shouldAllowTargetedContainment needs three, and
     * notePartialRuntimeSample records nothing from five on.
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
     * Counts only the five flags for scheduled ticks, block entities, entities, queued tasks and
     * listeners, leaving out the whole-tick and server-task ones; two are needed.
     */
    private static boolean hasEnoughFineGrainedCapabilities() {
        int fine = 0;
        if (capabilityScheduledTicks) fine++;
        if (capabilityBlockEntities) fine++;
        if (capabilityEntities) fine++;
        if (capabilityQueuedTasks) fine++;
        if (capabilityForgeTickHandlers) fine++;
        return fine >= MIN_CAPABILITIES_FOR_TARGETING;
    }

    /**
     * Share of the tick average not explained by the four phase averages. Listener and queued-task
     * time never enter the known share, so they count as unknown. A 50 ms tick with 10, 15, 10 and
     * 5 ms in the phases gives 0.2.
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
     * Spread of p95 above the tick average, floored at 0; p95 60 ms and an average of 52 ms give 8
     * ms.
     */
    private static long currentGlobalJitterNs() {
        long tick = emaTickNs;
        long p95 = p95TickNs;
        if (tick <= 0L || p95 <= 0L) return 0L;
        long j = p95 - tick;
        return (j > 0L) ? j : 0L;
    }

    /**
     * Records the current average, unknown share and jitter with the tick they were taken at.
     */
    private static void seedGlobalValidationBaseline() {
        globalBaselineTickNs = emaTickNs;
        globalBaselineUnknownFrac = unknownPressureFraction();
        globalBaselineJitterNs = currentGlobalJitterNs();
        globalLastValidationTick = TICK_ID.get();
    }

    /**
     * Scores whether global control helped. Each pass compares with a baseline at least 40 ticks
     * old and always rebases it. Improvement adds 1 up to 10, placebo-like outcomes subtract 2
     * down to -10, anything else moves the score one step toward 0. A baseline of 55 ms and 54.5
     * ms now, unknown share steady, counts as improved because 54.5 + 0.3 is below 55.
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

        if (globalBaselineTickNs <= 0L || globalLastValidationTick <= 0L) {
            seedGlobalValidationBaseline();
            return;
        }

        if ((tickId - globalLastValidationTick) < GLOBAL_EFFECT_RECHECK_TICKS) {
            return;
        }

        long currentTick = emaTickNs;
        double currentUnknown = unknownPressureFraction();
        long currentJitter = currentGlobalJitterNs();

        boolean tickImproved = (currentTick + GLOBAL_TICK_IMPROVE_NS) < globalBaselineTickNs;
        boolean tickWorsened = currentTick > (globalBaselineTickNs + GLOBAL_TICK_WORSEN_NS);

        boolean unknownImproved = (currentUnknown + 0.04D) < globalBaselineUnknownFrac;
        boolean unknownWorsened = currentUnknown > (globalBaselineUnknownFrac + UNKNOWN_WORSEN_DELTA);

        boolean jitterImproved = currentJitter > 0L && globalBaselineJitterNs > 0L && currentJitter < globalBaselineJitterNs;
        boolean jitterWorsened = globalBaselineJitterNs > 0L && currentJitter > (long) (globalBaselineJitterNs * STABILITY_WORSEN_RATIO);

        // realImprovement is tested first, so an outcome on both lists, such as a tick gain with
        // better jitter but a worse unknown share, counts as improvement.
        boolean realImprovement = (tickImproved && !unknownWorsened)
            || (tickImproved && jitterImproved)
            || (unknownImproved && !tickWorsened);

        boolean placeboLike = (tickImproved && unknownWorsened)
            || (unknownImproved && jitterWorsened)
            || (tickWorsened && !unknownImproved)
            || (tickWorsened && jitterWorsened);

        if (realImprovement) {
            globalEffectScore = Math.min(GLOBAL_EFFECT_SCORE_MAX, globalEffectScore + 1);
            globalBaselineTickNs = currentTick;
            globalBaselineUnknownFrac = currentUnknown;
            globalBaselineJitterNs = currentJitter;
            globalLastValidationTick = tickId;
        } else if (placeboLike) {
            globalEffectScore = Math.max(GLOBAL_EFFECT_SCORE_MIN, globalEffectScore - 2);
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
     * All conditions for throttling single owners: armed, not in safe mode, a known and
     * initialised context, the targeting window over, settled, two fine capabilities and three
     * capabilities overall.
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

        if (runtimeContextKind == CONTEXT_KIND_UNKNOWN) {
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
     * Runs after each controller pass from tick 440, 200 ticks after warmup. An effectiveBps
     * outside 1200..10000, or a tick average at or below 0 or above 2 s, switches to safe mode.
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
     * Neutralises every decision while leaving ARMED set: state 0, 10000 bps, divisors 1, and all
     * owner, score and audit state cleared. Capabilities are re-read and the context is stored
     * again on the next pass, but SAFE_MODE stays set until the server stops or restarts. The tick
     * average, histogram and spike ring are kept.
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
        runtimeContextKind = CONTEXT_KIND_UNKNOWN;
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
        degradeMode = DEGRADE_MODE_NONE;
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
        recoveryMode = RECOVERY_MODE_NONE;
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
        java.util.Arrays.fill(blockEntityOwnerHashes, 0);
        java.util.Arrays.fill(blockEntityOwnerAccumNs, 0L);
        java.util.Arrays.fill(blockEntityOwnerHits, 0);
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
        stallGuardEmaTickNs = TICK_BUDGET_NS;
    }

    /**
     * Keeps a fast average with weight 1/8 and, when the tick or that average passes a limit
     * derived from the percentiles, pushes the stall deadline forward. With p99 60 ms and p95 50
     * ms the limits are 66 ms per tick and 62.5 ms on the average, and a trip holds for 22 times
     * p99, 1.32 s.
     */
    private static void updateStallGuard(long tickNs, long nowNs) {
        long prev = stallGuardEmaTickNs;
        // The arithmetic shift keeps the sign, so shorter ticks pull the fast average down as
        // well.
        long next = prev + ((tickNs - prev) >> 3);
        stallGuardEmaTickNs = next;

        long tickTriggerNs = clampNs(Math.max(STALL_GUARD_TRIGGER_MIN_NS, p99TickNs * 11L / 10L), STALL_GUARD_TRIGGER_MIN_NS, 180_000_000L);
        long emaTriggerNs = clampNs(Math.max(STALL_GUARD_EMA_MIN_NS, p95TickNs * 5L / 4L), STALL_GUARD_EMA_MIN_NS, 120_000_000L);
        if (tickNs < tickTriggerNs && next < emaTriggerNs) {
            return;
        }

        long holdNs = clampNs(Math.max(STALL_GUARD_HOLD_MIN_NS, p99TickNs * 22L), STALL_GUARD_HOLD_MIN_NS, STALL_GUARD_HOLD_MAX_NS);
        long until = safeAddNs(nowNs, holdNs);
        long current;
        // The compare-and-set loop only ever extends the deadline; a later deadline already
        // stored, by this call or another thread, is kept.
        do {
            current = stallGuardUntilNs.get();
            if (current >= until) {
                return;
            }
        } while (!stallGuardUntilNs.compareAndSet(current, until));
    }

    /**
     * Reads p95 and p99 as the upper edge of the first bin whose running count reaches 95 or 99
     * percent of the total. With 100 counted ticks, 99 of them at or below 60 ms, p99 is 60 ms.
     */
    private static void recomputePercentilesFromHist() {
        // The ranks are taken over all that the decayed bins hold, not this window's ticks alone.
        int total = 0;
        for (int i = 0; i < HIST_BINS; i++) total += tickHist[i];
        if (total <= 0) {
            // With no ticks in the bins, both percentiles fall back to the EMA, kept at 1 ns or
            // more so they are never zero.
            long e = emaTickNs;
            if (e < 1L) e = 1L;
            p95TickNs = e;
            p99TickNs = e;
            return;
        }

        // t95 never exceeds t99, so the loop sets v95 no later than v99 and may stop at v99.
        int t95 = (int) Math.ceil(total * 0.95);
        int t99 = (int) Math.ceil(total * 0.99);

        int c = 0;
        long v95 = -1L, v99 = -1L;
        for (int i = 0; i < HIST_BINS; i++) {
            c += tickHist[i];
            if (v95 < 0L && c >= t95) v95 = upperNsForBin(i);
            if (c >= t99) { v99 = upperNsForBin(i); break; }
        }
        if (v95 < 1L) v95 = 1L;
        if (v99 < v95) v99 = v95;
        p95TickNs = v95;
        p99TickNs = v99;

        // Start a new counting window; the bins themselves only decay
        histTicks = 0;
    }

    private static void decayHistograms() {
        // Lightweight exponential forgetting.
        for (int i = 0; i < HIST_BINS; i++) {
            int t = tickHist[i];
            // shift: t * 63/64
            tickHist[i] = t - (t >> HIST_DECAY_SHIFT);
        }
    }

    /**
     * Simpler level update driven by classifyState: a higher level is taken at once with hold
     * counters from holdFor and relaxFor, and a lower one only after stateHold has counted down
     * one call at a time.
     */
    private static void updateStateMachine() {
        int desired = classifyState();

        // Escalation is immediate; relaxation is slow.
        int cur = state;
        if (desired > cur) {
            state = desired;
            stateHold = holdFor(desired);
            relaxHold = relaxFor(desired);
            return;
        }

        int hold = stateHold;
        if (hold > 0) {
            stateHold = hold - 1;
            return;
        }

        if (desired < cur) {
            state = desired;
            stateHold = holdFor(desired);
            relaxHold = Math.max(0, relaxHold - 1);
        } else {
            relaxHold = Math.max(0, relaxHold - 1);
        }
    }

    /**
     * Spike counts can set a level on their own: 18 soft spikes in the ring give state 1 even at a
     * low score. Example: average 50, p95 60 and p99 75 ms give a score of 55 then 65 ms, state 1,
     * since 65 is above SOFT_NS but not HARD_NS.
     */
    private static int classifyState() {
        long ema = emaTickNs;
        long p95 = p95TickNs;
        long p99 = p99TickNs;

        // Effective tick time is blended to avoid "only looking at average":
        // each higher percentile pulls the score halfway towards itself.
        long score = ema;
        if (p95 > score) score = (score + p95) >>> 1;
        if (p99 > score) score = (score + p99) >>> 1;

        long gc = emaGcNs;
        if (gc > 0L) {
            score += Math.min(gc, 15_000_000L);
        }

        // Levels are checked from most severe down, so the first match wins.
        if (meltdownSpikes >= 3 || score > MELTDOWN_NS) {
            return STATE_MELTDOWN;
        }

        if (meltdownSpikes >= 1 || extremeSpikes >= 6 || score > EXTREME_NS) {
            return STATE_EXTREME;
        }

        if (hardSpikes >= 10 || score > HARD_NS) {
            return STATE_HARD;
        }

        if (softSpikes >= 18 || score > SOFT_NS) {
            return STATE_SOFT;
        }

        return STATE_NORMAL;
    }

    /**
     * Calls to wait before relaxing from each level, used by updateStateMachine.
     */
    private static int holdFor(int st) {
        if (st == 1) return 2;
        if (st == 2) return 3;
        if (st == 3) return 4;
        if (st == 4) return 6;
        return 0;
    }

    /**
     * Starting relaxHold for each level in updateStateMachine.
     */
    private static int relaxFor(int st) {
        if (st == 1) return 6;
        if (st == 2) return 9;
        if (st == 3) return 12;
        if (st == 4) return 16;
        return 0;
    }

    /**
     * The pass runs right after a tick was measured, when no phase may be open. A start stamp
     * still set is a start whose end never came: it is cleared, with its tracked flag and owner,
     * and counted against its hook, numbered from 1 in the order of refreshRuntimeCapabilities'
     * keys. The single block entity counts as blockEntities.
     */
    private static void sanitizeStuckPhaseActives() {
        if (scheduledTicksStartNs.getAndSet(0L) != 0L) noteDuplicateHookSample(2);
        if (blockEntitiesStartNs.getAndSet(0L) != 0L) noteDuplicateHookSample(3);
        if (entitiesStartNs.getAndSet(0L) != 0L) noteDuplicateHookSample(4);
        if (serverTasksStartNs.getAndSet(0L) != 0L) noteDuplicateHookSample(5);
        if (queuedTaskStartNs.getAndSet(0L) != 0L) {
            queuedTaskWasMod = false;
            queuedTaskOwnerHash = 0;
            noteDuplicateHookSample(6);
        }
        if (forgeTickListenerStartNs.getAndSet(0L) != 0L) {
            forgeTickListenerTracked = false;
            forgeTickListenerOwnerHash = 0;
            noteDuplicateHookSample(7);
        }
        if (singleBlockEntityTickStartNs.getAndSet(0L) != 0L) {
            singleBlockEntityTracked = false;
            singleBlockEntityOwnerHash = 0;
            noteDuplicateHookSample(3);
        }
    }

    /**
     * Once patched, scheduled ticks, block entities, entities and server tasks run every tick, so
     * a capability that is on while its phase average is still 0 sets bit 1 << (n - 1), n
     * numbered as in sanitizeStuckPhaseActives. Queued tasks and tick listeners stay out: a
     * server may have none.
     */
    private static void updatePhaseCoherence() {
        int mask = 0;
        if (capabilityScheduledTicks && emaScheduledTicksNs == 0L) mask |= 1 << 1;
        if (capabilityBlockEntities && emaBlockEntitiesNs == 0L) mask |= 1 << 2;
        if (capabilityEntities && emaEntitiesNs == 0L) mask |= 1 << 3;
        if (capabilityServerTasks && emaServerTasksNs == 0L) mask |= 1 << 4;
        if (mask != 0) noteIncoherentCapabilitySample(mask);
    }

    /**
     * One controller pass. Context and settled checks run first because every later step reads
     * runtimeSettled and the windows; updateGlobalStateStable fixes the level before the target is
     * built; the budget then moves toward the smoothed target by a level-sized step. Scores,
     * priorities, degrade, audit and recovery follow, then the divisors that read them, and
     * finally pruning and compaction.
     */
    private static void updateEffectiveBps() {
        updateRuntimeContextState();
        refreshRuntimeSettledState();
        updateDimensionTransitionState();
        sanitizeStuckPhaseActives();
        updatePhaseCoherence();
        validateGlobalControlEffect();
        validateCrossCategoryShift();
        noteGlobalPlaceboSample();
        updateGlobalStateStable();
        noteControllerOscillationSample();
        int cur = effectiveBps;
        int rawTgt = targetBpsForState();
        int tgt = smoothTargetBpsValue(rawTgt);
        int step = stepForState(state);
        // effectiveBps 10000, a smoothed target of 9350 and state 1 give 9820, since that state's
        // step is 180.
        effectiveBps = stepToward(cur, tgt, step);
        if (!hasEnoughFineGrainedCapabilities()) {
            notePartialRuntimeSample();
        }
        if (!runtimeContextInitialized || runtimeContextKind == CONTEXT_KIND_UNKNOWN) {
            noteUnknownContextSample();
        }
        updateContainmentNeedScores();
        updateRealCategoryPriorities();
        updateDominantRealCategory();
        updateGlobalDegradeNeed();
        updateGlobalDegradeMode();
        updateSelfAudit();
        normalizeSelfAuditWhenHealthy();
        updateSelfAuditCriticalWindow();
        updateRecoveryMode();
        noteRealPrioritySample();
        noteGlobalDegradeSample();
        noteSelfAuditBadSample();
        noteRecoveryModeSample();
        updateBlockEntityShardDivisor();
        updateEntityShardDivisor();
        updateForgeTickShardDivisor();
        updateQueuedTaskShardDivisor();
        pruneStaleLockedOwners();
        pruneDominantRealCategory();
        autonomousCompactionRare();
        strongCompactRare();
    }

    /**
     * Builds the raw target: a base per level, a small extra cut while relaxHold is set, hardware
     * adjustments, phase-based raises and cuts, penalties, degrade or recovery caps and the stall
     * cap, clamped to 1200..10000. State 2 with relaxHold 5 cuts 60, giving 5540 before the later
     * steps.
     */
    private static int targetBpsForState() {
        int st = state;
        int base;
        if (st == 4) {
            base = 2600;
        } else if (st == 3) {
            base = 4000;
        } else if (st == 2) {
            base = 5600;
        } else if (st == 1) {
            base = 7400;
        } else {
            base = 10_000;
        }

        if (st != 0 && relaxHold > 0) {
            int extra = Math.min(220, relaxHold * 12);
            base = Math.max(2200, base - extra);
        }

        base = applyHardwarePressure(base);

        long tick = emaTickNs;
        double scheduledFrac = capabilityScheduledTicks ? phaseFraction(emaScheduledTicksNs, tick) : 0.0;
        double blockEntitiesFrac = capabilityBlockEntities ? phaseFraction(emaBlockEntitiesNs, tick) : 0.0;
        double entitiesFrac = capabilityEntities ? phaseFraction(emaEntitiesNs, tick) : 0.0;
        double serverTasksFrac = capabilityServerTasks ? phaseFraction(emaServerTasksNs, tick) : 0.0;
        double modQueuedTasksFrac = capabilityQueuedTasks ? modQueuedTaskFraction() : 0.0;
        double forgeTickHandlersFrac = capabilityForgeTickHandlers ? forgeTickHandlersFraction() : 0.0;
        double unknownFrac = unknownPressureFraction();
        boolean suppressedWindow = isSuppressedRuntimeWindow();
        int dominant = dominantPhase();

        // Phase tuning applies only when the base is already below 10000. During the suppressed
        // window only the unknown-share and server-task raises apply, and the early return skips
        // the effect penalty and the degrade and recovery caps; an unknown share of 0.3 raises the
        // base by 900.
        if (tick > 0L && base < 10_000) {
            if (suppressedWindow) {
                if (unknownFrac > 0.10) {
                    int raise = (int) Math.min(1200.0, unknownFrac * 3000.0);
                    base = Math.min(10_000, base + raise);
                }
                if (serverTasksFrac > 0.20) {
                    base = Math.min(10_000, base + 350);
                }
                base = applyStallGuardCap(base, System.nanoTime());
                if (base < 1200) base = 1200;
                if (base > 10_000) base = 10_000;
                return base;
            }

            // When scheduled ticks dominate, a share above 0.30 deepens the cut, 0.45 cutting 1500
            // more, floored at 1800. Dominance needs a share of at least 0.08, so the raise for
            // shares under 0.10 is at most 240.
            if (dominant == 1) {
                if (scheduledFrac < 0.10) {
                    int raise = (int) Math.min(2600.0, (0.10 - scheduledFrac) * 12000.0);
                    base = Math.min(10_000, base + raise);
                } else if (scheduledFrac > 0.30) {
                    int extraCut = (int) Math.min(2200.0, (scheduledFrac - 0.30) * 10000.0);
                    base = Math.max(1800, base - extraCut);
                }
            } else if (dominant == 4) {
                if (scheduledFrac < 0.28) {
                    int raise = (int) Math.min(2200.0, (0.28 - scheduledFrac) * 8000.0);
                    base = Math.min(10_000, base + raise);
                }
            } else if (dominant == 5) {
                int raise = (int) Math.min(1600.0, Math.max(0.0, unknownFrac - 0.18) * 5000.0);
                base = Math.min(10_000, base + raise);
            } else {
                // With another or no dominant phase, scheduled ticks under a 0.22 share raise the
                // base; a share of 0 raises 1540.
                if (scheduledFrac < 0.22) {
                    int raise = (int) Math.min(1800.0, (0.22 - scheduledFrac) * 7000.0);
                    base = Math.min(10_000, base + raise);
                }
            }

            // Heavy block entity, entity, server-task, mod-task or listener shares each add a
            // fixed raise; the mod-task and listener raises grow when scheduled ticks are light.
            if (blockEntitiesFrac > 0.40 || entitiesFrac > 0.45) {
                base = Math.min(10_000, base + 550);
            }
            if (serverTasksFrac > 0.35) {
                base = Math.min(10_000, base + 700);
            }
            if (modQueuedTasksFrac > 0.18) {
                base = Math.min(10_000, base + 850);
            }
            if (modQueuedTasksFrac > 0.26 && scheduledFrac < 0.28) {
                base = Math.min(10_000, base + 550);
            }
            if (forgeTickHandlersFrac > 0.12) {
                base = Math.min(10_000, base + 900);
            }
            if (forgeTickHandlersFrac > 0.20 && scheduledFrac < 0.26) {
                base = Math.min(10_000, base + 500);
            }

            // modTaskDominanceSamples is also stepped here on each pass that reaches this branch,
            // besides its update in updateQueuedTaskShardDivisor.
            if (dominant == 4 && modQueuedTasksFrac >= 0.22) {
                modTaskDominanceSamples = Math.min(8, modTaskDominanceSamples + 1);
            } else {
                modTaskDominanceSamples = Math.max(0, modTaskDominanceSamples - 1);
            }

            if (state == 0 && scheduledFrac < 0.20 && blockEntitiesFrac < 0.30 && entitiesFrac < 0.35 && serverTasksFrac < 0.22 && unknownFrac < 0.20) {
                base = Math.min(10_000, base + 150);
            }
        }

        base = applyGlobalEffectPenalty(base);

        // Degrade caps the target at 7600, 400 lower when the audit is bad and 800 more when
        // critical, so 6400 at worst, and at most 6800 in recovery; a large unknown share takes
        // 500 more off.
        if (globalDegradeActive()) {
            int cap = GLOBAL_DEGRADE_BPS_CAP;
            if (selfAuditBad()) {
                cap -= 400;
            }
            if (selfAuditCritical()) {
                cap -= 800;
            }
            if (recoveryModeActive()) {
                cap = Math.min(cap, RECOVERY_BPS_CAP);
            }
            base = Math.min(base, cap);

            if (unknownFrac > 0.18) {
                base = Math.min(base, cap - 500);
            }
        } else if (recoveryModeActive()) {
            int cap = RECOVERY_BPS_CAP;
            if (unknownFrac > 0.18) {
                cap -= 400;
            }
            base = Math.min(base, cap);
        }

        // Cap the budget while a recent stall is still guarded
        base = applyStallGuardCap(base, System.nanoTime());

        // The final clamp keeps the target inside the range failsafeCheck accepts.
        if (base < 1200) base = 1200;
        if (base > 10_000) base = 10_000;
        return base;
    }

    /**
     * Share of tickNs taken by phaseNs, clamped to 0..1; 0 when either value is not positive.
     */
    private static double phaseFraction(long phaseNs, long tickNs) {
        if (phaseNs <= 0L || tickNs <= 0L) {
            return 0.0;
        }
        double f = (double) phaseNs / tickNs;
        if (f < 0.0) return 0.0;
        return Math.min(f, 1.0);
    }

    private static double forgeTickHandlersFraction() {
        if (!capabilityForgeTickHandlers) {
            return 0.0;
        }
        return phaseFraction(emaForgeTickHandlersNs, emaTickNs);
    }

    private static double modQueuedTaskFraction() {
        if (!capabilityQueuedTasks) {
            return 0.0;
        }
        return phaseFraction(emaModQueuedTasksNs, emaTickNs);
    }

    /**
     * Returns 1 scheduled ticks, 2 block entities, 3 entities, 4 server tasks, 5 unknown time, or
     * 0. Unknown wins when no enabled phase has a share and it is at least 0.18, or when it tops
     * the leading phase by more than 0.12; a leading share under 0.08 gives 0. Shares 0.05, 0.30,
     * 0.20 and 0.10 leave unknown at 0.35, so phase 2.
     */
    private static int dominantPhase() {
        long tick = emaTickNs;
        if (tick <= 0L) {
            return 0;
        }

        double scheduled = capabilityScheduledTicks ? phaseFraction(emaScheduledTicksNs, tick) : 0.0;
        double blockEntities = capabilityBlockEntities ? phaseFraction(emaBlockEntitiesNs, tick) : 0.0;
        double entities = capabilityEntities ? phaseFraction(emaEntitiesNs, tick) : 0.0;
        double serverTasks = capabilityServerTasks ? phaseFraction(emaServerTasksNs, tick) : 0.0;
        double unknown = unknownPressureFraction();
        double max = 0.0;
        int phase = 0;

        if (capabilityScheduledTicks && scheduled > max) { max = scheduled; phase = 1; }
        if (capabilityBlockEntities && blockEntities > max) { max = blockEntities; phase = 2; }
        if (capabilityEntities && entities > max) { max = entities; phase = 3; }
        if (capabilityServerTasks && serverTasks > max) { max = serverTasks; phase = 4; }

        if (phase == 0 && unknown >= 0.18) {
            return 5;
        }
        if (unknown > max + 0.12 && unknown >= 0.18) {
            return 5;
        }

        if (max < 0.08) {
            return 0;
        }
        return phase;
    }

    /**
     * 4 cores in state 1 lose 650; 6 cores lose 420 only from state 2 or at 45 ms; 12 or more
     * cores in state 0 or 1 with ticks under 20 ms gain 260.
     */
    private static int applyHardwarePressure(int base) {
        // On machines with very few CPU cores, keep the budget lower after pressure.
        long tickRefNs = Math.max(emaTickNs, p95TickNs);
        if (CPU_CORES <= 4 && (state != 0 || tickRefNs >= 35_000_000L)) {
            base -= 650;
        } else if (CPU_CORES <= 6 && (state >= 2 || tickRefNs >= 45_000_000L)) {
            base -= 420;
        }

        // On strong hosts we can relax a bit once things are broadly healthy.
        if (CPU_CORES >= 12 && tickRefNs > 0L && tickRefNs < 20_000_000L && state <= 1) {
            base += 260;
        }
        return base;
    }

    /**
     * While the stall deadline lies ahead, caps the target by the worst of tick average, p95 and
     * fast average: 2600 from 90 ms, 3600 from 70, 4800 from 50, else 6200, 350 less on 4 cores or
     * fewer, never below 1800. Once past, the deadline is cleared by compare-and-set, so a newer
     * one stored meanwhile survives.
     */
    private static int applyStallGuardCap(int base, long nowNs) {
        long until = stallGuardUntilNs.get();
        if (until != 0L && nowNs < until) {
            long tickRefNs = Math.max(Math.max(emaTickNs, p95TickNs), stallGuardEmaTickNs);
            int cap;
            if (tickRefNs >= 90_000_000L) {
                cap = 2600;
            } else if (tickRefNs >= 70_000_000L) {
                cap = 3600;
            } else if (tickRefNs >= 50_000_000L) {
                cap = 4800;
            } else {
                cap = 6200;
            }

            if (CPU_CORES <= 4) cap -= 350;
            if (cap < 1800) cap = 1800;
            return Math.min(base, cap);
        }

        if (until != 0L) {
            stallGuardUntilNs.compareAndSet(until, 0L);
        }
        return base;
    }

    private static int stepForState(int st) {
        // Faster convergence at higher states.
        if (st == 4) return 520;
        if (st == 3) return 380;
        if (st == 2) return 260;
        if (st == 1) return 180;
        return 140;
    }

    /**
     * Moves cur toward target by at most step without overshooting; 9000 toward 8900 with a step
     * of 260 stops at 8900.
     */
    private static int stepToward(int cur, int target, int step) {
        if (cur == target) return cur;
        if (cur < target) {
            int out = cur + step;
            return out > target ? target : out;
        } else {
            int out = cur - step;
            return out < target ? target : out;
        }
    }

    /**
     * Scales a per-pass work limit by effectiveBps. A non-positive limit, and every unarmed,
     * safe-mode, warmup or full-budget case, returns the limit unchanged. 65536 at 5600 bps gives
     * 36700; 300000 at 5000 bps is first capped to 200000 and gives 100000.
     */
    public static int computeScheduledTickBudget(int originalMax) {
        if (originalMax <= 0) return originalMax;
        if (!ARMED.get()) return originalMax;
        if (SAFE_MODE.get()) return originalMax;

        long id = TICK_ID.get();
        if (id < WARMUP_TICKS) return clampBudget(originalMax, originalMax);

        int bps = effectiveBps;
        if (bps >= 10_000) return clampBudget(originalMax, originalMax);

        // 64-bit to avoid overflow; the scaled value is based on at most 200000.
        int capped = originalMax;
        if (capped > ABS_MAX_BUDGET) capped = ABS_MAX_BUDGET;

        long scaled = ((long) capped * bps) / 10_000L;
        // A product that rounds down to 0 becomes 1.
        int out = (int) (scaled <= 0 ? 1 : scaled);

        // The floor may raise the result above the scaled value, but the check after it keeps it at
        // or under originalMax.
        int floor = dynamicFloor(originalMax);
        if (out < floor) out = floor;

        if (out > originalMax) out = originalMax;
        if (out < 1) out = 1;
        return clampBudget(originalMax, out);
    }

    /**
     * Lowest result computeScheduledTickBudget may return: 1/64 of the limit, at least 64 and at
     * most the limit. 65536 gives 1024, raised in states 3 and 4 to 2048 when scheduled ticks
     * dominate above 0.35, or to 4096 when another phase or a large unknown share dominates.
     */
    private static int dynamicFloor(int originalMax) {
        // A minimum floor keeps progress; in states 3 and 4 the floor is raised
        // depending on the dominant phase.
        int base = originalMax >>> 6;
        if (base < ABS_MIN_BUDGET) base = ABS_MIN_BUDGET;
        if (base > originalMax) base = originalMax;

        int st = state;
        int dominant = dominantPhase();
        double unknownFrac = unknownPressureFraction();
        if (st == 3 || st == 4) {
            long tick = emaTickNs;
            double scheduledFrac = capabilityScheduledTicks ? phaseFraction(emaScheduledTicksNs, tick) : 0.0;
            if (dominant == 1 && scheduledFrac > 0.35) {
                // The bump is originalMax/32, while the branches below use originalMax/16. All are at
                // least 64 and never above originalMax.
                int bump = Math.min(originalMax, Math.max(ABS_MIN_BUDGET, originalMax >>> 5));
                if (bump > base) base = bump;
            } else if (dominant == 2 || dominant == 3 || dominant == 4) {
                int softer = Math.min(originalMax, Math.max(ABS_MIN_BUDGET, originalMax >>> 4));
                if (softer > base) base = softer;
            } else if (dominant == 5 && unknownFrac >= 0.22) {
                int safer = Math.min(originalMax, Math.max(ABS_MIN_BUDGET, originalMax >>> 4));
                if (safer > base) base = safer;
            }
        }
        return base;
    }

    /**
     * Adds one ticker's time to its owner's slot. The scan stops at the owner's slot; otherwise
     * the first empty slot is used, and with none free the slot with the least accumulated time is
     * taken over and restarted. Nothing is recorded during the targeting window.
     */
    private static void recordBlockEntityOwnerSample(int ownerHash, long durationNs) {
        if (isTargetingSuppressedWindow()) return;
        if (ownerHash == 0 || durationNs <= 0L) return;
        int bestSlot = -1;
        int weakestSlot = 0;
        for (int i = 0; i < BLOCK_ENTITY_OWNER_SLOTS; i++) {
            if (blockEntityOwnerHashes[i] == ownerHash) {
                bestSlot = i;
                break;
            }
            if (blockEntityOwnerHashes[i] == 0 && bestSlot < 0) {
                bestSlot = i;
            }
            if (blockEntityOwnerAccumNs[i] < blockEntityOwnerAccumNs[weakestSlot]) {
                weakestSlot = i;
            }
        }

        int slot = bestSlot >= 0 ? bestSlot : weakestSlot;
        if (blockEntityOwnerHashes[slot] != ownerHash) {
            blockEntityOwnerHashes[slot] = ownerHash;
            blockEntityOwnerAccumNs[slot] = 0L;
            blockEntityOwnerHits[slot] = 0;
        }

        blockEntityOwnerAccumNs[slot] += durationNs;
        blockEntityOwnerHits[slot]++;

        long id = TICK_ID.get();
        // On tick ids divisible by 64, time and hits are scaled by 3/4 once, at the tick's first
        // sample, so a single hit drops to 0. A slot with both at zero is freed.
        if ((id & 63L) == 0L && id != blockEntityOwnerDecayTick) {
            blockEntityOwnerDecayTick = id;
            for (int i = 0; i < BLOCK_ENTITY_OWNER_SLOTS; i++) {
                blockEntityOwnerAccumNs[i] = (blockEntityOwnerAccumNs[i] * 3L) >>> 2;
                blockEntityOwnerHits[i] = (blockEntityOwnerHits[i] * 3) >>> 2;
                if (blockEntityOwnerHits[i] == 0 && blockEntityOwnerAccumNs[i] == 0L) {
                    blockEntityOwnerHashes[i] = 0;
                }
            }
        }
    }

    /**
     * Same slot rules and decay as recordBlockEntityOwnerSample, for listener owners.
     */
    private static void recordForgeTickOwnerSample(int ownerHash, long durationNs) {
        if (isTargetingSuppressedWindow()) return;
        if (ownerHash == 0 || durationNs <= 0L) return;
        int bestSlot = -1;
        int weakestSlot = 0;
        for (int i = 0; i < FORGE_TICK_OWNER_SLOTS; i++) {
            if (forgeTickOwnerHashes[i] == ownerHash) {
                bestSlot = i;
                break;
            }
            if (forgeTickOwnerHashes[i] == 0 && bestSlot < 0) {
                bestSlot = i;
            }
            if (forgeTickOwnerAccumNs[i] < forgeTickOwnerAccumNs[weakestSlot]) {
                weakestSlot = i;
            }
        }

        int slot = bestSlot >= 0 ? bestSlot : weakestSlot;
        if (forgeTickOwnerHashes[slot] != ownerHash) {
            forgeTickOwnerHashes[slot] = ownerHash;
            forgeTickOwnerAccumNs[slot] = 0L;
            forgeTickOwnerHits[slot] = 0;
        }

        forgeTickOwnerAccumNs[slot] += durationNs;
        forgeTickOwnerHits[slot]++;

        long id = TICK_ID.get();
        if ((id & 63L) == 0L && id != forgeTickOwnerDecayTick) {
            forgeTickOwnerDecayTick = id;
            for (int i = 0; i < FORGE_TICK_OWNER_SLOTS; i++) {
                forgeTickOwnerAccumNs[i] = (forgeTickOwnerAccumNs[i] * 3L) >>> 2;
                forgeTickOwnerHits[i] = (forgeTickOwnerHits[i] * 3) >>> 2;
                if (forgeTickOwnerHits[i] == 0 && forgeTickOwnerAccumNs[i] == 0L) {
                    forgeTickOwnerHashes[i] = 0;
                }
            }
        }
    }

        /**
         * Same slot rules as the other owner tables, for mod queued-task owners.
         */
        private static void recordQueuedTaskOwnerSample(int ownerHash, long durationNs) {
                if (isTargetingSuppressedWindow()) return;
                if (ownerHash == 0 || durationNs <= 0L) return;
                int slot = -1;
                int weakestSlot = 0;
                for (int i = 0; i < QUEUED_TASK_OWNER_SLOTS; i++) {
                        if (queuedTaskOwnerHashes[i] == ownerHash) {
                                slot = i;
                                break;
                        }
                        if (queuedTaskOwnerHashes[i] == 0 && slot < 0) {
                                slot = i;
                        }
                        if (queuedTaskOwnerAccumNs[i] < queuedTaskOwnerAccumNs[weakestSlot]) {
                                weakestSlot = i;
                        }
                }

                if (slot < 0) {
                        slot = weakestSlot;
                }
                if (queuedTaskOwnerHashes[slot] != ownerHash) {
                        queuedTaskOwnerHashes[slot] = ownerHash;
                        queuedTaskOwnerAccumNs[slot] = 0L;
                        queuedTaskOwnerHits[slot] = 0;
                }

                queuedTaskOwnerAccumNs[slot] += durationNs;
                queuedTaskOwnerHits[slot]++;

                // Every 64 ticks, decay all entries by a quarter and free the empty ones.
                long id = TICK_ID.get();
                if ((id & 63L) == 0L && id != queuedTaskOwnerDecayTick) {
                        queuedTaskOwnerDecayTick = id;
                        for (int i = 0; i < QUEUED_TASK_OWNER_SLOTS; i++) {
                                // Integer decay keeps three quarters and rounds down, so 1000 ns
                                // becomes 750 and a hit count of 1 becomes 0. A slot is freed only
                                // once both reach zero. Only the first sample recorded during a
                                // tick that is a multiple of 64 applies the decay.
                                queuedTaskOwnerAccumNs[i] = (queuedTaskOwnerAccumNs[i] * 3L) >>> 2;
                                queuedTaskOwnerHits[i] = (queuedTaskOwnerHits[i] * 3) >>> 2;
                                if (queuedTaskOwnerHits[i] == 0 && queuedTaskOwnerAccumNs[i] == 0L) {
                                        queuedTaskOwnerHashes[i] = 0;
                                }
                        }
                }
        }

        /**
         * Hash of an owner name with 0 reserved for no owner: a name hashing to 0 is stored as 1,
         * and a null or empty name gives 0.
         */
        private static int stableOwnerHash(String owner) {
                if (owner == null || owner.isEmpty()) return 0;
                int h = owner.hashCode();
                return h == 0 ? 1 : h;
        }

        /**
         * Mixes the clock into a nonzero id, since 0 marks that no session is running.
         */
        private static long nextSessionId() {
                long x = System.nanoTime();
                long mixed = x ^ (x << 13) ^ (x >>> 7) ^ (x << 17);
                return mixed == 0L ? 1L : mixed;
        }

        // 64-bit finalizer mix of kind, owner and session id.
        private static int mixSessionKey(int kind, int ownerHash) {
                // The int owner hash widens with sign extension before the xor, so a negative hash
                // also flips the upper half.
                long s = runtimeSessionId;
                long mixed = ((long) kind << 32) ^ ownerHash ^ s;
                mixed ^= (mixed >>> 33);
                mixed *= 0xff51afd7ed558ccdL;
                mixed ^= (mixed >>> 33);
                mixed *= 0xc4ceb9fe1a85ec53L;
                mixed ^= (mixed >>> 33);
                return (int) mixed;
        }

        /**
         * Records kind and owner in the session dedup table. Returns false, leaving the entry as
         * it is, when the same key was accepted less than minGapTicks ago; otherwise stamps the
         * tick and returns true. A full table replaces the entry with the oldest tick. Accepted at
         * 100 with a gap of 80, a call at 150 returns false and one at 180 true.
         */
        private static boolean dedupPerSession(int kind, int ownerHash, long minGapTicks) {
                int key = mixSessionKey(kind, ownerHash);
                long tick = TICK_ID.get();
                int empty = -1;
                int weakest = 0;
                long weakestTick = dedupLastTick[0];
                for (int i = 0; i < SESSION_DEDUP_SLOTS; i++) {
                        if (dedupKeys[i] == key) {
                                long last = dedupLastTick[i];
                                if (tick - last < minGapTicks) return false;
                                dedupLastTick[i] = tick;
                                return true;
                        }
                        if (dedupKeys[i] == 0 && empty < 0) empty = i;
                        if (dedupLastTick[i] < weakestTick) {
                                weakestTick = dedupLastTick[i];
                                weakest = i;
                        }
                }

                int slot = empty >= 0 ? empty : weakest;
                dedupKeys[slot] = key;
                dedupLastTick[slot] = tick;
                return true;
        }

        /**
         * Frees dedup entries older than 200 ticks. autonomousCompactionRare calls it only on
         * multiples of 64, which always pass the check of 32 here.
         */
        private static void compactDedupRare() {
                long tick = TICK_ID.get();
                if ((tick & 31L) != 0L) return;
                for (int i = 0; i < SESSION_DEDUP_SLOTS; i++) {
                        if (dedupKeys[i] == 0) continue;
                        if (tick - dedupLastTick[i] > SESSION_STALE_TICKS) {
                                dedupKeys[i] = 0;
                                dedupLastTick[i] = 0L;
                        }
                }
        }

        /**
         * A ticker's owner is its class name, so all tickers of one class share an owner slot and
         * a lock.
         */
        private static int stableBlockEntityOwnerHash(Object ticker) {
                if (ticker == null) return 0;
                String className = ticker.getClass().getName();
                return stableOwnerHash(className);
        }
        /**
         * Matches by class name along the superclass chain, so TickEvent and its nested subclasses
         * are recognised without referring to the class.
         */
        private static boolean isForgeTickEvent(Object event) {
                if (event == null) return false;

                for (Class<?> cls = event.getClass(); cls != null; cls = cls.getSuperclass()) {
                        String name = cls.getName();
                        if ("net.minecraftforge.event.TickEvent".equals(name)
                                || name.startsWith("net.minecraftforge.event.TickEvent$")) {
                                return true;
                        }
                }

                return false;
        }

        /**
         * Finds a declared field by name on the object's class or any superclass and returns its
         * value; null when none is found or the target or name is missing.
         */
        private static Object readFieldValue(Object target, String fieldName) {
                if (target == null || fieldName == null || fieldName.isEmpty()) return null;
                Class<?> cls = target.getClass();
                while (cls != null) {
                        try {
                                Field field = cls.getDeclaredField(fieldName);
                                field.setAccessible(true);
                                return field.get(target);
                        } catch (ReflectiveOperationException ignored) {
                                cls = cls.getSuperclass();
                        }
                }

                return null;
        }

        /**
         * A task with a non-null runnable field stands for that runnable, so its class rather than
         * the wrapper's names the owner.
         */
        private static Object unwrapQueuedTask(Object task) {
                if (task == null) return null;

                Object wrapped = readFieldValue(task, "runnable");
                if (wrapped != null) return wrapped;

                return task;
        }

        /**
         * Treats any class outside the listed platform, game, loader and own prefixes as mod code:
         * org.sample.Task counts as a mod task, net.minecraft.server.X does not.
         */
        private static boolean isLikelyModTaskClassName(String className) {
                if (className == null || className.isEmpty()) return false;

                if (className.startsWith("java.")) return false;
                if (className.startsWith("javax.")) return false;
                if (className.startsWith("jdk.")) return false;
                if (className.startsWith("sun.")) return false;
                if (className.startsWith("com.sun.")) return false;
                if (className.startsWith("com.mojang.")) return false;
                if (className.startsWith("cpw.mods.")) return false;
                if (className.startsWith("net.minecraft.")) return false;
                if (className.startsWith("net.minecraftforge.")) return false;
                if (className.startsWith("org.spongepowered.")) return false;

                if (className.startsWith("org.belvadex.")) return false;
                return true;
        }

        /**
         * Strips an ASM: prefix, a class prefix and everything from an @ sign on: ASM: class
         * a.b.C@1f becomes a.b.C.
         */
        private static String normalizeOwnerName(String raw) {
                if (raw == null) return "";
                String out = raw.trim();
                if (out.startsWith("ASM: ")) out = out.substring(5).trim();
                if (out.startsWith("class ")) out = out.substring(6).trim();

                int atIndex = out.indexOf('@');
                if (atIndex > 0) out = out.substring(0, atIndex).trim();
                return out;
        }

        /**
         * Keeps the part before the first space of the normalised text: a.b.C onTick becomes
         * a.b.C.
         */
        private static String extractForgeAsmReadableOwner(String readable) {
                String normalized = normalizeOwnerName(readable);
                int space = normalized.indexOf(' ');
                if (space > 0) normalized = normalized.substring(0, space);
                return normalized;
        }

        /**
         * Calls a public no-argument listenerName method if the listener has one; a failure or a
         * non-String result gives an empty string.
         */
        private static String tryInvokeListenerName(Object listener) {
                if (listener == null) return "";
                try {
                        Method method = listener.getClass().getMethod("listenerName");
                        Object value = method.invoke(listener);
                        return value instanceof String s ? s : "";
                } catch (ReflectiveOperationException ignored) {
                        return "";
                }
        }

        /**
         * Tries in order the owner of a listener held in a wrap field, the owner text in a
         * readable field, the listenerName result unless it is the generic handler class, and
         * finally the listener's own class name.
         */
        private static int resolveForgeListenerOwnerHash(Object listener) {
                if (listener == null) return 0;

                Object wrapped = readFieldValue(listener, "wrap");
                if (wrapped != null && wrapped != listener) {
                        int nested = resolveForgeListenerOwnerHash(wrapped);
                        if (nested != 0) return nested;
                }

                Object readableValue = readFieldValue(listener, "readable");
                if (readableValue instanceof String readable) {
                        String owner = extractForgeAsmReadableOwner(readable);
                        int readableHash = stableOwnerHash(owner);
                        if (readableHash != 0) return readableHash;
                }

                String listenerName = normalizeOwnerName(tryInvokeListenerName(listener));
                if (!listenerName.isEmpty() && !"net.minecraftforge.eventbus.ASMEventHandler".equals(listenerName)) {
                        return stableOwnerHash(listenerName);
                }

                return stableOwnerHash(listener.getClass().getName());
        }

        private static int resolveQueuedTaskOwnerHash(Object task) {
                Object queued = unwrapQueuedTask(task);
                if (queued == null) return 0;

                String className = queued.getClass().getName();
                if (!isLikelyModTaskClassName(className)) return 0;
                return stableOwnerHash(className);
        }

        /**
         * Once settled, picks the listener owner with the most accumulated time among those with
         * at least 3 samples and lets chooseLockedOwner decide whether it replaces the locked one.
         * On a change the old owner's fairness streak is cleared and rebound tracking for the
         * category restarts.
         */
        private static void updateTargetedForgeTickOwner() {
                if (!runtimeSettled) {
                        throttledForgeTickOwnerHash = 0;
                        throttledForgeTickOwnerCostNs = 0L;
                        lockedForgeTickOwnerSinceTick = 0L;
                        return;
                }
                int dominantHash = 0;
                long dominantNs = 0L;
                for (int i = 0; i < FORGE_TICK_OWNER_SLOTS; i++) {
                        if (forgeTickOwnerHashes[i] == 0 || forgeTickOwnerHits[i] < 3) continue;
                        long cost = forgeTickOwnerAccumNs[i];
                        if (cost > dominantNs) {
                                dominantNs = cost;
                                dominantHash = forgeTickOwnerHashes[i];
                        }
                }

                int currentHash = throttledForgeTickOwnerHash;
                long currentNs = throttledForgeTickOwnerCostNs;
                int lockedHash = chooseLockedOwner(2, currentHash, currentNs, lockedForgeTickOwnerSinceTick,
                        dominantHash, dominantNs);
                if (lockedHash == 0) {
                        throttledForgeTickOwnerHash = 0;
                        throttledForgeTickOwnerCostNs = 0L;
                        lockedForgeTickOwnerSinceTick = 0L;
                        return;
                }

                if (lockedHash != currentHash) {
                        if (currentHash != 0) {
                                int oldSlot = fairnessSlotForOwner(currentHash);
                                if (oldSlot >= 0) {
                                        fairnessDeferredStreak[oldSlot] = 0;
                                        fairnessLastAllowTick[oldSlot] = TICK_ID.get();
                                }
                        }
                        int rslot = reboundSlotForCategory(2);
                        if (rslot >= 0) {
                                reboundOwnerHashes[rslot] = 0;
                                reboundReliefStartTick[rslot] = 0L;
                                reboundBaselineOwnerCostNs[rslot] = 0L;
                                reboundLowestSeenOwnerCostNs[rslot] = 0L;
                                reboundTrackingActive[rslot] = false;
                        }
                        throttledForgeTickOwnerHash = lockedHash;
                        throttledForgeTickOwnerCostNs = lockedHash == dominantHash ? dominantNs : currentNs;
                        lockedForgeTickOwnerSinceTick = TICK_ID.get();
                } else if (lockedHash == dominantHash) {
                        throttledForgeTickOwnerCostNs = dominantNs;
                }

                if (throttledForgeTickOwnerHash != 0) {
                        noteDominantCauseSample(2, throttledForgeTickOwnerHash);
                }
        }

        /**
         * Same owner selection as updateTargetedForgeTickOwner, over the queued-task table.
         */
        private static void updateTargetedQueuedTaskOwner() {
                if (!runtimeSettled) {
                        throttledQueuedTaskOwnerHash = 0;
                        throttledQueuedTaskOwnerCostNs = 0L;
                        lockedQueuedTaskOwnerSinceTick = 0L;
                        return;
                }
                int dominantHash = 0;
                long dominantNs = 0L;
                for (int i = 0; i < QUEUED_TASK_OWNER_SLOTS; i++) {
                        if (queuedTaskOwnerHashes[i] == 0 || queuedTaskOwnerHits[i] < 3) continue;
                        long cost = queuedTaskOwnerAccumNs[i];
                        if (cost > dominantNs) {
                                dominantNs = cost;
                                dominantHash = queuedTaskOwnerHashes[i];
                        }
                }

                int currentHash = throttledQueuedTaskOwnerHash;
                long currentNs = throttledQueuedTaskOwnerCostNs;
                int lockedHash = chooseLockedOwner(3, currentHash, currentNs,
                        lockedQueuedTaskOwnerSinceTick, dominantHash, dominantNs);
                if (lockedHash == 0) {
                        throttledQueuedTaskOwnerHash = 0;
                        throttledQueuedTaskOwnerCostNs = 0L;
                        lockedQueuedTaskOwnerSinceTick = 0L;
                        return;
                }

                if (lockedHash != currentHash) {
                        if (currentHash != 0) {
                                int oldSlot = fairnessSlotForOwner(currentHash);
                                if (oldSlot >= 0) {
                                        fairnessDeferredStreak[oldSlot] = 0;
                                        fairnessLastAllowTick[oldSlot] = TICK_ID.get();
                                }
                        }
                        int rslot = reboundSlotForCategory(3);
                        if (rslot >= 0) {
                                reboundOwnerHashes[rslot] = 0;
                                reboundReliefStartTick[rslot] = 0L;
                                reboundBaselineOwnerCostNs[rslot] = 0L;
                                reboundLowestSeenOwnerCostNs[rslot] = 0L;
                                reboundTrackingActive[rslot] = false;
                        }
                        throttledQueuedTaskOwnerHash = lockedHash;
                        throttledQueuedTaskOwnerCostNs = lockedHash == dominantHash ? dominantNs : currentNs;
                        lockedQueuedTaskOwnerSinceTick = TICK_ID.get();
                } else if (lockedHash == dominantHash) {
                        throttledQueuedTaskOwnerCostNs = dominantNs;
                }

                if (throttledQueuedTaskOwnerHash != 0) {
                        noteDominantCauseSample(3, throttledQueuedTaskOwnerHash);
                }
        }

        /**
         * Finds or claims a fairness slot. A new slot starts with no streak and lastAllow 0; with
         * the table full, the slot whose last allowed run is oldest is replaced.
         */
        private static int fairnessSlotForOwner(int ownerHash) {
                if (ownerHash == 0) return -1;
                int empty = -1;
                int weakest = 0;
                long weakestTick = fairnessLastAllowTick[0];
                for (int i = 0; i < FAIRNESS_SLOTS; i++) {
                        if (fairnessOwnerHashes[i] == ownerHash) return i;
                        if (fairnessOwnerHashes[i] == 0 && empty < 0) empty = i;
                        if (fairnessLastAllowTick[i] < weakestTick) {
                                weakestTick = fairnessLastAllowTick[i];
                                weakest = i;
                        }
                }

                int slot = empty >= 0 ? empty : weakest;
                if (fairnessOwnerHashes[slot] != ownerHash) {
                        fairnessOwnerHashes[slot] = ownerHash;
                        fairnessDeferredStreak[slot] = 0;
                        fairnessLastAllowTick[slot] = 0L;
                }
                return slot;
        }

        /**
         * Answers whether the owner may be deferred now; false means the caller runs it. It
         * answers false in the targeting window and in degrade or recovery, and once the streak
         * has reached 2, recording that forced run. A gap of more than 3 ticks since the last
         * allowed run clears an old streak.
         */
        private static boolean fairnessAllowsDefer(int ownerHash) {
                if (isTargetingSuppressedWindow()) return false;
                if (globalDegradeActive()) return false;
                if (recoveryModeActive()) return false;
                int slot = fairnessSlotForOwner(ownerHash);
                if (slot < 0) return true;
                long tick = TICK_ID.get();
                long lastAllow = fairnessLastAllowTick[slot];
                int streak = fairnessDeferredStreak[slot];
                // After two deferrals in a row, force one allowed run.
                if (streak >= MAX_CONSECUTIVE_DEFERS) {
                        fairnessDeferredStreak[slot] = 0;
                        fairnessLastAllowTick[slot] = tick;
                        return false;
                }
                if (lastAllow > 0L && tick > lastAllow + 3L) {
                        fairnessDeferredStreak[slot] = 0;
                }

                return true;
        }

        /**
         * Counts one deferral, capped at 3; skipped in degrade or recovery or before settling.
         */
        private static void recordFairnessDeferred(int ownerHash) {
                if (globalDegradeActive()) return;
                if (recoveryModeActive()) return;
                if (!runtimeSettled) return;
                int slot = fairnessSlotForOwner(ownerHash);
                if (slot < 0) return;
                fairnessDeferredStreak[slot] = Math.min(3, fairnessDeferredStreak[slot] + 1);
        }

        /**
         * Clears the streak and stamps the allowed tick, under the same conditions as
         * recordFairnessDeferred.
         */
        private static void recordFairnessAllowed(int ownerHash) {
                if (globalDegradeActive()) return;
                if (recoveryModeActive()) return;
                if (!runtimeSettled) return;
                int slot = fairnessSlotForOwner(ownerHash);
                if (slot < 0) return;
                fairnessDeferredStreak[slot] = 0;
                fairnessLastAllowTick[slot] = TICK_ID.get();
        }

        /**
         * Every 32 ticks, in practice every 160, lowers each streak by 1 and frees owners with no
         * streak whose last allowed run is over 128 ticks old. An owner never allowed keeps
         * lastAllow 0 and is not freed here.
         */
        private static void decayFairnessStateRare() {
                long tick = TICK_ID.get();
                if ((tick % RELEASE_DECAY_INTERVAL) != 0L) return;
                for (int i = 0; i < FAIRNESS_SLOTS; i++) {
                        if (fairnessOwnerHashes[i] == 0) continue;
                        fairnessDeferredStreak[i] = Math.max(0, fairnessDeferredStreak[i] - 1);
                        if (fairnessDeferredStreak[i] == 0) {
                                long lastAllow = fairnessLastAllowTick[i];
                                if (lastAllow > 0L && tick > lastAllow + 128L) {
                                        fairnessOwnerHashes[i] = 0;
                                        fairnessLastAllowTick[i] = 0L;
                                }
                        }
                }
        }

        /**
         * Finds or claims an intensity slot; a new one starts at divisor 1 with no history, and
         * with the table full the least recently seen owner is replaced.
         */
        private static int intensitySlotForOwner(int ownerHash) {
                if (ownerHash == 0) return -1;
                int empty = -1;
                int weakest = 0;
                long weakestTick = intensityLastSeenTick[0];
                for (int i = 0; i < INTENSITY_SLOTS; i++) {
                        if (intensityOwnerHashes[i] == ownerHash) return i;
                        if (intensityOwnerHashes[i] == 0 && empty < 0) empty = i;
                        if (intensityLastSeenTick[i] < weakestTick) {
                                weakestTick = intensityLastSeenTick[i];
                                weakest = i;
                        }
                }

                int slot = empty >= 0 ? empty : weakest;
                if (intensityOwnerHashes[slot] != ownerHash) {
                        intensityOwnerHashes[slot] = ownerHash;
                        intensityCurrentDiv[slot] = 1;
                        intensitySustainDiv[slot] = 1;
                        intensityLastSeenTick[slot] = 0L;
                        intensityLastImproveTick[slot] = 0L;
                        intensityObservedCostNs[slot] = 0L;
                }

                return slot;
        }

        /**
         * Records a request to divide an owner's work; only requests above 1 count. A higher
         * request raises the current divisor and sets the sustain floor to at least 2; an equal or
         * lower one renews the improve tick so the divisor does not step down. A first request of
         * 2 gives current 2 and sustain 2.
         */
        private static void noteOwnerPressure(int ownerHash, long costNs, int desiredDiv) {
                if (isTargetingSuppressedWindow()) return;
                if (recoveryModeActive()) return;
                if (!runtimeSettled) return;
                if (desiredDiv <= 1) return;
                if (ownerHash == 0) return;
                int slot = intensitySlotForOwner(ownerHash);
                if (slot < 0) return;
                long tick = TICK_ID.get();
                intensityLastSeenTick[slot] = tick;
                intensityObservedCostNs[slot] = costNs;
                int desired = Math.max(1, desiredDiv);
                if (desired > intensityCurrentDiv[slot]) {
                        intensityCurrentDiv[slot] = desired;
                        intensitySustainDiv[slot] = Math.max(MIN_SUSTAIN_DIV, desired);
                        intensityLastImproveTick[slot] = tick;
                } else if (desired > 1) {
                        intensitySustainDiv[slot] = Math.max(intensitySustainDiv[slot], Math.min(desired, MIN_SUSTAIN_DIV));
                        intensityLastImproveTick[slot] = tick;
                }
        }

        /**
         * Divisor actually applied for an owner. Owners unseen for over 256 ticks or costing under
         * 250_000 ns are dropped and get 1; an owner never passed to noteOwnerPressure has no
         * cost, so it is dropped at once. A divisor above its sustain floor steps down by 1 after
         * 96 ticks without a renewed request.
         */
        private static int sustainedDivForOwner(int ownerHash) {
                if (isTargetingSuppressedWindow()) return 1;
                if (recoveryModeActive()) return 1;
                int slot = intensitySlotForOwner(ownerHash);
                if (slot < 0) return 1;
                long tick = TICK_ID.get();
                long seenAgo = tick - intensityLastSeenTick[slot];
                long improveAgo = tick - intensityLastImproveTick[slot];
                long cost = intensityObservedCostNs[slot];
                // Stale or cheap owners are dropped from the table.
                if (seenAgo > OWNER_RETENTION_TICKS || cost < MIN_EFFECTIVE_OWNER_COST_NS) {
                        intensityOwnerHashes[slot] = 0;
                        intensityCurrentDiv[slot] = 0;
                        intensitySustainDiv[slot] = 0;
                        intensityLastSeenTick[slot] = 0L;
                        intensityLastImproveTick[slot] = 0L;
                        intensityObservedCostNs[slot] = 0L;
                        return 1;
                }

                if (improveAgo > STABILITY_WINDOW_TICKS && intensityCurrentDiv[slot] > intensitySustainDiv[slot]) {
                        intensityCurrentDiv[slot]--;
                        intensityLastImproveTick[slot] = tick;
                }

                if (intensityCurrentDiv[slot] < intensitySustainDiv[slot]) {
                        intensityCurrentDiv[slot] = intensitySustainDiv[slot];
                }

                return Math.max(1, intensityCurrentDiv[slot]);
        }

        /**
         * Housekeeping at the end of each controller pass; the 64-tick block runs on multiples of
         * 320.
         */
        private static void autonomousCompactionRare() {
                decayFairnessStateRare();
                long tick = TICK_ID.get();
                if ((tick & 63L) == 0L) {
                        compactOwnerTable(queuedTaskOwnerHashes, queuedTaskOwnerAccumNs, queuedTaskOwnerHits);
                        compactOwnerTable(blockEntityOwnerHashes, blockEntityOwnerAccumNs, blockEntityOwnerHits);
                        compactOwnerTable(forgeTickOwnerHashes, forgeTickOwnerAccumNs, forgeTickOwnerHits);
                        compactIntensityTable();
                        compactDedupRare();
                }
                compactEffectTableRare();
                decayReboundScoresRare();
                decayCrossShiftScoresRare();
        }

        /**
         * Records the locked owner for its category in the dedup table, at most once per 20 ticks.
         */
        private static void noteDominantCauseSample(int causeCategory, int ownerHash) {
                if (isTargetingSuppressedWindow()) return;
                if (runtimeSessionId == 0L) return;
                dedupPerSession(causeCategory, ownerHash, 20L);
        }

    /**
     * Records that fewer than five capabilities are on, keyed by the count.
     */
    private static void notePartialRuntimeSample() {
        if (isSuppressedRuntimeWindow()) return;
        if (runtimeSessionId == 0L) return;

        int partial = activeCapabilityCount();

        if (partial >= 5) return;

        dedupPerSession(9, activeCapabilityCount(), 40L);
    }

    private static void noteUnknownContextSample() {
        if (runtimeSessionId == 0L) return;
        if (runtimeContextInitialized && runtimeContextKind != CONTEXT_KIND_UNKNOWN) return;

        dedupPerSession(61, 1, 80L);
    }

    private static void noteContextResetSample(int mask) {
        if (runtimeSessionId == 0L) return;
        if (mask == 0) return;

        dedupPerSession(60, mask, 80L);
    }

    /**
     * Counts an open stamp found by sanitizeStuckPhaseActives toward the self-audit and records it
     * under kind 40 plus the hook number; nothing is counted during the suppressed window.
     */
    private static void noteDuplicateHookSample(int oneBasedHook) {
        if (runtimeSessionId == 0L) return;
        if (isSuppressedRuntimeWindow()) return;

        auditDuplicateHooks++;

        dedupPerSession(40 + oneBasedHook, oneBasedHook, 60L);
    }

    /**
     * Counts a pass with a silent enabled phase toward the self-audit and records the mask under
     * kind 10.
     */
    private static void noteIncoherentCapabilitySample(int mask) {
        if (runtimeSessionId == 0L) return;
        if (isSuppressedRuntimeWindow()) return;
        if (mask == 0) return;

        auditIncoherentWindows++;

        dedupPerSession(10, mask, 40L);
    }

    /**
     * Records a global effect score of -4 or lower, keyed by that score.
     */
    private static void noteGlobalPlaceboSample() {
        if (runtimeSessionId == 0L) return;

        if (globalEffectScore <= -4) {
            dedupPerSession(70, globalEffectScore, 80L);
        }
    }

    /**
     * Records an owner whose containment score is -3 or lower under kind 20 plus the category;
     * reading the score may claim an effect slot for that owner.
     */
    private static void noteIneffectiveContainmentSample(int category, int ownerHash) {
        if (isTargetingSuppressedWindow()) return;
        if (runtimeSessionId == 0L) return;
        if (ownerHash == 0) return;

        int score = containmentEffectScore(category, ownerHash);
        if (score <= -3) {
            dedupPerSession(20 + category, ownerHash, 60L);
        }
    }

    private static void noteContainmentNotNeededSample(int category, int ownerHash) {
        if (runtimeSessionId == 0L) return;
        if (ownerHash == 0) return;

        dedupPerSession(80 + category, ownerHash, 80L);
    }

    private static void noteReboundDebtSample(int category, int ownerHash) {
        if (runtimeSessionId == 0L) return;
        if (ownerHash == 0) return;

        if (getReboundScore(category) <= -3) {
            dedupPerSession(100 + category, ownerHash, 80L);
        }
    }

    private static void noteCrossShiftSample(int category, int ownerHash) {
        if (runtimeSessionId == 0L) return;
        if (ownerHash == 0) return;

        if (getCrossShiftScore(category) <= -3) {
            dedupPerSession(110 + category, ownerHash, 80L);
        }
    }

    /**
     * Records a candidate level that has stayed pending for 6 or more controller passes.
     */
    private static void noteControllerOscillationSample() {
        if (runtimeSessionId == 0L) return;

        if (pendingState != state && pendingStateTicks >= 6) {
            dedupPerSession(90, pendingState, 80L);
        }
    }

    /**
     * Gives budget back when global control or the self-audit look unhealthy and takes a little
     * more once control has clearly helped. Bad and critical both apply, so an audit score of -9
     * adds 1400.
     */
    private static int applyGlobalEffectPenalty(int raw) {
        int out = raw;

        if (globalEffectScore <= -5) {
            out = Math.min(10_000, out + 900);
        } else if (globalEffectScore <= -3) {
            out = Math.min(10_000, out + 500);
        } else if (globalEffectScore >= 4 && state != 0) {
            out = Math.max(1_200, out - 120);
        }

        if (selfAuditBad()) {
            out = Math.min(10_000, out + 500);
        }

        if (selfAuditCritical()) {
            out = Math.min(10_000, out + 900);
        }

        return out;
    }

    /**
     * 400_000 ns at a 0.25 share gives 100_000 ns, below the 180_000 that containment needs; at a
     * 0.6 share the factor is capped at 0.5 and gives 200_000.
     */
    private static long estimatedRecoverableTickNs(long ownerCostNs, double phaseFrac) {
        if (ownerCostNs <= 0L || phaseFrac <= 0.0) return 0L;

        // Only part of the owner's cost is counted as recoverable tick time.
        double est = ownerCostNs * Math.min(0.50, phaseFrac);

        if (est <= 0.0) return 0L;

        return (long) est;
    }

    /**
     * Moves a score by 1 toward 8 when only dominant holds, toward -8 when only weak holds, and
     * otherwise one step toward 0, also when both or neither hold.
     */
    private static int stepNeedScore(int current, boolean dominant, boolean weak) {
        if (dominant && !weak) return Math.min(8, current + 1);
        if (weak && !dominant) return Math.max(-8, current - 1);

        if (current > 0) return current - 1;
        if (current < 0) return current + 1;

        return 0;
    }

    /**
     * Passes a level must last before a lower level may follow, counted by stateHold in
     * updateGlobalStateStable.
     */
    private static int minHoldTicksForState(int s) {
        if (s == 4) return 64;
        if (s == 3) return 64;
        if (s == 2) return 48;
        if (s == 1) return 32;
        return 32;
    }

    /**
     * Picks a load level from 0 to 4 with hysteresis. Levels at or below the current one use the
     * lower exit thresholds, and higher levels need the enter thresholds. Example: an EMA of
     * 50_000_000 with unknownFrac 0.20 becomes 50_900_000. That keeps state 0 (ENTER_SOFT_NS is
     * 51_000_000), but a current state of 1 holds (EXIT_SOFT_NS is 49_200_000). The result may jump
     * several levels at once.
     */
    private static int desiredStateFromTickLoad(long ema, double unknownFrac) {
        long effectiveEma = ema;

        // A large unknown share makes the load read heavier, so less explained time leans toward a
        // higher level.
        if (unknownFrac >= 0.25) {
            effectiveEma += 1_500_000L;
        } else if (unknownFrac >= 0.18) {
            effectiveEma += 900_000L;
        }

        final int cur = state;

        // From the top level each lower level is reached through its exit value; from level 3,
        // rising to 4 needs the enter value.
        if (cur >= STATE_MELTDOWN) {
            if (effectiveEma >= EXIT_MELTDOWN_NS) return STATE_MELTDOWN;
            if (effectiveEma >= EXIT_EXTREME_NS) return STATE_EXTREME;
            if (effectiveEma >= EXIT_HARD_NS) return STATE_HARD;
            if (effectiveEma >= EXIT_SOFT_NS) return STATE_SOFT;
            return STATE_NORMAL;
        }

        if (cur >= STATE_EXTREME) {
            if (effectiveEma >= ENTER_MELTDOWN_NS) return STATE_MELTDOWN;
            if (effectiveEma >= EXIT_EXTREME_NS) return STATE_EXTREME;
            if (effectiveEma >= EXIT_HARD_NS) return STATE_HARD;
            if (effectiveEma >= EXIT_SOFT_NS) return STATE_SOFT;
            return STATE_NORMAL;
        }

        if (cur >= STATE_HARD) {
            if (effectiveEma >= ENTER_MELTDOWN_NS) return STATE_MELTDOWN;
            if (effectiveEma >= ENTER_EXTREME_NS) return STATE_EXTREME;
            if (effectiveEma >= EXIT_HARD_NS) return STATE_HARD;
            if (effectiveEma >= EXIT_SOFT_NS) return STATE_SOFT;
            return STATE_NORMAL;
        }

        if (cur >= STATE_SOFT) {
            if (effectiveEma >= ENTER_MELTDOWN_NS) return STATE_MELTDOWN;
            if (effectiveEma >= ENTER_EXTREME_NS) return STATE_EXTREME;
            if (effectiveEma >= ENTER_HARD_NS) return STATE_HARD;
            if (effectiveEma >= EXIT_SOFT_NS) return STATE_SOFT;
            return STATE_NORMAL;
        }

        if (effectiveEma >= ENTER_MELTDOWN_NS) return STATE_MELTDOWN;
        if (effectiveEma >= ENTER_EXTREME_NS) return STATE_EXTREME;
        if (effectiveEma >= ENTER_HARD_NS) return STATE_HARD;
        if (effectiveEma >= ENTER_SOFT_NS) return STATE_SOFT;

        return STATE_NORMAL;
    }

    /**
     * Applies desiredStateFromTickLoad with two guards counted in controller passes: a candidate
     * must be requested max(3, minHold / 4) passes in a row, and a lower level also needs minHold
     * passes in the current one. From 0 a candidate of 1 needs 8 passes, 320 ticks; going back
     * needs 32 passes in state 1 and 8 in a row requesting 0.
     */
    private static void updateGlobalStateStable() {
        long ema = emaTickNs;
        double unknownFrac = unknownPressureFraction();

        int desired = desiredStateFromTickLoad(ema, unknownFrac);

        int cur = state;

        if (desired == cur) {
            pendingState = cur;
            pendingStateTicks = 0;
            // The counters saturate at 1_000_000 so they cannot overflow during a long calm run.
            stateHold = Math.min(1_000_000, stateHold + 1);

            if (cur == 0) {
                relaxHold = Math.min(1_000_000, relaxHold + 1);
            } else {
                relaxHold = 0;
            }

            return;
        }

        if (pendingState != desired) {
            pendingState = desired;
            pendingStateTicks = 1;
        } else {
            pendingStateTicks = Math.min(1_000_000, pendingStateTicks + 1);
        }

        int minHold = minHoldTicksForState(cur);
        boolean currentHeldEnough = stateHold >= minHold;
        boolean candidateStableEnough = pendingStateTicks >= Math.max(3, minHold / 4);

        if (desired > cur) {
            if (candidateStableEnough) {
                state = desired;
                stateHold = 0;
                relaxHold = 0;

                pendingState = desired;
                pendingStateTicks = 0;
            } else {
                stateHold = Math.min(1_000_000, stateHold + 1);
            }

            return;
        }

        if (!currentHeldEnough) {
            stateHold = Math.min(1_000_000, stateHold + 1);
            return;
        }

        if (candidateStableEnough) {
            state = desired;
            stateHold = 0;
            relaxHold = (desired == 0) ? Math.min(1_000_000, relaxHold + 1) : 0;

            pendingState = desired;
            pendingStateTicks = 0;
        } else {
            stateHold = Math.min(1_000_000, stateHold + 1);
        }
    }

    /**
     * Moves a quarter of the way to the target, at least 1 bps, clamped to 1200..10000. The
     * arithmetic shift rounds downward steps away from zero: from 5000 toward 4997 the step is -1.
     * From 10000 toward 7400 it gives 9350.
     */
    private static int smoothTargetBpsValue(int targetBps) {
        int prev = smoothedTargetBps;

        int delta = targetBps - prev;
        int next = prev + (delta >> TARGET_BPS_SMOOTH_SHIFT);

        if (targetBps > prev && next == prev) {
            next = prev + 1;
        } else if (targetBps < prev && next == prev) {
            next = prev - 1;
        }

        if (next < 1_200) next = 1_200;
        if (next > 10_000) next = 10_000;

        smoothedTargetBps = next;
        return next;
    }

    /**
     * These three checks equal the capability flags; they decide whether a category can be
     * measured at all.
     */
    private static boolean usableBlockEntities() {
        return capabilityBlockEntities;
    }

    private static boolean usableForgeTickHandlers() {
        return capabilityForgeTickHandlers;
    }

    private static boolean usableQueuedTasks() {
        return capabilityQueuedTasks;
    }

    /**
     * Final gate before a block entity divisor of 2 is requested. Besides the global gates, the
     * locked owner needs 350_000 ns, 4 dominance samples, an 18 percent share and 180_000 ns
     * recoverable, without failed, rebounding or shifting relief. Another dominant category blocks
     * it when leading by more than 6: 20 against 10 blocks, since 10 + 6 < 20.
     */
    private static boolean shouldContainBlockEntitiesNow() {
        if (!runtimeSettled) return false;
        if (!shouldAllowTargetedContainment()) return false;
        if (globalEffectScore <= -3) return false;
        if (selfAuditCritical()) return false;
        if (recoveryModeActive()) return false;
        if (throttledBlockEntityOwnerHash == 0) return false;

        if (throttledBlockEntityOwnerCostNs < 350_000L) return false;
        if (blockEntityDominanceSamples < 4) return false;

        double bePhaseFrac = phaseFraction(emaBlockEntitiesNs, emaTickNs);
        if (bePhaseFrac < 0.180) return false;

        long recoverableNs = estimatedRecoverableTickNs(throttledBlockEntityOwnerCostNs, bePhaseFrac);
        if (recoverableNs < 180_000L) return false;

        int ownerScore = containmentEffectScore(1, throttledBlockEntityOwnerHash);
        if (ownerScore <= -2) return false;
        if (getReboundScore(1) <= -3) return false;
        if (getCrossShiftScore(1) <= -3) return false;

        if (globalDegradeActive()) return false;

        if (dominantRealCategory != 0
                && dominantRealCategory != 1
                && (realPriorityBlockEntities + PRIORITY_REPLACE_MARGIN < scoreForRealCategory(dominantRealCategory))) {
            return false;
        }

        return blockEntityNeedScore >= 2;
    }

    /**
     * Same gates as shouldContainBlockEntitiesNow, for the listener owner and the listener share
     * of the tick.
     */
    private static boolean shouldContainForgeTickNow() {
        if (!runtimeSettled) return false;
        if (!shouldAllowTargetedContainment()) return false;
        if (globalEffectScore <= -3) return false;
        if (selfAuditCritical()) return false;
        if (recoveryModeActive()) return false;

        if (throttledForgeTickOwnerHash == 0) return false;
        if (throttledForgeTickOwnerCostNs < 350_000L) return false;
        if (forgeTickDominanceSamples < 4) return false;

        double forgePhaseFrac = forgeTickHandlersFraction();
        if (forgePhaseFrac < 0.180) return false;

        long recoverableNs = estimatedRecoverableTickNs(throttledForgeTickOwnerCostNs, forgePhaseFrac);
        if (recoverableNs < 180_000L) return false;

        int ownerScore = containmentEffectScore(2, throttledForgeTickOwnerHash);
        if (ownerScore <= -2) return false;
        if (getReboundScore(2) <= -3) return false;
        if (getCrossShiftScore(2) <= -3) return false;

        if (globalDegradeActive()) return false;

        if (dominantRealCategory != 0
                && dominantRealCategory != 2
                && (realPriorityForgeTick + PRIORITY_REPLACE_MARGIN < scoreForRealCategory(dominantRealCategory))) {
            return false;
        }

        return forgeTickNeedScore >= 2;
    }

    /**
     * Same gates again, for the queued-task owner and the mod-task share.
     */
    private static boolean shouldContainQueuedTasksNow() {
        if (!runtimeSettled) return false;
        if (!shouldAllowTargetedContainment()) return false;
        if (globalEffectScore <= -3) return false;
        if (selfAuditCritical()) return false;
        if (recoveryModeActive()) return false;

        if (throttledQueuedTaskOwnerHash == 0) return false;
        if (throttledQueuedTaskOwnerCostNs < 350_000L) return false;
        if (modTaskDominanceSamples < 4) return false;

        double queuedPhaseFrac = modQueuedTaskFraction();
        if (queuedPhaseFrac < 0.180) return false;

        long recoverableNs = estimatedRecoverableTickNs(throttledQueuedTaskOwnerCostNs, queuedPhaseFrac);
        if (recoverableNs < 180_000L) return false;

        int ownerScore = containmentEffectScore(3, throttledQueuedTaskOwnerHash);
        if (ownerScore <= -2) return false;
        if (getReboundScore(3) <= -3) return false;
        if (getCrossShiftScore(3) <= -3) return false;

        if (globalDegradeActive()) return false;

        if (dominantRealCategory != 0
                && dominantRealCategory != 3
                && (realPriorityQueuedTasks + PRIORITY_REPLACE_MARGIN < scoreForRealCategory(dominantRealCategory))) {
            return false;
        }

        return queuedTaskNeedScore >= 2;
    }

    /**
     * Steps each need score once per pass. Unsettled or targeting windows zero them; recovery,
     * critical audit and degrade cap them at 0 and stop; a bad audit or a pending level change
     * each take 1 off positive scores. The weak thresholds (0.126, 135_000 ns) sit below the
     * dominant ones (0.180, 180_000 ns), so in between a score drifts to 0.
     */
    private static void updateContainmentNeedScores() {
        if (!runtimeSettled || isTargetingSuppressedWindow()) {
            blockEntityNeedScore = 0;
            forgeTickNeedScore = 0;
            queuedTaskNeedScore = 0;
            return;
        }

        if (recoveryModeActive()) {
            blockEntityNeedScore = Math.min(0, blockEntityNeedScore);
            forgeTickNeedScore = Math.min(0, forgeTickNeedScore);
            queuedTaskNeedScore = Math.min(0, queuedTaskNeedScore);
            return;
        }

        if (selfAuditCritical()) {
            blockEntityNeedScore = Math.min(0, blockEntityNeedScore);
            forgeTickNeedScore = Math.min(0, forgeTickNeedScore);
            queuedTaskNeedScore = Math.min(0, queuedTaskNeedScore);
            return;
        }

        if (selfAuditBad()) {
            if (blockEntityNeedScore > 0) blockEntityNeedScore--;
            if (forgeTickNeedScore > 0) forgeTickNeedScore--;
            if (queuedTaskNeedScore > 0) queuedTaskNeedScore--;
        }

        if (globalDegradeActive()) {
            blockEntityNeedScore = Math.min(0, blockEntityNeedScore);
            forgeTickNeedScore = Math.min(0, forgeTickNeedScore);
            queuedTaskNeedScore = Math.min(0, queuedTaskNeedScore);
            return;
        }

        if (pendingState != state && pendingStateTicks > 0) {
            blockEntityNeedScore = (blockEntityNeedScore > 0) ? blockEntityNeedScore - 1 : blockEntityNeedScore;
            forgeTickNeedScore = (forgeTickNeedScore > 0) ? forgeTickNeedScore - 1 : forgeTickNeedScore;
            queuedTaskNeedScore = (queuedTaskNeedScore > 0) ? queuedTaskNeedScore - 1 : queuedTaskNeedScore;
        }

        double beFrac = phaseFraction(emaBlockEntitiesNs, emaTickNs);
        double forgeFrac = forgeTickHandlersFraction();
        double queuedFrac = modQueuedTaskFraction();

        long beRec = estimatedRecoverableTickNs(throttledBlockEntityOwnerCostNs, beFrac);
        long forgeRec = estimatedRecoverableTickNs(throttledForgeTickOwnerCostNs, forgeFrac);
        long queuedRec = estimatedRecoverableTickNs(throttledQueuedTaskOwnerCostNs, queuedFrac);

        boolean beDominant = usableBlockEntities()
                && throttledBlockEntityOwnerHash != 0
                && throttledBlockEntityOwnerCostNs >= 350_000L
                && beFrac >= 0.180
                && beRec >= 180_000L
                && blockEntityDominanceSamples >= 4
                && containmentEffectScore(1, throttledBlockEntityOwnerHash) > -2
                && globalEffectScore > -3;

        boolean beWeak = !usableBlockEntities()
                || throttledBlockEntityOwnerHash == 0
                || throttledBlockEntityOwnerCostNs < 350_000L
                || beFrac < 0.126
                || beRec < 135_000L
                || containmentEffectScore(1, throttledBlockEntityOwnerHash) <= -2
                || getReboundScore(1) <= -3
                || getCrossShiftScore(1) <= -3
                || globalEffectScore <= -3;

        boolean forgeDominant = usableForgeTickHandlers()
                && throttledForgeTickOwnerHash != 0
                && throttledForgeTickOwnerCostNs >= 350_000L
                && forgeFrac >= 0.180
                && forgeRec >= 180_000L
                && forgeTickDominanceSamples >= 4
                && containmentEffectScore(2, throttledForgeTickOwnerHash) > -2
                && globalEffectScore > -3;

        boolean forgeWeak = !usableForgeTickHandlers()
                || throttledForgeTickOwnerHash == 0
                || throttledForgeTickOwnerCostNs < 350_000L
                || forgeFrac < 0.126
                || forgeRec < 135_000L
                || containmentEffectScore(2, throttledForgeTickOwnerHash) <= -2
                || getReboundScore(2) <= -3
                || getCrossShiftScore(2) <= -3
                || globalEffectScore <= -3;

        boolean queuedDominant = usableQueuedTasks()
                && throttledQueuedTaskOwnerHash != 0
                && throttledQueuedTaskOwnerCostNs >= 350_000L
                && queuedFrac >= 0.180
                && queuedRec >= 180_000L
                && modTaskDominanceSamples >= 4
                && containmentEffectScore(3, throttledQueuedTaskOwnerHash) > -2
                && globalEffectScore > -3;

        boolean queuedWeak = !usableQueuedTasks()
                || throttledQueuedTaskOwnerHash == 0
                || throttledQueuedTaskOwnerCostNs < 350_000L
                || queuedFrac < 0.126
                || queuedRec < 135_000L
                || containmentEffectScore(3, throttledQueuedTaskOwnerHash) <= -2
                || getReboundScore(3) <= -3
                || getCrossShiftScore(3) <= -3
                || globalEffectScore <= -3;

        blockEntityNeedScore = stepNeedScore(blockEntityNeedScore, beDominant, beWeak);
        forgeTickNeedScore = stepNeedScore(forgeTickNeedScore, forgeDominant, forgeWeak);
        queuedTaskNeedScore = stepNeedScore(queuedTaskNeedScore, queuedDominant, queuedWeak);

        // The dominant real category pushes the other categories' need down.
        if (dominantRealCategory == 1) {
            forgeTickNeedScore = Math.max(-8, forgeTickNeedScore - 1);
            queuedTaskNeedScore = Math.max(-8, queuedTaskNeedScore - 1);
        } else if (dominantRealCategory == 2) {
            blockEntityNeedScore = Math.max(-8, blockEntityNeedScore - 1);
            queuedTaskNeedScore = Math.max(-8, queuedTaskNeedScore - 1);
        } else if (dominantRealCategory == 3) {
            blockEntityNeedScore = Math.max(-8, blockEntityNeedScore - 1);
            forgeTickNeedScore = Math.max(-8, forgeTickNeedScore - 1);
        }
    }

    /**
     * Unlocks an owner whose cost fell below 250_000 ns, or whose containment score is -4 or lower
     * after more than 80 ticks locked, and resets that category's divisor.
     */
    private static void pruneStaleLockedOwners() {
        long tick = TICK_ID.get();
        if (throttledBlockEntityOwnerHash != 0) {
            int score = containmentEffectScore(1, throttledBlockEntityOwnerHash);
            if (throttledBlockEntityOwnerCostNs < MIN_EFFECTIVE_OWNER_COST_NS || (score <= -4 && (tick - lockedBlockEntityOwnerSinceTick) > OWNER_LOCK_MIN_TICKS)) {
                throttledBlockEntityOwnerHash = 0;
                throttledBlockEntityOwnerCostNs = 0L;
                lockedBlockEntityOwnerSinceTick = 0L;
                blockEntityShardDivisor = 1;
            }
        }
        if (throttledForgeTickOwnerHash != 0) {
            int score = containmentEffectScore(2, throttledForgeTickOwnerHash);
            if (throttledForgeTickOwnerCostNs < MIN_EFFECTIVE_OWNER_COST_NS || (score <= -4 && (tick - lockedForgeTickOwnerSinceTick) > OWNER_LOCK_MIN_TICKS)) {
                throttledForgeTickOwnerHash = 0;
                throttledForgeTickOwnerCostNs = 0L;
                lockedForgeTickOwnerSinceTick = 0L;
                forgeTickShardDivisor = 1;
            }
        }
        if (throttledQueuedTaskOwnerHash != 0) {
            int score = containmentEffectScore(3, throttledQueuedTaskOwnerHash);
            if (throttledQueuedTaskOwnerCostNs < MIN_EFFECTIVE_OWNER_COST_NS || (score <= -4 && (tick - lockedQueuedTaskOwnerSinceTick) > OWNER_LOCK_MIN_TICKS)) {
                throttledQueuedTaskOwnerHash = 0;
                throttledQueuedTaskOwnerCostNs = 0L;
                lockedQueuedTaskOwnerSinceTick = 0L;
                queuedTaskShardDivisor = 1;
            }
        }
    }

    /**
     * Scales both totals to 7/8 and frees a slot once hits reach 0 or time falls below 32_000 ns:
     * a single hit becomes 0 and frees the slot, 8 hits become 7.
     */
    private static void compactOwnerTable(int[] hashes, long[] accum, int[] hits) {
        for (int i = 0; i < hashes.length; i++) {
            if (hashes[i] != 0) {
                // decay so old owners fade
                accum[i] = (accum[i] * 7L) >>> 3;
                hits[i] = (hits[i] * 7) >>> 3;
                if (hits[i] <= 0 || accum[i] < 32_000L) {
                    hashes[i] = 0;
                    accum[i] = 0L;
                    hits[i] = 0;
                }
            }
        }
    }

    /**
     * Drops owners unseen for 256 ticks, scales the others' cost to 7/8, and drops those both
     * under 62_500 ns and unseen for 96 ticks. Three scalings take 350_000 ns below the 250_000
     * that sustainedDivForOwner needs.
     */
    private static void compactIntensityTable() {
        long tick = TICK_ID.get();
        for (int i = 0; i < INTENSITY_SLOTS; i++) {
            if (intensityOwnerHashes[i] == 0) {
                continue;
            }
            long seenAgo = tick - intensityLastSeenTick[i];
            if (seenAgo > OWNER_RETENTION_TICKS) {
                intensityOwnerHashes[i] = 0;
                intensityCurrentDiv[i] = 0;
                intensitySustainDiv[i] = 0;
                intensityLastSeenTick[i] = 0L;
                intensityLastImproveTick[i] = 0L;
                intensityObservedCostNs[i] = 0L;
                continue;
            }
            intensityObservedCostNs[i] = (intensityObservedCostNs[i] * 7L) >>> 3;
            if (intensityObservedCostNs[i] < 62_500L && seenAgo > STABILITY_WINDOW_TICKS) {
                intensityOwnerHashes[i] = 0;
                intensityCurrentDiv[i] = 0;
                intensitySustainDiv[i] = 0;
                intensityLastSeenTick[i] = 0L;
                intensityLastImproveTick[i] = 0L;
                intensityObservedCostNs[i] = 0L;
            }
        }
    }

    /**
     * Finds or claims the entry for a category and owner; callers that only read a score, such as
     * containmentEffectScore, claim one too. A fresh entry has tick 0, so it is the first replaced
     * when the table is full.
     */
    private static int effectSlotFor(int categoryId, int ownerHash) {
        if (categoryId <= 0 || ownerHash == 0) {
            return -1;
        }
        int empty = -1;
        int oldest = 0;
        long oldestTick = effectLastObservedTick[0];
        for (int i = 0; i < EFFECT_SLOTS; i++) {
            if (effectCategoryIds[i] == categoryId && effectOwnerHashes[i] == ownerHash) {
                return i;
            }
            if (effectOwnerHashes[i] == 0 && empty < 0) {
                empty = i;
            }
            if (effectLastObservedTick[i] < oldestTick) {
                oldestTick = effectLastObservedTick[i];
                oldest = i;
            }
        }
        int slot = empty >= 0 ? empty : oldest;
        if (effectCategoryIds[slot] != categoryId || effectOwnerHashes[slot] != ownerHash) {
            effectCategoryIds[slot] = categoryId;
            effectOwnerHashes[slot] = ownerHash;
            effectScore[slot] = 0;
            effectLastObservedTick[slot] = 0L;
            effectBaselineTickNs[slot] = 0L;
            effectBaselineOwnerCostNs[slot] = 0L;
        }
        return slot;
    }

    /**
     * Sets the comparison point once per entry: the current tick average and the owner cost.
     */
    private static void noteContainmentBaseline(int categoryId, int ownerHash, long ownerCostNs) {
        if (isTargetingSuppressedWindow()) {
            return;
        }
        if (!runtimeSettled) {
            return;
        }
        if (ownerHash == 0 || ownerCostNs <= 0L) {
            return;
        }
        if (globalDegradeActive()) {
            return;
        }
        if (recoveryModeActive()) {
            return;
        }
        int slot = effectSlotFor(categoryId, ownerHash);
        if (slot < 0) {
            return;
        }
        long tick = TICK_ID.get();
        if (effectBaselineTickNs[slot] == 0L) {
            effectBaselineTickNs[slot] = emaTickNs;
            effectBaselineOwnerCostNs[slot] = ownerCostNs;
            effectLastObservedTick[slot] = tick;
        }
    }

    /**
     * Scores containment for an owner. A tick average 250_000 ns lower or an owner cost 100_000 ns
     * lower than baseline adds 1 and rebases; a tick 400_000 ns higher with the owner no cheaper,
     * or an unknown share 0.08 above the global baseline, subtracts 2 and rebases; otherwise the
     * score loses 1 at most every 40 ticks. Right after noteContainmentBaseline only the
     * unknown-share test can change anything.
     */
    private static void noteContainmentOutcome(int categoryId, int ownerHash, long ownerCostNs) {
        if (isTargetingSuppressedWindow()) {
            return;
        }
        if (!runtimeSettled) {
            return;
        }
        if (ownerHash == 0 || ownerCostNs <= 0L) {
            return;
        }
        if (globalDegradeActive()) {
            return;
        }
        if (recoveryModeActive()) {
            return;
        }
        int slot = effectSlotFor(categoryId, ownerHash);
        if (slot < 0) {
            return;
        }
        long tick = TICK_ID.get();
        long baselineTick = effectBaselineTickNs[slot];
        long baselineOwner = effectBaselineOwnerCostNs[slot];
        if (baselineTick <= 0L || baselineOwner <= 0L) {
            effectBaselineTickNs[slot] = emaTickNs;
            effectBaselineOwnerCostNs[slot] = ownerCostNs;
            effectLastObservedTick[slot] = tick;
            return;
        }
        long currentTick = emaTickNs;
        boolean tickImproved = currentTick + 250_000L < baselineTick;
        boolean ownerImproved = ownerCostNs + 100_000L < baselineOwner;
        boolean unknownWorsened = unknownPressureFraction() > globalBaselineUnknownFrac + 0.08D;
        boolean failedHard = (currentTick > baselineTick + 400_000L && ownerCostNs >= baselineOwner) || unknownWorsened;

        if (tickImproved || ownerImproved) {
            effectScore[slot] = Math.min(EFFECT_SUCCESS_SCORE_MAX, effectScore[slot] + 1);
            effectBaselineTickNs[slot] = currentTick;
            effectBaselineOwnerCostNs[slot] = ownerCostNs;
            effectLastObservedTick[slot] = tick;
        } else if (failedHard) {
            effectScore[slot] = Math.max(EFFECT_FAILURE_SCORE_MIN, effectScore[slot] - 2);
            effectBaselineTickNs[slot] = currentTick;
            effectBaselineOwnerCostNs[slot] = ownerCostNs;
            effectLastObservedTick[slot] = tick;
        } else if (tick - effectLastObservedTick[slot] >= EFFECT_CHECK_INTERVAL) {
            effectScore[slot] = Math.max(EFFECT_FAILURE_SCORE_MIN, effectScore[slot] - 1);
            effectLastObservedTick[slot] = tick;
        }
    }

    /**
     * Score of the owner's entry, 0 for a fresh one, and 0 without claiming a slot when the
     * category or owner is 0.
     */
    private static int containmentEffectScore(int categoryId, int ownerHash) {
        int slot = effectSlotFor(categoryId, ownerHash);
        if (slot < 0) {
            return 0;
        }
        return effectScore[slot];
    }


    private static int reboundSlotForCategory(int categoryId) {
        if (categoryId == 1) {
            return 0;
        }
        if (categoryId == 2) {
            return 1;
        }
        if (categoryId == 3) {
            return 2;
        }
        return -1;
    }

    private static int getReboundScore(int categoryId) {
        if (categoryId == 1) {
            return blockEntityReboundScore;
        }
        if (categoryId == 2) {
            return forgeTickReboundScore;
        }
        if (categoryId == 3) {
            return queuedTaskReboundScore;
        }
        return 0;
    }

    /**
     * Clamps to -8..8 and ignores ids other than 1 to 3; setCrossShiftScore below does the same.
     */
    private static void setReboundScore(int categoryId, int score) {
        int clamped = Math.max(REBOUND_SCORE_MIN, Math.min(REBOUND_SCORE_MAX, score));
        if (categoryId == 1) {
            blockEntityReboundScore = clamped;
        } else if (categoryId == 2) {
            forgeTickReboundScore = clamped;
        } else if (categoryId == 3) {
            queuedTaskReboundScore = clamped;
        }
    }

    private static int getCrossShiftScore(int categoryId) {
        if (categoryId == 1) {
            return blockEntityCrossShiftScore;
        }
        if (categoryId == 2) {
            return forgeTickCrossShiftScore;
        }
        if (categoryId == 3) {
            return queuedTaskCrossShiftScore;
        }
        return 0;
    }

    private static void setCrossShiftScore(int categoryId, int score) {
        int clamped = Math.max(CROSS_SHIFT_SCORE_MIN, Math.min(CROSS_SHIFT_SCORE_MAX, score));
        if (categoryId == 1) {
            blockEntityCrossShiftScore = clamped;
        } else if (categoryId == 2) {
            forgeTickCrossShiftScore = clamped;
        } else if (categoryId == 3) {
            queuedTaskCrossShiftScore = clamped;
        }
    }

    private static int clampPriorityScore(int value) {
        return Math.max(PRIORITY_SCORE_MIN, Math.min(PRIORITY_SCORE_MAX, value));
    }

    /**
     * Combines share, cost, need, effect and dominance into a priority in -64..64, with rebound
     * and cross-shift debt and unsettled or suppressed windows taking points off. Unusable
     * categories get -64, no owner -60, owners under 175_000 ns -56. Share 0.30 (10), 900_000 ns
     * (5), need 3 (9), effect 1 (2), 4 samples (4) and cross-shift -1 (-3) give 27.
     */
    private static int categoryPriorityScore(int categoryId,
                                             double frac,
                                             long ownerCostNs,
                                             int needScore,
                                             int effectScore,
                                             int reboundScore,
                                             int crossShiftScore,
                                             boolean usable,
                                             int dominanceSamples,
                                             int ownerHash) {
        if (!usable) {
            return PRIORITY_SCORE_MIN;
        }
        if (ownerHash == 0) {
            return -60;
        }
        if (ownerCostNs < 175_000L) {
            return -56;
        }

        int score = 0;
        score += Math.min(16, (int) Math.round(frac * 32.0D));
        score += Math.min(12, (int) Math.min(12L, ownerCostNs / 180_000L));
        score += needScore * 3;
        score += effectScore * 2;
        score += Math.min(8, dominanceSamples);
        score -= Math.max(0, -reboundScore) * 3;
        score -= Math.max(0, -crossShiftScore) * 3;

        if (globalEffectScore <= -3) {
            score -= 6;
        }
        if (!runtimeSettled) {
            score -= 8;
        }
        if (isTargetingSuppressedWindow()) {
            score -= 12;
        }
        return clampPriorityScore(score);
    }

    /**
     * Recomputes all three priorities each pass; recovery caps them at 0, so none can reach the 6
     * that bestRealCategoryCandidate needs.
     */
    private static void updateRealCategoryPriorities() {
        double beFrac = usableBlockEntities() ? phaseFraction(emaBlockEntitiesNs, emaTickNs) : 0.0D;
        double forgeFrac = usableForgeTickHandlers() ? forgeTickHandlersFraction() : 0.0D;
        double queuedFrac = usableQueuedTasks() ? modQueuedTaskFraction() : 0.0D;

        realPriorityBlockEntities = categoryPriorityScore(
                1,
                beFrac,
                throttledBlockEntityOwnerCostNs,
                blockEntityNeedScore,
                throttledBlockEntityOwnerHash == 0 ? 0 : containmentEffectScore(1, throttledBlockEntityOwnerHash),
                getReboundScore(1),
                getCrossShiftScore(1),
                usableBlockEntities(),
                blockEntityDominanceSamples,
                throttledBlockEntityOwnerHash
        );
        realPriorityForgeTick = categoryPriorityScore(
                2,
                forgeFrac,
                throttledForgeTickOwnerCostNs,
                forgeTickNeedScore,
                throttledForgeTickOwnerHash == 0 ? 0 : containmentEffectScore(2, throttledForgeTickOwnerHash),
                getReboundScore(2),
                getCrossShiftScore(2),
                usableForgeTickHandlers(),
                forgeTickDominanceSamples,
                throttledForgeTickOwnerHash
        );
        realPriorityQueuedTasks = categoryPriorityScore(
                3,
                queuedFrac,
                throttledQueuedTaskOwnerCostNs,
                queuedTaskNeedScore,
                throttledQueuedTaskOwnerHash == 0 ? 0 : containmentEffectScore(3, throttledQueuedTaskOwnerHash),
                getReboundScore(3),
                getCrossShiftScore(3),
                usableQueuedTasks(),
                modTaskDominanceSamples,
                throttledQueuedTaskOwnerHash
        );

        if (recoveryModeActive()) {
            realPriorityBlockEntities = Math.min(realPriorityBlockEntities, 0);
            realPriorityForgeTick = Math.min(realPriorityForgeTick, 0);
            realPriorityQueuedTasks = Math.min(realPriorityQueuedTasks, 0);
        }
    }

    /**
     * Highest priority wins, ties going to the lower category id since only a strictly higher
     * score replaces; a best score under 6 means no candidate.
     */
    private static int bestRealCategoryCandidate() {
        int bestCategory = 0;
        int bestScore = PRIORITY_SCORE_MIN;
        if (realPriorityBlockEntities > bestScore) {
            bestScore = realPriorityBlockEntities;
            bestCategory = 1;
        }
        if (realPriorityForgeTick > bestScore) {
            bestScore = realPriorityForgeTick;
            bestCategory = 2;
        }
        if (realPriorityQueuedTasks > bestScore) {
            bestScore = realPriorityQueuedTasks;
            bestCategory = 3;
        }
        if (bestScore < 6) {
            return 0;
        }
        return bestCategory;
    }

    /**
     * True when no per-category signal can be relied on: unsettled, targeting window, recovery,
     * too few fine capabilities, no positive priority, or no dominant category. It is therefore
     * always true while dominantRealCategory is 0.
     */
    private static boolean noFineCategoryIsTrustworthy() {
        if (!runtimeSettled) {
            return true;
        }
        if (isTargetingSuppressedWindow()) {
            return true;
        }
        if (recoveryModeActive()) {
            return true;
        }
        if (!hasEnoughFineGrainedCapabilities()) {
            return true;
        }
        boolean anyPositive = realPriorityBlockEntities > 0
                || realPriorityForgeTick > 0
                || realPriorityQueuedTasks > 0;
        return !anyPositive || dominantRealCategory == 0;
    }

    /**
     * Strong need: tick average of at least 53 ms, no trustworthy category, and a large unknown
     * share, a poor global effect score or fewer than four capabilities. Weak need: an average of
     * at most 50.5 ms, or a trustworthy dominant category with a non-negative effect score.
     */
    private static void updateGlobalDegradeNeed() {
        if (!runtimeSettled || isSuppressedRuntimeWindow()) {
            degradeNeedScore = 0;
            return;
        }
        long tickNs = emaTickNs;
        double unknownFrac = unknownPressureFraction();
        boolean strongNeed = tickNs >= GLOBAL_DEGRADE_ENTER_NS
                && noFineCategoryIsTrustworthy()
                && (unknownFrac >= 0.16D || globalEffectScore <= -2 || activeCapabilityCount() < 4);
        boolean weakNeed = tickNs <= GLOBAL_DEGRADE_EXIT_NS
                || (!noFineCategoryIsTrustworthy() && dominantRealCategory != 0 && globalEffectScore >= 0);
        degradeNeedScore = stepNeedScore(degradeNeedScore, strongNeed, weakNeed);
    }

    /**
     * From none, degrade starts once need reaches 3, at least three strong passes from 0, and
     * clears the dominant category and positive priorities. It ends only when need is -2 or lower
     * and 96 ticks have passed since it began.
     */
    private static void updateGlobalDegradeMode() {
        long tick = TICK_ID.get();
        if (degradeMode == DEGRADE_MODE_NONE) {
            if (degradeNeedScore >= 3) {
                degradeMode = DEGRADE_MODE_GLOBAL;
                degradeModeSinceTick = tick;
                auditDegradeEntries++;
                dominantRealCategory = 0;
                dominantRealCategorySinceTick = 0L;
                realPriorityBlockEntities = Math.min(realPriorityBlockEntities, 0);
                realPriorityForgeTick = Math.min(realPriorityForgeTick, 0);
                realPriorityQueuedTasks = Math.min(realPriorityQueuedTasks, 0);
            }
            return;
        }
        long held = tick - degradeModeSinceTick;
        boolean heldEnough = held >= GLOBAL_DEGRADE_MIN_HOLD_TICKS;
        if (degradeNeedScore <= -2 && heldEnough) {
            degradeMode = DEGRADE_MODE_NONE;
            degradeModeSinceTick = 0L;
        }
    }

    private static boolean globalDegradeActive() {
        return degradeMode == DEGRADE_MODE_GLOBAL;
    }

    /**
     * Priority of a category id; any other id gives -64, so it never leads a comparison.
     */
    private static int scoreForRealCategory(int cat) {
        if (cat == 1) {
            return realPriorityBlockEntities;
        }
        if (cat == 2) {
            return realPriorityForgeTick;
        }
        if (cat == 3) {
            return realPriorityQueuedTasks;
        }
        return PRIORITY_SCORE_MIN;
    }


    /**
     * An owner counts as present only with hits left and at least 120_000 ns accumulated; a
     * missing owner or hash 0 is absent.
     */
    private static boolean ownerPresentInTable(int ownerHash, int[] hashes, long[] accum, int[] hits) {
        if (ownerHash == 0) {
            return false;
        }
        for (int i = 0; i < hashes.length; i++) {
            if (hashes[i] == ownerHash) {
                return hits[i] > 0 && accum[i] >= DEAD_OWNER_COST_NS;
            }
        }
        return false;
    }

    private static boolean ownerPresentInTaskTable(int ownerHash) {
        return ownerPresentInTable(ownerHash, queuedTaskOwnerHashes, queuedTaskOwnerAccumNs, queuedTaskOwnerHits);
    }

    private static boolean ownerPresentInBlockEntityTable(int ownerHash) {
        return ownerPresentInTable(ownerHash, blockEntityOwnerHashes, blockEntityOwnerAccumNs, blockEntityOwnerHits);
    }

    private static boolean ownerPresentInForgeTable(int ownerHash) {
        return ownerPresentInTable(ownerHash, forgeTickOwnerHashes, forgeTickOwnerAccumNs, forgeTickOwnerHits);
    }

    /**
     * Resets everything held for the block entity category, including its rebound slot's category
     * id, which an owner change alone keeps.
     */
    private static void clearBlockEntityCategoryState() {
        throttledBlockEntityOwnerHash = 0;
        throttledBlockEntityOwnerCostNs = 0L;
        blockEntityShardDivisor = 1;
        blockEntityDominanceSamples = 0;
        blockEntityNeedScore = 0;
        blockEntityReboundScore = 0;
        blockEntityCrossShiftScore = 0;
        lockedBlockEntityOwnerSinceTick = 0L;
        if (dominantRealCategory == 1) {
            dominantRealCategory = 0;
            dominantRealCategorySinceTick = 0L;
        }
        realPriorityBlockEntities = 0;
        int rslot = reboundSlotForCategory(1);
        if (rslot >= 0) {
            reboundCategoryIds[rslot] = 0;
            reboundOwnerHashes[rslot] = 0;
            reboundReliefStartTick[rslot] = 0L;
            reboundBaselineOwnerCostNs[rslot] = 0L;
            reboundLowestSeenOwnerCostNs[rslot] = 0L;
            reboundTrackingActive[rslot] = false;
        }
    }

    /**
     * Same reset for the listener category.
     */
    private static void clearForgeCategoryState() {
        throttledForgeTickOwnerHash = 0;
        throttledForgeTickOwnerCostNs = 0L;
        forgeTickShardDivisor = 1;
        forgeTickDominanceSamples = 0;
        forgeTickNeedScore = 0;
        forgeTickReboundScore = 0;
        forgeTickCrossShiftScore = 0;
        lockedForgeTickOwnerSinceTick = 0L;
        if (dominantRealCategory == 2) {
            dominantRealCategory = 0;
            dominantRealCategorySinceTick = 0L;
        }
        realPriorityForgeTick = 0;
        int rslot = reboundSlotForCategory(2);
        if (rslot >= 0) {
            reboundCategoryIds[rslot] = 0;
            reboundOwnerHashes[rslot] = 0;
            reboundReliefStartTick[rslot] = 0L;
            reboundBaselineOwnerCostNs[rslot] = 0L;
            reboundLowestSeenOwnerCostNs[rslot] = 0L;
            reboundTrackingActive[rslot] = false;
        }
    }

    /**
     * Same reset for the queued-task category.
     */
    private static void clearQueuedCategoryState() {
        throttledQueuedTaskOwnerHash = 0;
        throttledQueuedTaskOwnerCostNs = 0L;
        queuedTaskShardDivisor = 1;
        modTaskDominanceSamples = 0;
        queuedTaskNeedScore = 0;
        queuedTaskReboundScore = 0;
        queuedTaskCrossShiftScore = 0;
        lockedQueuedTaskOwnerSinceTick = 0L;
        if (dominantRealCategory == 3) {
            dominantRealCategory = 0;
            dominantRealCategorySinceTick = 0L;
        }
        realPriorityQueuedTasks = 0;
        int rslot = reboundSlotForCategory(3);
        if (rslot >= 0) {
            reboundCategoryIds[rslot] = 0;
            reboundOwnerHashes[rslot] = 0;
            reboundReliefStartTick[rslot] = 0L;
            reboundBaselineOwnerCostNs[rslot] = 0L;
            reboundLowestSeenOwnerCostNs[rslot] = 0L;
            reboundTrackingActive[rslot] = false;
        }
    }


    /**
     * Drops effect entries whose owner is no longer present in its category's owner table, or that
     * are idle over 160 ticks with a score within ±1.
     */
    private static void strongCompactEffectTable() {
        long tick = TICK_ID.get();
        for (int i = 0; i < EFFECT_SLOTS; i++) {
            int owner = effectOwnerHashes[i];
            int category = effectCategoryIds[i];

            if (owner == 0 || category == 0) {
                continue;
            }

            final boolean alive;
            if (category == 1) {
                alive = ownerPresentInBlockEntityTable(owner);
            } else if (category == 2) {
                alive = ownerPresentInForgeTable(owner);
            } else if (category == 3) {
                alive = ownerPresentInTaskTable(owner);
            } else {
                alive = false;
            }

            boolean deadScore = Math.abs(effectScore[i]) <= DEAD_SCORE_ABS_THRESHOLD;
            boolean stale = (tick - effectLastObservedTick[i]) > ORPHAN_OWNER_TICKS;

            if (!alive || (stale && deadScore)) {
                effectOwnerHashes[i] = 0;
                effectCategoryIds[i] = 0;
                effectScore[i] = 0;
                effectLastObservedTick[i] = 0L;
                effectBaselineTickNs[i] = 0L;
                effectBaselineOwnerCostNs[i] = 0L;
            }
        }
    }

    /**
     * Drops intensity entries whose owner is present in none of the three owner tables, or that
     * are idle over 160 ticks and under 120_000 ns.
     */
    private static void strongCompactIntensityTable() {
        long tick = TICK_ID.get();
        for (int i = 0; i < INTENSITY_SLOTS; i++) {
            int owner = intensityOwnerHashes[i];
            if (owner == 0) {
                continue;
            }

            boolean alive = ownerPresentInTaskTable(owner) || ownerPresentInBlockEntityTable(owner) || ownerPresentInForgeTable(owner);
            boolean stale = (tick - intensityLastSeenTick[i]) > ORPHAN_OWNER_TICKS;
            boolean weak = intensityObservedCostNs[i] < DEAD_OWNER_COST_NS;

            if (!alive || (stale && weak)) {
                intensityOwnerHashes[i] = 0;
                intensityCurrentDiv[i] = 0;
                intensitySustainDiv[i] = 0;
                intensityLastSeenTick[i] = 0L;
                intensityLastImproveTick[i] = 0L;
                intensityObservedCostNs[i] = 0L;
            }
        }
    }

    /**
     * Keeps only fairness entries of currently locked owners allowed within 160 ticks; an entry
     * never allowed has lastAllow 0 and is stale once the tick passes 160.
     */
    private static void strongCompactFairnessTable() {
        long tick = TICK_ID.get();
        for (int i = 0; i < FAIRNESS_SLOTS; i++) {
            int owner = fairnessOwnerHashes[i];
            if (owner == 0) {
                continue;
            }

            boolean alive = owner == throttledBlockEntityOwnerHash
                    || owner == throttledForgeTickOwnerHash
                    || owner == throttledQueuedTaskOwnerHash;

            boolean stale = (tick - fairnessLastAllowTick[i]) > ORPHAN_OWNER_TICKS;

            if (!alive || stale) {
                fairnessOwnerHashes[i] = 0;
                fairnessDeferredStreak[i] = 0;
                fairnessLastAllowTick[i] = 0L;
            }
        }
    }

    /**
     * Drops rebound entries whose owner is neither locked nor present in its table, or whose
     * relief window began over 160 ticks ago.
     */
    private static void strongCompactReboundTable() {
        long tick = TICK_ID.get();
        for (int i = 0; i < reboundOwnerHashes.length; i++) {
            int owner = reboundOwnerHashes[i];
            int category = reboundCategoryIds[i];
            if (owner == 0 || category == 0) {
                continue;
            }

            final boolean alive;
            if (category == 1) {
                alive = owner == throttledBlockEntityOwnerHash || ownerPresentInBlockEntityTable(owner);
            } else if (category == 2) {
                alive = owner == throttledForgeTickOwnerHash || ownerPresentInForgeTable(owner);
            } else if (category == 3) {
                alive = owner == throttledQueuedTaskOwnerHash || ownerPresentInTaskTable(owner);
            } else {
                alive = false;
            }

            boolean stale = (tick - reboundReliefStartTick[i]) > ORPHAN_OWNER_TICKS;
            if (!alive || stale) {
                reboundCategoryIds[i] = 0;
                reboundOwnerHashes[i] = 0;
                reboundReliefStartTick[i] = 0L;
                reboundBaselineOwnerCostNs[i] = 0L;
                reboundLowestSeenOwnerCostNs[i] = 0L;
                reboundTrackingActive[i] = false;
            }
        }
    }

    /**
     * Clears a category whose locked owner has left its table while no division is active, drops a
     * dominant category whose priority is no longer positive, enforces degrade and recovery
     * limits, and lets positive rebound and cross-shift scores fade for categories with no owner;
     * negative ones wait for the regular decay.
     */
    private static void normalizeOrphanCategoryStates() {
        if (throttledBlockEntityOwnerHash != 0 && !ownerPresentInBlockEntityTable(throttledBlockEntityOwnerHash) && blockEntityShardDivisor <= 1) {
            clearBlockEntityCategoryState();
        }
        if (throttledForgeTickOwnerHash != 0 && !ownerPresentInForgeTable(throttledForgeTickOwnerHash) && forgeTickShardDivisor <= 1) {
            clearForgeCategoryState();
        }
        if (throttledQueuedTaskOwnerHash != 0 && !ownerPresentInTaskTable(throttledQueuedTaskOwnerHash) && queuedTaskShardDivisor <= 1) {
            clearQueuedCategoryState();
        }

        if (dominantRealCategory == 1 && realPriorityBlockEntities <= 0) {
            dominantRealCategory = 0;
            dominantRealCategorySinceTick = 0L;
        } else if (dominantRealCategory == 2 && realPriorityForgeTick <= 0) {
            dominantRealCategory = 0;
            dominantRealCategorySinceTick = 0L;
        } else if (dominantRealCategory == 3 && realPriorityQueuedTasks <= 0) {
            dominantRealCategory = 0;
            dominantRealCategorySinceTick = 0L;
        }

        if (globalDegradeActive()) {
            dominantRealCategory = 0;
            dominantRealCategorySinceTick = 0L;
        }
        if (recoveryModeActive()) {
            dominantRealCategory = 0;
            dominantRealCategorySinceTick = 0L;
            realPriorityBlockEntities = Math.min(realPriorityBlockEntities, 0);
            realPriorityForgeTick = Math.min(realPriorityForgeTick, 0);
            realPriorityQueuedTasks = Math.min(realPriorityQueuedTasks, 0);
        }

        if (throttledBlockEntityOwnerHash == 0) {
            blockEntityNeedScore = Math.min(blockEntityNeedScore, 0);
            blockEntityReboundScore = blockEntityReboundScore > 0 ? (blockEntityReboundScore - 1) : blockEntityReboundScore;
            blockEntityCrossShiftScore = blockEntityCrossShiftScore > 0 ? (blockEntityCrossShiftScore - 1) : blockEntityCrossShiftScore;
        }
        if (throttledForgeTickOwnerHash == 0) {
            forgeTickNeedScore = Math.min(forgeTickNeedScore, 0);
            forgeTickReboundScore = forgeTickReboundScore > 0 ? (forgeTickReboundScore - 1) : forgeTickReboundScore;
            forgeTickCrossShiftScore = forgeTickCrossShiftScore > 0 ? (forgeTickCrossShiftScore - 1) : forgeTickCrossShiftScore;
        }
        if (throttledQueuedTaskOwnerHash == 0) {
            queuedTaskNeedScore = Math.min(queuedTaskNeedScore, 0);
            queuedTaskReboundScore = queuedTaskReboundScore > 0 ? (queuedTaskReboundScore - 1) : queuedTaskReboundScore;
            queuedTaskCrossShiftScore = queuedTaskCrossShiftScore > 0 ? (queuedTaskCrossShiftScore - 1) : queuedTaskCrossShiftScore;
        }

        if (realPriorityBlockEntities < 0 && throttledBlockEntityOwnerHash == 0 && !usableBlockEntities()) {
            realPriorityBlockEntities = 0;
        }
        if (realPriorityForgeTick < 0 && throttledForgeTickOwnerHash == 0 && !usableForgeTickHandlers()) {
            realPriorityForgeTick = 0;
        }
        if (realPriorityQueuedTasks < 0 && throttledQueuedTaskOwnerHash == 0 && !usableQueuedTasks()) {
            realPriorityQueuedTasks = 0;
        }
    }

    /**
     * Every 128 ticks, in practice every 640, removes entries that no longer match live owners,
     * then rebalances category state.
     */
    private static void strongCompactRare() {
        long tick = TICK_ID.get();
        if ((tick % STRONG_COMPACT_INTERVAL_TICKS) != 0L) {
            return;
        }
        strongCompactEffectTable();
        strongCompactIntensityTable();
        strongCompactFairnessTable();
        strongCompactReboundTable();
        normalizeOrphanCategoryStates();
        noteStrongCompactionSample();
    }

    /**
     * Keeps the dominant category with hysteresis. From none any candidate is taken at once. With
     * no candidate it clears after 80 ticks or when its score is 0 or lower. A new candidate
     * replaces it when 6 points ahead, when ahead at all after 80 ticks, or when the current score
     * is 0 or lower.
     */
    private static void updateDominantRealCategory() {
        if (globalDegradeActive() || selfAuditCritical() || recoveryModeActive()) {
            dominantRealCategory = 0;
            dominantRealCategorySinceTick = 0L;
            return;
        }
        int candidate = bestRealCategoryCandidate();
        int current = dominantRealCategory;

        if (candidate == current) {
            if (current != 0 && dominantRealCategorySinceTick == 0L) {
                dominantRealCategorySinceTick = TICK_ID.get();
            }
            return;
        }

        if (current == 0) {
            dominantRealCategory = candidate;
            dominantRealCategorySinceTick = candidate == 0 ? 0L : TICK_ID.get();
            return;
        }

        int currentScore = scoreForRealCategory(current);
        int candidateScore = scoreForRealCategory(candidate);
        long held = TICK_ID.get() - dominantRealCategorySinceTick;

        boolean candidateClearlyBetter = candidateScore >= (currentScore + PRIORITY_REPLACE_MARGIN);
        boolean currentWeak = currentScore <= 0;
        boolean heldEnough = held >= PRIORITY_LOCK_MIN_TICKS;

        if (candidate == 0) {
            if (heldEnough || currentWeak) {
                dominantRealCategory = 0;
                dominantRealCategorySinceTick = 0L;
            }
            return;
        }

        if (candidateClearlyBetter || (heldEnough && candidateScore > currentScore) || currentWeak) {
            dominantRealCategory = candidate;
            dominantRealCategorySinceTick = TICK_ID.get();
        }
    }

    /**
     * Records the dominant category's locked owner under kind 120 plus the category.
     */
    private static void noteRealPrioritySample() {
        if (runtimeSessionId == 0L) {
            return;
        }
        int key = 0;
        if (dominantRealCategory == 1 && throttledBlockEntityOwnerHash != 0) {
            key = throttledBlockEntityOwnerHash;
        } else if (dominantRealCategory == 2 && throttledForgeTickOwnerHash != 0) {
            key = throttledForgeTickOwnerHash;
        } else if (dominantRealCategory == 3 && throttledQueuedTaskOwnerHash != 0) {
            key = throttledQueuedTaskOwnerHash;
        }
        if (dominantRealCategory == 0 || key == 0) {
            return;
        }
        dedupPerSession(120 + dominantRealCategory, key, 80L);
    }

    private static void noteGlobalDegradeSample() {
        if (runtimeSessionId == 0L) {
            return;
        }
        if (!globalDegradeActive()) {
            return;
        }
        dedupPerSession(130, degradeNeedScore, 80L);
    }

    private static int clampSelfAuditScore(int value) {
        return Math.max(SELF_AUDIT_SCORE_MIN, Math.min(SELF_AUDIT_SCORE_MAX, value));
    }

    /**
     * Scores one audit window every 64 ticks, every 320 in practice; the first call only stores a
     * starting point. Two degrade entries cost 2, two context resets 2, duplicate hooks up to 3,
     * two incoherent passes 2. A window without penalties adds 1 when stable, else moves one step
     * toward 0. Five duplicate hooks and two incoherent passes cost 5.
     */
    private static void updateSelfAudit() {
        long tick = TICK_ID.get();
        if (tick <= 0L) {
            return;
        }
        if ((tick % SELF_AUDIT_INTERVAL_TICKS) != 0L) {
            return;
        }

        if (selfAuditLastTick == 0L) {
            selfAuditLastTick = tick;
            lastAuditGlobalDegrade = globalDegradeActive();
            lastAuditDominantCategory = dominantRealCategory;
            return;
        }

        boolean badWindow = false;
        if (auditDegradeEntries >= 2) {
            selfAuditScore -= SELF_AUDIT_PENALTY_DEGRADE;
            badWindow = true;
        }
        if (auditContextResets >= 2) {
            selfAuditScore -= SELF_AUDIT_PENALTY_CONTEXT_RESET;
            badWindow = true;
        }
        if (auditDuplicateHooks >= 1) {
            selfAuditScore -= Math.min(3, auditDuplicateHooks);
            badWindow = true;
        }
        if (auditIncoherentWindows >= 2) {
            selfAuditScore -= SELF_AUDIT_PENALTY_INCOHERENT;
            badWindow = true;
        }

        if (!badWindow) {
            // Só recompensa auto-afinação quando a janela é realmente estável.
            // Evita bônus indevido em cenários degradados, sem contexto decidido ou troca de categoria.
            boolean stable = runtimeSettled
                    && !globalDegradeActive()
                    && dominantRealCategory == lastAuditDominantCategory
                    && auditContextResets == 0
                    && auditDuplicateHooks == 0
                    && auditIncoherentWindows == 0;

            if (stable) {
                auditStableWindows++;
                selfAuditScore += SELF_AUDIT_REWARD_STABLE;
            } else if (selfAuditScore > 0) {
                selfAuditScore--;
            } else if (selfAuditScore < 0) {
                selfAuditScore++;
            }
        }

        selfAuditScore = clampSelfAuditScore(selfAuditScore);
        selfAuditLastTick = tick;
        lastAuditGlobalDegrade = globalDegradeActive();
        lastAuditDominantCategory = dominantRealCategory;
        auditDegradeEntries = 0;
        auditContextResets = 0;
        auditDuplicateHooks = 0;
        auditIncoherentWindows = 0;
    }

    /**
     * Lifts a negative audit score by 1 per pass once three stable windows have been seen, while
     * settled, not degraded and with a dominant category. The check against
     * noFineCategoryIsTrustworthy returns exactly when dominantRealCategory is 0.
     */
    private static void normalizeSelfAuditWhenHealthy() {
        if (!runtimeSettled) {
            return;
        }
        if (globalDegradeActive()) {
            return;
        }
        if (dominantRealCategory == 0 && noFineCategoryIsTrustworthy()) {
            return;
        }
        if (auditStableWindows >= 3 && selfAuditScore < 0) {
            selfAuditScore++;
        }
    }

    private static boolean recoveryModeActive() {
        return recoveryMode == RECOVERY_MODE_CONTROLLED;
    }

    /**
     * Stamps the first tick of a run of critical audit scores and clears it when the score
     * recovers.
     */
    private static void updateSelfAuditCriticalWindow() {
        long tick = TICK_ID.get();
        if (tick <= 0L) {
            return;
        }
        if (selfAuditCritical()) {
            if (selfAuditCriticalSinceTick == 0L) {
                selfAuditCriticalSinceTick = tick;
            }
        } else {
            selfAuditCriticalSinceTick = 0L;
        }
    }

    /**
     * Drops all targeting at once: dominant category, locked owners, divisors and fairness, with
     * need scores capped at 0.
     */
    private static void enterRecoveryMode() {
        recoveryMode = RECOVERY_MODE_CONTROLLED;
        recoveryModeSinceTick = TICK_ID.get();

        dominantRealCategory = 0;
        dominantRealCategorySinceTick = 0L;
        blockEntityShardDivisor = 1;
        forgeTickShardDivisor = 1;
        queuedTaskShardDivisor = 1;

        throttledBlockEntityOwnerHash = 0;
        throttledBlockEntityOwnerCostNs = 0L;
        throttledForgeTickOwnerHash = 0;
        throttledForgeTickOwnerCostNs = 0L;
        throttledQueuedTaskOwnerHash = 0;
        throttledQueuedTaskOwnerCostNs = 0L;

        blockEntityNeedScore = Math.min(0, blockEntityNeedScore);
        forgeTickNeedScore = Math.min(0, forgeTickNeedScore);
        queuedTaskNeedScore = Math.min(0, queuedTaskNeedScore);

        Arrays.fill(fairnessOwnerHashes, 0);
        Arrays.fill(fairnessDeferredStreak, 0);
        Arrays.fill(fairnessLastAllowTick, 0L);
    }

    /**
     * Enters recovery once the audit has been critical for 192 ticks, the fifth pass after the
     * stamp: critical from 400 enters at 600. Leaves after 160 ticks when settled, outside the
     * suppressed window, audit at -1 or better and not critical, global effect score -1 or better,
     * and no incoherent pass in the current window.
     */
    private static void updateRecoveryMode() {
        long tick = TICK_ID.get();
        if (tick <= 0L) {
            return;
        }

        if (recoveryMode == RECOVERY_MODE_NONE) {
            if (selfAuditCriticalSinceTick > 0L && (tick - selfAuditCriticalSinceTick) >= RECOVERY_ENTER_MIN_BAD_TICKS) {
                enterRecoveryMode();
            }
            return;
        }

        long held = tick - recoveryModeSinceTick;
        boolean heldEnough = held >= RECOVERY_MIN_HOLD_TICKS;
        boolean healthyEnough = runtimeSettled
                && !isSuppressedRuntimeWindow()
                && selfAuditScore >= RECOVERY_EXIT_HEALTH_SCORE
                && !selfAuditCritical()
                && globalEffectScore >= -1
                && auditIncoherentWindows == 0;

        if (heldEnough && healthyEnough) {
            recoveryMode = RECOVERY_MODE_NONE;
            recoveryModeSinceTick = 0L;
            selfAuditCriticalSinceTick = 0L;
        }
    }

    private static boolean selfAuditBad() {
        return selfAuditScore <= SELF_AUDIT_BAD_THRESHOLD;
    }

    private static boolean selfAuditCritical() {
        return selfAuditScore <= SELF_AUDIT_CRITICAL_THRESHOLD;
    }

    private static void noteSelfAuditBadSample() {
        if (runtimeSessionId == 0L) {
            return;
        }
        if (!selfAuditBad()) {
            return;
        }
        dedupPerSession(140, selfAuditScore, 120L);
    }

    private static void noteRecoveryModeSample() {
        if (runtimeSessionId == 0L) {
            return;
        }
        if (!recoveryModeActive()) {
            return;
        }
        dedupPerSession(150, selfAuditScore, 120L);
    }

    private static void noteStrongCompactionSample() {
        if (runtimeSessionId == 0L) {
            return;
        }
        dedupPerSession(160, dominantRealCategory, 160L);
    }

    /**
     * Drops the dominant category when its priority is no longer positive or its locked owner is
     * gone.
     */
    private static void pruneDominantRealCategory() {
        if (dominantRealCategory == 1) {
            if (realPriorityBlockEntities <= 0 || throttledBlockEntityOwnerHash == 0) {
                dominantRealCategory = 0;
                dominantRealCategorySinceTick = 0L;
            }
        } else if (dominantRealCategory == 2) {
            if (realPriorityForgeTick <= 0 || throttledForgeTickOwnerHash == 0) {
                dominantRealCategory = 0;
                dominantRealCategorySinceTick = 0L;
            }
        } else if (dominantRealCategory == 3) {
            if (realPriorityQueuedTasks <= 0 || throttledQueuedTaskOwnerHash == 0) {
                dominantRealCategory = 0;
                dominantRealCategorySinceTick = 0L;
            }
        }
    }

    /**
     * Stores the three averages and the tick they were read at.
     */
    private static void seedCrossCategoryBaseline() {
        crossBaselineBlockEntitiesNs = emaBlockEntitiesNs;
        crossBaselineForgeHandlersNs = emaForgeTickHandlersNs;
        crossBaselineQueuedTasksNs = emaModQueuedTasksNs;
        crossBaselineTickId = TICK_ID.get();
    }

    /**
     * Compares the block entity, listener and queued-task averages with the previous comparison at
     * least 40 ticks back. Dropped means 180_000 ns lower; raised means 180_000 ns higher or a
     * share 0.06 higher. Block entities falling from 2.0 to 1.7 ms while listeners rise from 1.0
     * to 1.3 ms lower the block entity score by 1.
     */
    private static void validateCrossCategoryShift() {
        if (!runtimeSettled) return;
        if (isTargetingSuppressedWindow()) return;
        long tickId = TICK_ID.get();
        if (tickId <= 0) return;

        if (crossBaselineTickId <= 0L) {
            seedCrossCategoryBaseline();
            return;
        }

        // Compare against the baseline at most once every 40 ticks.
        if (tickId - crossBaselineTickId < 40L) return;

        long beNow = emaBlockEntitiesNs;
        long forgeNow = emaForgeTickHandlersNs;
        long queuedNow = emaModQueuedTasksNs;

        long beBase = crossBaselineBlockEntitiesNs;
        long forgeBase = crossBaselineForgeHandlersNs;
        long queuedBase = crossBaselineQueuedTasksNs;

        double beFrac = phaseFraction(beNow, emaTickNs);
        double forgeFrac = forgeTickHandlersFraction();
        double queuedFrac = modQueuedTaskFraction();

        boolean beDropped = (beBase > 0) && (beNow + CROSS_SHIFT_COST_NS < beBase);
        boolean forgeDropped = (forgeBase > 0) && (forgeNow + CROSS_SHIFT_COST_NS < forgeBase);
        boolean queuedDropped = (queuedBase > 0) && (queuedNow + CROSS_SHIFT_COST_NS < queuedBase);

        boolean beRaised = (beNow > beBase + CROSS_SHIFT_COST_NS) || (beFrac > phaseFraction(beBase, emaTickNs) + CROSS_SHIFT_FRAC_DELTA);
        boolean forgeRaised = (forgeNow > forgeBase + CROSS_SHIFT_COST_NS) || (forgeFrac > phaseFraction(forgeBase, emaTickNs) + CROSS_SHIFT_FRAC_DELTA);
        boolean queuedRaised = (queuedNow > queuedBase + CROSS_SHIFT_COST_NS) || (queuedFrac > phaseFraction(queuedBase, emaTickNs) + CROSS_SHIFT_FRAC_DELTA);

        // A category that dropped while another one rose most likely shifted its load instead of
        // being relieved; a drop without a rise elsewhere counts in its favour.
        if (beDropped && (forgeRaised || queuedRaised)) {
            setCrossShiftScore(1, getCrossShiftScore(1) - 1);
        } else if (beDropped && !(forgeRaised || queuedRaised)) {
            setCrossShiftScore(1, getCrossShiftScore(1) + 1);
        } else if (getCrossShiftScore(1) > 0) {
            setCrossShiftScore(1, getCrossShiftScore(1) - 1);
        } else if (getCrossShiftScore(1) < 0) {
            setCrossShiftScore(1, getCrossShiftScore(1) + 1);
        }

        if (forgeDropped && (beRaised || queuedRaised)) {
            setCrossShiftScore(2, getCrossShiftScore(2) - 1);
        } else if (forgeDropped && !(beRaised || queuedRaised)) {
            setCrossShiftScore(2, getCrossShiftScore(2) + 1);
        } else if (getCrossShiftScore(2) > 0) {
            setCrossShiftScore(2, getCrossShiftScore(2) - 1);
        } else if (getCrossShiftScore(2) < 0) {
            setCrossShiftScore(2, getCrossShiftScore(2) + 1);
        }

        if (queuedDropped && (beRaised || forgeRaised)) {
            setCrossShiftScore(3, getCrossShiftScore(3) - 1);
        } else if (queuedDropped && !(beRaised || forgeRaised)) {
            setCrossShiftScore(3, getCrossShiftScore(3) + 1);
        } else if (getCrossShiftScore(3) > 0) {
            setCrossShiftScore(3, getCrossShiftScore(3) - 1);
        } else if (getCrossShiftScore(3) < 0) {
            setCrossShiftScore(3, getCrossShiftScore(3) + 1);
        }

        crossBaselineBlockEntitiesNs = beNow;
        crossBaselineForgeHandlersNs = forgeNow;
        crossBaselineQueuedTasksNs = queuedNow;
        crossBaselineTickId = tickId;
    }

    /**
     * Opens a relief window when a division is requested: a new owner takes over the slot, and for
     * the same owner a closed window reopens, with the current cost as baseline and lowest value.
     */
    private static void noteReboundBaseline(
        int categoryId,
        int ownerHash,
        long ownerCostNs,
        int desiredDiv
    ) {
        if (categoryId < 1 || categoryId > 3) return;
        if (ownerHash == 0 || ownerCostNs <= 0L) return;
        if (desiredDiv <= 1) return;
        if (!runtimeSettled || isTargetingSuppressedWindow()) return;

        int slot = reboundSlotForCategory(categoryId);
        if (slot < 0) return;

        if (reboundOwnerHashes[slot] != ownerHash) {
            reboundCategoryIds[slot] = categoryId;
            reboundOwnerHashes[slot] = ownerHash;
            reboundReliefStartTick[slot] = TICK_ID.get();
            reboundBaselineOwnerCostNs[slot] = ownerCostNs;
            reboundLowestSeenOwnerCostNs[slot] = ownerCostNs;
            reboundTrackingActive[slot] = true;
            return;
        }

        if (!reboundTrackingActive[slot]) {
            reboundReliefStartTick[slot] = TICK_ID.get();
            reboundBaselineOwnerCostNs[slot] = ownerCostNs;
            reboundLowestSeenOwnerCostNs[slot] = ownerCostNs;
            reboundTrackingActive[slot] = true;
        }
    }

    /**
     * Judges an open relief window. A return within 48 ticks, after relief at least 100_000 ns
     * below baseline, to 220_000 ns and 1.2 times the lowest seen costs 2; relief lasting past 48
     * ticks, 140_000 ns below baseline, cost not above baseline, adds 1. Either closes the window.
     * Baseline 600_000, lowest 400_000, and 500_000 after 40 ticks is a rebound.
     */
    private static void noteReboundObservation(
        int categoryId,
        int ownerHash,
        long ownerCostNs,
        int desiredDiv
    ) {
        if (categoryId < 1 || categoryId > 3) return;
        if (ownerHash == 0 || ownerCostNs <= 0L) return;
        if (!runtimeSettled || isTargetingSuppressedWindow()) return;

        int slot = reboundSlotForCategory(categoryId);
        if (slot < 0) return;
        if (reboundOwnerHashes[slot] != ownerHash) return;
        if (!reboundTrackingActive[slot]) return;

        long tick = TICK_ID.get();
        long baseline = reboundBaselineOwnerCostNs[slot];
        long lowest = reboundLowestSeenOwnerCostNs[slot];
        if (baseline <= 0L) {
            reboundBaselineOwnerCostNs[slot] = ownerCostNs;
            reboundLowestSeenOwnerCostNs[slot] = ownerCostNs;
            reboundReliefStartTick[slot] = tick;
            return;
        }

        if (ownerCostNs < lowest) {
            reboundLowestSeenOwnerCostNs[slot] = ownerCostNs;
            lowest = ownerCostNs;
        }

        long reliefAge = tick - reboundReliefStartTick[slot];
        boolean hadMeaningfulRelief = lowest + 100_000L < baseline;
        boolean strongReturn = ownerCostNs >= Math.max(REBOUND_MIN_RETURN_COST_NS, (long) (lowest * REBOUND_RETURN_RATIO));

        // Relief that quickly turns back into a strong return of the same owner's cost counts
        // against this category; relief that lasts counts in its favour.
        if (desiredDiv > 1 && hadMeaningfulRelief && reliefAge <= REBOUND_SHORT_RELIEF_TICKS && strongReturn) {
            setReboundScore(categoryId, getReboundScore(categoryId) - 2);
            reboundTrackingActive[slot] = false;
            reboundReliefStartTick[slot] = tick;
            reboundBaselineOwnerCostNs[slot] = ownerCostNs;
            reboundLowestSeenOwnerCostNs[slot] = ownerCostNs;
            return;
        }

        if (desiredDiv > 1 && reliefAge > REBOUND_SHORT_RELIEF_TICKS && lowest + 140_000L < baseline && ownerCostNs <= baseline) {
            setReboundScore(categoryId, getReboundScore(categoryId) + 1);
            reboundTrackingActive[slot] = false;
            reboundReliefStartTick[slot] = tick;
            reboundBaselineOwnerCostNs[slot] = ownerCostNs;
            reboundLowestSeenOwnerCostNs[slot] = ownerCostNs;
            return;
        }

        if (desiredDiv <= 1) {
            reboundTrackingActive[slot] = false;
        }
    }

    /**
     * Every 32 ticks, in practice every 160, moves each rebound score one step toward 0;
     * decayCrossShiftScoresRare below does the same for cross-shift scores.
     */
    private static void decayReboundScoresRare() {
        long tick = TICK_ID.get();
        if ((tick % REBOUND_CHECK_INTERVAL) != 0L) return;
        if (blockEntityReboundScore > 0) blockEntityReboundScore--;
        else if (blockEntityReboundScore < 0) blockEntityReboundScore++;
        if (forgeTickReboundScore > 0) forgeTickReboundScore--;
        else if (forgeTickReboundScore < 0) forgeTickReboundScore++;
        if (queuedTaskReboundScore > 0) queuedTaskReboundScore--;
        else if (queuedTaskReboundScore < 0) queuedTaskReboundScore++;
    }

    private static void decayCrossShiftScoresRare() {
        long tick = TICK_ID.get();
        if ((tick % 32L) != 0L) return;
        if (blockEntityCrossShiftScore > 0) blockEntityCrossShiftScore--;
        else if (blockEntityCrossShiftScore < 0) blockEntityCrossShiftScore++;
        if (forgeTickCrossShiftScore > 0) forgeTickCrossShiftScore--;
        else if (forgeTickCrossShiftScore < 0) forgeTickCrossShiftScore++;
        if (queuedTaskCrossShiftScore > 0) queuedTaskCrossShiftScore--;
        else if (queuedTaskCrossShiftScore < 0) queuedTaskCrossShiftScore++;
    }

    /**
     * Locked at 500_000 ns for 50 ticks, a challenger at 700_000 wins (above 590_000 and 680_000)
     * but one at 650_000 does not; after 80 ticks 650_000 wins on the ratio alone, and after 120
     * ticks any costlier challenger wins.
     */
    private static boolean shouldReplaceLockedOwner(
        int currentHash,
        long currentCostNs,
        long lockedSinceTick,
        int candidateHash,
        long candidateCostNs
    ) {
        if (candidateHash == 0) return false;
        if (currentHash == 0) return true;
        if (candidateHash == currentHash) return false;

        long tick = TICK_ID.get();
        long heldTicks = tick - lockedSinceTick;
        if (currentCostNs <= 0L) return true;

        boolean clearlyHigherByRatio = candidateCostNs >= currentCostNs * OWNER_REPLACE_RATIO;
        boolean clearlyHigherByMargin = candidateCostNs >= currentCostNs + OWNER_REPLACE_MARGIN_NS;
        boolean staleCurrent = heldTicks >= OWNER_WEAK_STALE_TICKS && currentCostNs < candidateCostNs;

        // A freshly locked owner is only replaced by a clearly hotter one; an owner held for
        // longer gives way more easily, also when it has become cheaper than the candidate.
        if (heldTicks < OWNER_LOCK_MIN_TICKS) return clearlyHigherByRatio && clearlyHigherByMargin;
        return (clearlyHigherByRatio && candidateCostNs > currentCostNs)
            || clearlyHigherByMargin
            || staleCurrent;
    }

    /**
     * Picks the owner to lock. No candidate keeps the current owner. A current owner with an
     * effect score of 2 or more stays unless the candidate scores higher or costs 180_000 ns more;
     * otherwise shouldReplaceLockedOwner decides.
     */
    private static int chooseLockedOwner(
        int categoryId,
        int currentHash,
        long currentCostNs,
        long lockedSinceTick,
        int candidateHash,
        long candidateCostNs
    ) {
        if (candidateHash == 0) return currentHash;

        int currentScore = currentHash == 0 ? 0 : containmentEffectScore(categoryId, currentHash);
        int candidateScore = containmentEffectScore(categoryId, candidateHash);

        // A small healthy-score hysteresis: keep a current owner whose containment has helped
        // unless the candidate scores better or costs clearly more.
        if (currentHash != 0 && currentScore >= 2 && candidateScore <= currentScore
            && candidateCostNs < currentCostNs + OWNER_REPLACE_MARGIN_NS) {
            return currentHash;
        }

        if (shouldReplaceLockedOwner(currentHash, currentCostNs, lockedSinceTick, candidateHash, candidateCostNs)) {
            return candidateHash;
        }
        return currentHash;
    }

    /**
     * Runs on every controller pass, since 40 divides each pass tick. Drops effect entries unseen
     * for 256 ticks or with a baseline cost under 200_000 ns, which includes entries never
     * baselined.
     */
    private static void compactEffectTableRare() {
        long tick = TICK_ID.get();
        if ((tick % 40L) != 0L) return;
        for (int i = 0; i < EFFECT_SLOTS; i++) {
            if (effectOwnerHashes[i] == 0) continue;
            long seenAgo = tick - effectLastObservedTick[i];
            long ownerCost = effectBaselineOwnerCostNs[i];
            if (seenAgo > OWNER_RETENTION_TICKS || ownerCost < EFFECT_MIN_OWNER_COST_NS) {
                effectOwnerHashes[i] = 0;
                effectCategoryIds[i] = 0;
                effectScore[i] = 0;
                effectLastObservedTick[i] = 0L;
                effectBaselineTickNs[i] = 0L;
                effectBaselineOwnerCostNs[i] = 0L;
            }
        }
    }

    /**
     * Chooses the listener divisor. After the gates, dominance samples rise while listeners take
     * 14 percent and server tasks or no phase dominate, the owner is relocked, and a divisor of 2
     * is requested by level and share. The request feeds rebound, effect and intensity tracking;
     * the applied divisor comes from sustainedDivForOwner, so it can stay at 2 after requests
     * stop.
     */
    private static void updateForgeTickShardDivisor() {
        if (!capabilityForgeTickHandlers || !shouldAllowTargetedContainment()) {
            forgeTickShardDivisor = 1;
            throttledForgeTickOwnerHash = 0;
            throttledForgeTickOwnerCostNs = 0L;
            return;
        }
        // These two exits keep the locked owner, unlike the capability, degrade and recovery
        // exits, which drop it.
        if (isTargetingSuppressedWindow()) {
            forgeTickShardDivisor = 1;
            return;
        }
        if (globalEffectScore <= -5) {
            forgeTickShardDivisor = 1;
            return;
        }

        int desiredDiv = 1;
        if (globalDegradeActive()) {
            forgeTickShardDivisor = 1;
            throttledForgeTickOwnerHash = 0;
            throttledForgeTickOwnerCostNs = 0L;
            return;
        }

        if (recoveryModeActive()) {
            forgeTickShardDivisor = 1;
            throttledForgeTickOwnerHash = 0;
            throttledForgeTickOwnerCostNs = 0L;
            return;
        }
        int dominant = dominantPhase();
        int st = state;
        double frac = forgeTickHandlersFraction();
        if (frac >= 0.14 && (dominant == 4 || dominant == 0)) {
            forgeTickDominanceSamples = Math.min(8, forgeTickDominanceSamples + 1);
        } else {
            forgeTickDominanceSamples = Math.max(0, forgeTickDominanceSamples - 1);
        }
        updateTargetedForgeTickOwner();

        if (shouldContainForgeTickNow()) {
            // No containment while this category's relief keeps rebounding or shifting elsewhere.
            if (getReboundScore(2) <= -3
                || getCrossShiftScore(2) <= -3) {
                desiredDiv = 1;
            } else if (st == 4 && frac >= 0.16) desiredDiv = 2;
            else if (st == 3 && frac >= 0.20) desiredDiv = 2;
            else if (st == 2 && frac >= 0.26) desiredDiv = 2;
        }
        noteReboundBaseline(2, throttledForgeTickOwnerHash, throttledForgeTickOwnerCostNs, desiredDiv);
        noteReboundObservation(2, throttledForgeTickOwnerHash, throttledForgeTickOwnerCostNs, desiredDiv);
        noteReboundDebtSample(2, throttledForgeTickOwnerHash);
        noteCrossShiftSample(2, throttledForgeTickOwnerHash);
        // An owner is tracked but the category needs no containment: record that.
        if (desiredDiv == 1 && throttledForgeTickOwnerHash != 0 && forgeTickNeedScore <= 0) {
            noteContainmentNotNeededSample(2, throttledForgeTickOwnerHash);
        }
        if (throttledForgeTickOwnerHash != 0) {
            noteContainmentBaseline(2, throttledForgeTickOwnerHash, throttledForgeTickOwnerCostNs);
            noteContainmentOutcome(2, throttledForgeTickOwnerHash, throttledForgeTickOwnerCostNs);
            int score = containmentEffectScore(2, throttledForgeTickOwnerHash);

            // Ineffective containment is sampled regardless of the current score.
            noteIneffectiveContainmentSample(2, throttledForgeTickOwnerHash);
            if (score <= -3 || getReboundScore(2) <= -3 || getCrossShiftScore(2) <= -3) {
                desiredDiv = 1;
            }
            noteOwnerPressure(throttledForgeTickOwnerHash, throttledForgeTickOwnerCostNs, desiredDiv);
            forgeTickShardDivisor = sustainedDivForOwner(throttledForgeTickOwnerHash);
        } else {
            forgeTickShardDivisor = 1;
        }
    }

    /**
     * Same structure as updateForgeTickShardDivisor for mod queued tasks, with a 20 percent share
     * for dominance and higher share thresholds per level.
     */
    private static void updateQueuedTaskShardDivisor() {
        if (!capabilityQueuedTasks || !shouldAllowTargetedContainment()) {
            queuedTaskShardDivisor = 1;
            throttledQueuedTaskOwnerHash = 0;
            throttledQueuedTaskOwnerCostNs = 0L;
            return;
        }
        if (isTargetingSuppressedWindow()) {
            queuedTaskShardDivisor = 1;
            return;
        }
        if (globalEffectScore <= -5) {
            queuedTaskShardDivisor = 1;
            return;
        }

        int desiredDiv = 1;
        if (globalDegradeActive()) {
            queuedTaskShardDivisor = 1;
            throttledQueuedTaskOwnerHash = 0;
            throttledQueuedTaskOwnerCostNs = 0L;
            return;
        }

        if (recoveryModeActive()) {
            queuedTaskShardDivisor = 1;
            throttledQueuedTaskOwnerHash = 0;
            throttledQueuedTaskOwnerCostNs = 0L;
            return;
        }
        int dominant = dominantPhase();
        int st = state;
        double frac = modQueuedTaskFraction();
        if (frac >= 0.20 && (dominant == 4 || dominant == 0)) {
            modTaskDominanceSamples = Math.min(8, modTaskDominanceSamples + 1);
        } else {
            modTaskDominanceSamples = Math.max(0, modTaskDominanceSamples - 1);
        }
        updateTargetedQueuedTaskOwner();

        if (shouldContainQueuedTasksNow()) {
            // Same guard as the Forge tick path: no containment while relief rebounds or shifts.
            if (getReboundScore(3) <= -3
                || getCrossShiftScore(3) <= -3) {
                desiredDiv = 1;
            } else if (st == 4 && frac >= 0.22) desiredDiv = 2;
            else if (st == 3 && frac >= 0.28) desiredDiv = 2;
            else if (st == 2 && frac >= 0.34) desiredDiv = 2;
        }
        noteReboundBaseline(3, throttledQueuedTaskOwnerHash, throttledQueuedTaskOwnerCostNs, desiredDiv);
        noteReboundObservation(3, throttledQueuedTaskOwnerHash, throttledQueuedTaskOwnerCostNs, desiredDiv);
        noteReboundDebtSample(3, throttledQueuedTaskOwnerHash);
        noteCrossShiftSample(3, throttledQueuedTaskOwnerHash);
        // An owner is tracked but the category needs no containment: record that.
        if (desiredDiv == 1 && throttledQueuedTaskOwnerHash != 0 && queuedTaskNeedScore <= 0) {
            noteContainmentNotNeededSample(3, throttledQueuedTaskOwnerHash);
        }
        if (throttledQueuedTaskOwnerHash != 0) {
            noteContainmentBaseline(3, throttledQueuedTaskOwnerHash, throttledQueuedTaskOwnerCostNs);
            noteContainmentOutcome(3, throttledQueuedTaskOwnerHash, throttledQueuedTaskOwnerCostNs);
            int score = containmentEffectScore(3, throttledQueuedTaskOwnerHash);

            // Ineffective containment is sampled regardless of the current score.
            noteIneffectiveContainmentSample(3, throttledQueuedTaskOwnerHash);
            if (score <= -3 || getReboundScore(3) <= -3 || getCrossShiftScore(3) <= -3) {
                // containment has not helped this owner: no division
                desiredDiv = 1;
            }
            noteOwnerPressure(throttledQueuedTaskOwnerHash, throttledQueuedTaskOwnerCostNs, desiredDiv);
            queuedTaskShardDivisor = sustainedDivForOwner(throttledQueuedTaskOwnerHash);
        } else {
            queuedTaskShardDivisor = 1;
        }
    }

  /**
   * Same owner selection as the listener and queued-task versions, over the block entity table.
   */
  private static void updateTargetedBlockEntityOwner() {
    if (!runtimeSettled) {
      throttledBlockEntityOwnerHash = 0;
      throttledBlockEntityOwnerCostNs = 0L;
      lockedBlockEntityOwnerSinceTick = 0L;
      return;
    }

    int bestHash = 0;
    long bestCost = 0L;
    for (int i = 0; i < blockEntityOwnerHashes.length; i++) {
      if (blockEntityOwnerHashes[i] == 0 || blockEntityOwnerHits[i] < 3) {
        continue;
      }
      long cost = blockEntityOwnerAccumNs[i];
      if (cost > bestCost) {
        bestCost = cost;
        bestHash = blockEntityOwnerHashes[i];
      }
    }

    int currentHash = throttledBlockEntityOwnerHash;
    long currentCost = throttledBlockEntityOwnerCostNs;
    int chosen = chooseLockedOwner(1, currentHash, currentCost, lockedBlockEntityOwnerSinceTick, bestHash, bestCost);
    if (chosen == 0) {
      throttledBlockEntityOwnerHash = 0;
      throttledBlockEntityOwnerCostNs = 0L;
      lockedBlockEntityOwnerSinceTick = 0L;
      return;
    }

    boolean ownerChanged = chosen != currentHash;
    if (ownerChanged) {
      // Reset fairness and rebound tracking left over from the previous owner.
      if (currentHash != 0) {
        int oldSlot = fairnessSlotForOwner(currentHash);
        if (oldSlot >= 0) {
          fairnessDeferredStreak[oldSlot] = 0;
          fairnessLastAllowTick[oldSlot] = TICK_ID.get();
        }
      }
      int rslot = reboundSlotForCategory(1);
      if (rslot >= 0) {
        reboundOwnerHashes[rslot] = 0;
        reboundReliefStartTick[rslot] = 0L;
        reboundBaselineOwnerCostNs[rslot] = 0L;
        reboundLowestSeenOwnerCostNs[rslot] = 0L;
        reboundTrackingActive[rslot] = false;
      }
      throttledBlockEntityOwnerHash = chosen;
      throttledBlockEntityOwnerCostNs = (chosen == bestHash) ? bestCost : currentCost;
      lockedBlockEntityOwnerSinceTick = TICK_ID.get();
    } else if (chosen == bestHash) {
      throttledBlockEntityOwnerCostNs = bestCost;
    }

    if (throttledBlockEntityOwnerHash != 0) {
      noteDominantCauseSample(1, throttledBlockEntityOwnerHash);
    }
  }

  /**
   * Block entity counterpart of the listener divisor; a dominance sample here needs block entities
   * to be the dominant phase with at least 60 percent of the tick.
   */
  private static void updateBlockEntityShardDivisor() {
    if (!capabilityBlockEntities || !shouldAllowTargetedContainment()) {
      blockEntityShardDivisor = 1;
      throttledBlockEntityOwnerHash = 0;
      throttledBlockEntityOwnerCostNs = 0L;
      return;
    }
    if (isTargetingSuppressedWindow()) {
      blockEntityShardDivisor = 1;
      return;
    }
    if (globalEffectScore <= -5) {
      blockEntityShardDivisor = 1;
      return;
    }
    if (globalDegradeActive()) {
      blockEntityShardDivisor = 1;
      throttledBlockEntityOwnerHash = 0;
      throttledBlockEntityOwnerCostNs = 0L;
      return;
    }
    if (recoveryModeActive()) {
      blockEntityShardDivisor = 1;
      throttledBlockEntityOwnerHash = 0;
      throttledBlockEntityOwnerCostNs = 0L;
      return;
    }

    int st = state;
    int dominant = dominantPhase();
    long tick = emaTickNs;
    double frac = phaseFraction(emaBlockEntitiesNs, tick);

    if (dominant == 2 && frac >= 0.60) {
      if (blockEntityDominanceSamples < 8) blockEntityDominanceSamples++;
    } else if (blockEntityDominanceSamples > 0) {
      blockEntityDominanceSamples--;
    }

    updateTargetedBlockEntityOwner();
    int desiredDiv = 1;
    if (shouldContainBlockEntitiesNow() && getReboundScore(1) > -3 && getCrossShiftScore(1) > -3) {
      if (st == 4 && frac >= 0.60) desiredDiv = 2;
      else if (st == 3 && frac >= 0.68) desiredDiv = 2;
      else if (st == 2 && frac >= 0.78) desiredDiv = 2;
    }
    noteReboundBaseline(1, throttledBlockEntityOwnerHash, throttledBlockEntityOwnerCostNs, desiredDiv);
    noteReboundObservation(1, throttledBlockEntityOwnerHash, throttledBlockEntityOwnerCostNs, desiredDiv);
    noteReboundDebtSample(1, throttledBlockEntityOwnerHash);
    noteCrossShiftSample(1, throttledBlockEntityOwnerHash);
    if (desiredDiv == 1 && throttledBlockEntityOwnerHash != 0 && blockEntityNeedScore <= 0) {
      noteContainmentNotNeededSample(1, throttledBlockEntityOwnerHash);
    }
    if (throttledBlockEntityOwnerHash != 0) {
      noteContainmentBaseline(1, throttledBlockEntityOwnerHash, throttledBlockEntityOwnerCostNs);
      noteContainmentOutcome(1, throttledBlockEntityOwnerHash, throttledBlockEntityOwnerCostNs);
      int score = containmentEffectScore(1, throttledBlockEntityOwnerHash);
      noteIneffectiveContainmentSample(1, throttledBlockEntityOwnerHash);
      if (score <= -3 || getReboundScore(1) <= -3 || getCrossShiftScore(1) <= -3) {
        desiredDiv = 1;
      }
      noteOwnerPressure(throttledBlockEntityOwnerHash, throttledBlockEntityOwnerCostNs, desiredDiv);
      // The applied divisor comes from sustainedDivForOwner, not directly from desiredDiv.
      blockEntityShardDivisor = sustainedDivForOwner(throttledBlockEntityOwnerHash);
    } else {
      blockEntityShardDivisor = 1;
    }
  }

  /**
   * The counterpart of updateBlockEntityShardDivisor without owners, behind the same gates.
   */
  private static void updateEntityShardDivisor() {
    if (!capabilityEntities || !shouldAllowTargetedContainment() || isTargetingSuppressedWindow()
        || globalEffectScore <= -5 || globalDegradeActive() || recoveryModeActive()) {
      entityShardDivisor = 1;
      return;
    }

    int st = state;
    double frac = phaseFraction(emaEntitiesNs, emaTickNs);
    // Saturates within 0..8. It rises while phase 3 dominates at 60% or more and decays otherwise.
    if (dominantPhase() == 3 && frac >= 0.60) {
      if (entityDominanceSamples < 8) entityDominanceSamples++;
    } else if (entityDominanceSamples > 0) {
      entityDominanceSamples--;
    }

    int div = 1;
    // Four qualifying passes, at least 160 ticks, are needed before entities are divided, and only
    // from level 2 with a large share.
    if (entityDominanceSamples >= 4) {
      if (st == 4 && frac >= 0.60) div = 2;
      else if (st == 3 && frac >= 0.68) div = 2;
      else if (st == 2 && frac >= 0.78) div = 2;
    }
    entityShardDivisor = div;
  }

  /**
   * Compares class names up the superclass chain without referring to the named class; interfaces
   * are not checked.
   */
  private static boolean inheritsFromNamed(Class<?> type, String fqcn) {
    Class<?> c = type;
    while (c != null) {
      if (fqcn.equals(c.getName())) {
        return true;
      }
      c = c.getSuperclass();
    }
    return false;
  }

  /**
   * Players are recognised by class name so the entity gate never divides them.
   */
  private static boolean isPlayerEntity(Object entity) {
    if (entity == null) return false;
    Class<?> type = entity.getClass();
    return inheritsFromNamed(type, "net.minecraft.world.entity.player.Player")
        || inheritsFromNamed(type, "net.minecraft.server.level.ServerPlayer");
  }

  /**
   * The gates of shouldRunBlockEntityTicker. Players always run; any other entity runs only on the
   * ticks whose slot matches its identity bucket.
   */
  public static boolean shouldRunEntityTick(Object entity) {
    if (!ARMED.get()) return true;
    if (SAFE_MODE.get()) return true;
    long id = TICK_ID.get();
    if (id < WARMUP_TICKS) return true;
    if (isTargetingSuppressedWindow()) return true;

    int div = entityShardDivisor;
    if (div <= 1) return true;
    if (entity == null) return true;
    if (isPlayerEntity(entity)) return true;

    // With divisor 2, an entity whose masked identity hash is 7 is in bucket 1 and runs on odd
    // ticks; the mask keeps the hash non-negative for the remainder.
    int hash = System.identityHashCode(entity) & 0x7fffffff;
    return hash % div == (int) (id % div);
  }

  /**
   * Returns false only for a task of the locked mod owner whose identity bucket misses this tick
   * while fairness allows a deferral; every other path returns true. Each answer for that owner
   * updates its fairness streak.
   */
  public static boolean shouldRunQueuedTask(Object task) {
    if (!ARMED.get()) return true;
    if (SAFE_MODE.get()) return true;
    long id = TICK_ID.get();
    if (id < WARMUP_TICKS) return true;
    if (isTargetingSuppressedWindow()) return true;
    int div = queuedTaskShardDivisor;
    if (div <= 1) return true;
    if (task == null) return true;

    Object queued = unwrapQueuedTask(task);
    if (queued == null) return true;

    String name = queued.getClass().getName();
    if (!isLikelyModTaskClassName(name)) return true;

    int ownerHash = stableOwnerHash(name);
    if (ownerHash == 0) return true;
    if (ownerHash != throttledQueuedTaskOwnerHash) return true;
    if (!fairnessAllowsDefer(ownerHash)) {
      recordFairnessAllowed(ownerHash);
      return true;
    }

    // Each task runs only on ticks whose slot matches its identity bucket.
    int hash = System.identityHashCode(queued) & 0x7fffffff;
    int bucket = hash % div;
    int slot = (int) (id % div);
    boolean allow = bucket == slot;
    if (allow) recordFairnessAllowed(ownerHash);
    else recordFairnessDeferred(ownerHash);
    return allow;
  }

  /**
   * Same decision for Forge tick listeners. The bucket comes from the listener object, so a given
   * listener keeps one bucket and with divisor 2 runs every other tick unless fairness forces a
   * run.
   */
  public static boolean shouldRunForgeTickListener(Object listener, Object event) {
    if (!ARMED.get()) return true;
    if (SAFE_MODE.get()) return true;
    if (!isForgeTickEvent(event)) return true;

    long id = TICK_ID.get();
    if (id < WARMUP_TICKS) return true;
    if (isTargetingSuppressedWindow()) return true;
    int div = forgeTickShardDivisor;
    if (div <= 1) return true;
    if (listener == null) return true;

    int ownerHash = resolveForgeListenerOwnerHash(listener);
    if (ownerHash == 0) return true;
    if (ownerHash != throttledForgeTickOwnerHash) return true;
    if (!fairnessAllowsDefer(ownerHash)) {
      recordFairnessAllowed(ownerHash);
      return true;
    }

    int hash = System.identityHashCode(listener) & 0x7fffffff;
    int bucket = hash % div;
    int slot = (int) (id % div);
    boolean allow = bucket == slot;
    if (allow) recordFairnessAllowed(ownerHash);
    else recordFairnessDeferred(ownerHash);
    return allow;
  }

  /**
   * Same decision for block entity tickers whose class is the locked owner.
   */
  public static boolean shouldRunBlockEntityTicker(Object ticker) {
    if (!ARMED.get()) return true;
    if (SAFE_MODE.get()) return true;
    long id = TICK_ID.get();
    if (id < WARMUP_TICKS) return true;
    if (isTargetingSuppressedWindow()) return true;

    int div = blockEntityShardDivisor;
    if (div <= 1) return true;
    if (ticker == null) return true;

    int ownerHash = stableBlockEntityOwnerHash(ticker);
    if (ownerHash == 0) return true;
    if (ownerHash != throttledBlockEntityOwnerHash) return true;
    if (!fairnessAllowsDefer(ownerHash)) {
      recordFairnessAllowed(ownerHash);
      return true;
    }

    int hash = System.identityHashCode(ticker) & 0x7fffffff;
    int bucket = hash % div;
    int slot = (int) (id % div);
    boolean allow = bucket == slot;
    if (allow) recordFairnessAllowed(ownerHash);
    else recordFairnessDeferred(ownerHash);
    return allow;
  }

  private static int clampBudget(int originalMax, int out) {
    // Always guarantee at least 1 unit of work per pass.
    if (out < 1) out = 1;

    // Never exceed a finite original budget.
    if (originalMax > 0 && out > originalMax) out = originalMax;

    return out;
  }


  /**
   * Every 256 ticks, sums collector times, skipping non-positive values, and averages the change
   * since the last sample, capped at 250 ms, with weight 1/16. An average of 16 ms and no new
   * collection give 15 ms.
   */
  private static void updateGcEmaRare(long tickId) {
    if ((tickId & 0xFFL) != 0) return;

    long total = 0L;
    for (GarbageCollectorMXBean b : GC_BEANS) {
      long t = b.getCollectionTime();
      if (t > 0) total += t;
    }

    long prev = lastGcTotalMs;
    lastGcTotalMs = total;
    long deltaMs = total - prev;

    if (deltaMs < 0) deltaMs = 0;
    if (deltaMs > 250) deltaMs = 250;

    long sampleNs = deltaMs * NS_PER_MS;
    long e = emaGcNs;
    if (e == 0L) emaGcNs = sampleNs;
    else emaGcNs = (e * 15L + sampleNs) / 16L;
  }

  /**
   * An 80 ms tick sets bits 1 and 2, so it counts as soft and hard but not extreme.
   */
  private static void pushSpike(long tickNs) {
    byte flags = 0;
    if (tickNs > SOFT_NS) flags |= 1;
    if (tickNs > HARD_NS) flags |= 2;
    if (tickNs > EXTREME_NS) flags |= 4;
    if (tickNs > MELTDOWN_NS) flags |= 8;

    int idx = spikePos & 63;
    byte old = spikeRing[idx];

    // Drop the counts of the sample being overwritten in the ring.
    if ((old & 1) != 0) softSpikes--;
    if ((old & 2) != 0) hardSpikes--;
    if ((old & 4) != 0) extremeSpikes--;
    if ((old & 8) != 0) meltdownSpikes--;

    spikeRing[idx] = flags;

    if ((flags & 1) != 0) softSpikes++;
    if ((flags & 2) != 0) hardSpikes++;
    if ((flags & 4) != 0) extremeSpikes++;
    if ((flags & 8) != 0) meltdownSpikes++;

    spikePos++;
  }

  private static long clampNs(long value, long min, long max) {
    if (value < min) return min;
    return Math.min(value, max);
  }

  /**
   * Saturates at Long.MAX_VALUE instead of wrapping; a non-positive delta returns base unchanged.
   */
  private static long safeAddNs(long base, long delta) {
    if (delta <= 0) return base;
    long limit = Long.MAX_VALUE - delta;
    if (base >= limit) return Long.MAX_VALUE;
    return base + delta;
  }

  /**
   * Bins include their upper edge: 55 ms and 60 ms both fall in bin 10.
   */
  private static int binForNs(long ns) {
    if (ns <= 1_000_000L) return 0;
    if (ns <= 2_000_000L) return 1;
    if (ns <= 4_000_000L) return 2;
    if (ns <= 8_000_000L) return 3;
    if (ns <= 12_000_000L) return 4;
    if (ns <= 16_000_000L) return 5;
    if (ns <= 24_000_000L) return 6;
    if (ns <= 32_000_000L) return 7;
    if (ns <= 40_000_000L) return 8;
    if (ns <= 50_000_000L) return 9;
    if (ns <= 60_000_000L) return 10;
    if (ns <= 75_000_000L) return 11;
    if (ns <= 90_000_000L) return 12;
    if (ns <= 110_000_000L) return 13;
    if (ns <= 140_000_000L) return 14;
    return 15;
  }

  /**
   * Upper edge of each bin, matching binForNs; the open last bin reports 200 ms.
   */
  private static long upperNsForBin(int bin) {
    if (bin == 0) return 1_000_000L;
    if (bin == 1) return 2_000_000L;
    if (bin == 2) return 4_000_000L;
    if (bin == 3) return 8_000_000L;
    if (bin == 4) return 12_000_000L;
    if (bin == 5) return 16_000_000L;
    if (bin == 6) return 24_000_000L;
    if (bin == 7) return 32_000_000L;
    if (bin == 8) return 40_000_000L;
    if (bin == 9) return 50_000_000L;
    if (bin == 10) return 60_000_000L;
    if (bin == 11) return 75_000_000L;
    if (bin == 12) return 90_000_000L;
    if (bin == 13) return 110_000_000L;
    if (bin == 14) return 140_000_000L;
    return 200_000_000L;
  }

}
