package org.belvadex;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;
import net.minecraftforge.fml.common.Mod;

@Mod("belvadex")
public final class BelvaDexMod {
    /**
     * Tick counter read by every updater. A tick of 0 means not started, and updaters that check
     * tick <= 0 skip it. A "since tick" field holding 0L means unset.
     */
    private static final AtomicLong TICK_ID = new AtomicLong(0L);

    private static volatile long emaBlockEntitiesNs = 0L;
    private static volatile long emaForgeTickHandlersNs = 0L;
    private static volatile long emaModQueuedTasksNs = 0L;


    /**
     * Eight fairness slots; an owner hash of 0 marks a free slot, and compaction frees a slot by
     * zeroing all three parallel arrays.
     */
    private static final int[] fairnessOwnerHashes = new int[8];


    private static final int[] fairnessDeferredStreak = new int[8];
    private static final long[] fairnessLastAllowTick = new long[8];
    private static final int[] intensityOwnerHashes = new int[8];


    private static final int[] intensityCurrentDiv = new int[8];
    private static final int[] intensitySustainDiv = new int[8];
    private static final long[] intensityLastSeenTick = new long[8];
    private static final long[] intensityLastImproveTick = new long[8];
    private static final int[] effectOwnerHashes = new int[8];


    private static final int[] effectCategoryIds = new int[8];
    private static final int[] effectScore = new int[8];
    private static final long[] effectLastObservedTick = new long[8];
    private static final long[] intensityObservedCostNs = new long[8];
    private static final long[] effectBaselineTickNs = new long[8];
    private static final long[] effectBaselineOwnerCostNs = new long[8];

    /**
     * Three rebound slots, indexed in parallel; a slot is free when its owner or category id is 0.
     */
    private static final int[] reboundCategoryIds = new int[3];
    private static final int[] reboundOwnerHashes = new int[3];
    private static final long[] reboundReliefStartTick = new long[3];
    private static final long[] reboundBaselineOwnerCostNs = new long[3];
    private static final long[] reboundLowestSeenOwnerCostNs = new long[3];
    private static final boolean[] reboundTrackingActive = new boolean[3];




    private static volatile int blockEntityShardDivisor = 1;
    private static volatile int throttledBlockEntityOwnerHash = 0;
    private static volatile long throttledBlockEntityOwnerCostNs = 0L;
    private static volatile long runtimeSessionId = 0L;
    private static volatile boolean runtimeSettled = false;
    private static volatile int globalEffectScore = 0;
    private static volatile int throttledForgeTickOwnerHash = 0;
    private static volatile long throttledForgeTickOwnerCostNs = 0L;
    private static volatile int forgeTickShardDivisor = 1;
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



    private static volatile int dominantRealCategory = 0;
    private static volatile long dominantRealCategorySinceTick = 0L;
    private static volatile int degradeNeedScore = 0;
    private static volatile int selfAuditScore = 0;
    private static volatile long selfAuditLastTick = 0L;
    private static volatile int auditDegradeEntries = 0;
    private static volatile int auditContextResets = 0;
    private static volatile int auditDuplicateHooks = 0;
    private static volatile int auditIncoherentWindows = 0;
    private static volatile int auditStableWindows = 0;
    private static volatile boolean lastAuditGlobalDegrade = false;
    private static volatile int lastAuditDominantCategory = 0;
    private static volatile int recoveryMode = 0; // 0=normal, 1=recovery-safe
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

    /**
     * Resets only category 3 state. The dominant category is cleared only when it is 3, so a
     * dominance held by another category survives.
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
        // A negative slot index means no rebound slot is held for category 3.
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
     * Category ids 1, 2 and 3 select the block entity, Forge tick and queued task tables. An entry
     * is freed when its owner is gone from that table, or when it is older than 160 ticks and its
     * score lies within -1..1. A stale entry with a stronger score is kept.
     */
    private static void strongCompactEffectTable() {
        long tick = TICK_ID.get();
        for (int i = 0; i < 8; i++) {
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

            boolean deadScore = Math.abs(effectScore[i]) <= 1;
            boolean stale = (tick - effectLastObservedTick[i]) > 160L;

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

    private static void strongCompactIntensityTable() {
        long tick = TICK_ID.get();
        for (int i = 0; i < 8; i++) {
            int owner = intensityOwnerHashes[i];
            if (owner == 0) {
                continue;
            }

            // An intensity entry survives if its owner appears in any of the three tables. It is
            // also dropped when stale and costing under 120_000 ns (0.12 ms).
            boolean alive = ownerPresentInTaskTable(owner) || ownerPresentInBlockEntityTable(owner) || ownerPresentInForgeTable(owner);
            boolean stale = (tick - intensityLastSeenTick[i]) > 160L;
            boolean weak = intensityObservedCostNs[i] < 120_000L;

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

    private static void strongCompactFairnessTable() {
        long tick = TICK_ID.get();
        for (int i = 0; i < 8; i++) {
            int owner = fairnessOwnerHashes[i];
            if (owner == 0) {
                continue;
            }

            // A fairness entry lives only while its owner is the current throttled owner of some
            // category. Staleness is measured from its last allowed tick, with no cost or score
            // exemption.
            boolean alive = owner == throttledBlockEntityOwnerHash
                    || owner == throttledForgeTickOwnerHash
                    || owner == throttledQueuedTaskOwnerHash;

            boolean stale = (tick - fairnessLastAllowTick[i]) > 160L;

            if (!alive || stale) {
                fairnessOwnerHashes[i] = 0;
                fairnessDeferredStreak[i] = 0;
                fairnessLastAllowTick[i] = 0L;
            }
        }
    }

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
                // The throttled owner keeps its rebound slot even after it leaves its table, so
                // relief can still be measured after throttling takes effect.
                alive = owner == throttledBlockEntityOwnerHash || ownerPresentInBlockEntityTable(owner);
            } else if (category == 2) {
                alive = owner == throttledForgeTickOwnerHash || ownerPresentInForgeTable(owner);
            } else if (category == 3) {
                alive = owner == throttledQueuedTaskOwnerHash || ownerPresentInTaskTable(owner);
            } else {
                alive = false;
            }

            boolean stale = (tick - reboundReliefStartTick[i]) > 160L;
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

    private static void normalizeOrphanCategoryStates() {
        // An orphaned owner is cleared only when its divisor is back to 1, so a category that is
        // still sharding keeps its state.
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
            // Math.min with 0 drops positive priority but keeps negative priority as a standing
            // penalty.
            realPriorityBlockEntities = Math.min(realPriorityBlockEntities, 0);
            realPriorityForgeTick = Math.min(realPriorityForgeTick, 0);
            realPriorityQueuedTasks = Math.min(realPriorityQueuedTasks, 0);
        }

        // With no throttled owner, positive rebound and cross-shift scores decay by 1 per
        // compaction pass. Example: at one pass per 128 ticks, a score of 3 reaches 0 after 384
        // ticks. Negative values are left unchanged.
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

        // A negative priority is cleared only when nothing in the category is throttled and the
        // category is not usable.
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

    private static void strongCompactRare() {
        long tick = TICK_ID.get();
        // Runs once every 128 ticks, including tick 0. The tables are compacted before the
        // category states are normalized, so owner checks see the pruned tables.
        if ((tick % 128L) != 0L) {
            return;
        }
        strongCompactEffectTable();
        strongCompactIntensityTable();
        strongCompactFairnessTable();
        strongCompactReboundTable();
        normalizeOrphanCategoryStates();
        noteStrongCompactionSample();
    }

    private static void updateDominantRealCategory() {
        // Any degraded, critical or recovery state forces "no dominant category" before candidates
        // are considered.
        if (globalDegradeActive() || selfAuditCritical() || recoveryModeActive()) {
            dominantRealCategory = 0;
            dominantRealCategorySinceTick = 0L;
            return;
        }
        int candidate = bestRealCategoryCandidate();
        int current = dominantRealCategory;

        if (candidate == current) {
            // Restamps a dominant category whose start tick was cleared, so the 80-tick hold can
            // be measured.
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

        // Hysteresis. Example: with a current score of 4, a candidate switches at once only at 10
        // or more. After 80 held ticks any higher score wins, and a current score of 0 or less
        // always yields.
        boolean candidateClearlyBetter = candidateScore >= (currentScore + 6);
        boolean currentWeak = currentScore <= 0;
        boolean heldEnough = held >= 80L;

        // Switching to "none" waits for the hold period unless the current category is already
        // weak.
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
        // Sample ids 121..123 carry the dominant category, keyed by that category's throttled
        // owner.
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
        // Keeps the audit score within -12..12, so bad (-4) and critical (-8) can both be left
        // again in a bounded number of windows.
        return Math.max(-12, Math.min(12, value));
    }

    private static void updateSelfAudit() {
        long tick = TICK_ID.get();
        if (tick <= 0L) {
            return;
        }
        // Audits once per 64 ticks. The first eligible window only records the baseline and scores
        // nothing.
        if ((tick % 64L) != 0L) {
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
            selfAuditScore -= 2;
            badWindow = true;
        }
        if (auditContextResets >= 2) {
            selfAuditScore -= 2;
            badWindow = true;
        }
        // Duplicate hooks cost at most 3 per window. The worst single window is -2-2-3-2 = -9,
        // which alone crosses the critical threshold of -8.
        if (auditDuplicateHooks >= 1) {
            selfAuditScore -= Math.min(3, auditDuplicateHooks);
            badWindow = true;
        }
        if (auditIncoherentWindows >= 2) {
            selfAuditScore -= 2;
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

            // A stable window earns +1; otherwise the score drifts one step toward 0. A bad window
            // gets neither.
            if (stable) {
                auditStableWindows++;
                selfAuditScore++;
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
        // The per-window counters are reset here, so each audit judges only the last 64 ticks.
        auditDegradeEntries = 0;
        auditContextResets = 0;
        auditDuplicateHooks = 0;
        auditIncoherentWindows = 0;
    }

    /**
     * Adds at most +1 per call once three stable windows have been counted, and only while the
     * score is negative.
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
        return recoveryMode == 1;
    }

    /**
     * Records when the critical audit state began. Leaving it clears the start, so entering
     * recovery needs an unbroken critical run.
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
     * Drops all throttling and divisors and empties the fairness table. Need scores keep only
     * their negative part. The effect, intensity and rebound tables are left untouched.
     */
    private static void enterRecoveryMode() {
        recoveryMode = 1;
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

    private static void updateRecoveryMode() {
        long tick = TICK_ID.get();
        if (tick <= 0L) {
            return;
        }

        if (recoveryMode == 0) {
            // Recovery starts after 192 ticks of continuous critical audit, about three audit
            // windows.
            if (selfAuditCriticalSinceTick > 0L && (tick - selfAuditCriticalSinceTick) >= 192L) {
                enterRecoveryMode();
            }
            return;
        }

        long held = tick - recoveryModeSinceTick;
        boolean heldEnough = held >= 160L;
        // Leaving recovery needs a score of at least -1, far above the critical -8, which keeps
        // the mode from toggling.
        boolean healthyEnough = runtimeSettled
                && !isSuppressedRuntimeWindow()
                && selfAuditScore >= -1
                && !selfAuditCritical()
                && globalEffectScore >= -1
                && auditIncoherentWindows == 0;

        if (heldEnough && healthyEnough) {
            recoveryMode = 0;
            recoveryModeSinceTick = 0L;
            // Clearing the critical start makes re-entry wait a full 192 ticks again.
            selfAuditCriticalSinceTick = 0L;
        }
    }

    private static boolean selfAuditBad() {
        return selfAuditScore <= -4;
    }

    private static boolean selfAuditCritical() {
        return selfAuditScore <= -8;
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
     * Stricter than the normalize step. A dominant category also needs a throttled owner, not just
     * positive priority.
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
     * Snapshots the current EMAs and tick as the reference for cross-category comparisons.
     */
    private static void seedCrossCategoryBaseline() {
        crossBaselineBlockEntitiesNs = emaBlockEntitiesNs;
        crossBaselineForgeHandlersNs = emaForgeTickHandlersNs;
        crossBaselineQueuedTasksNs = emaModQueuedTasksNs;
        crossBaselineTickId = TICK_ID.get();
    }

}
