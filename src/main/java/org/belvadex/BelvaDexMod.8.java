package org.belvadex;

import java.util.concurrent.atomic.AtomicLong;
import net.minecraftforge.fml.common.Mod;

@Mod("belvadex")
public final class BelvaDexMod {
    private static final AtomicLong TICK_ID = new AtomicLong(0L);

    /**
     * Starting at 50 ms puts the average inside the weak-need range and below the strong-need
     * threshold of updateGlobalDegradeNeed.
     */
    private static volatile long emaTickNs = 50_000_000L;
    private static volatile long emaBlockEntitiesNs = 0L;

    // Per-owner cost tables for each fine category
    private static final int[] blockEntityOwnerHashes = new int[8];
    private static final long[] blockEntityOwnerAccumNs = new long[8];
    private static final int[] blockEntityOwnerHits = new int[8];

    private static final int[] forgeTickOwnerHashes = new int[8];
    private static final long[] forgeTickOwnerAccumNs = new long[8];
    private static final int[] forgeTickOwnerHits = new int[8];

    private static final int[] queuedTaskOwnerHashes = new int[8];
    private static final long[] queuedTaskOwnerAccumNs = new long[8];
    private static final int[] queuedTaskOwnerHits = new int[8];

    // Per-owner intensity state
    private static final int[] intensityOwnerHashes = new int[8];
    /**
     * Parallel to intensityOwnerHashes; a hash of 0 marks the slot free, and compactIntensityTable
     * assumes exactly 8 entries.
     */
    private static final int[] intensityCurrentDiv = new int[8];
    private static final int[] intensitySustainDiv = new int[8];
    private static final long[] intensityLastSeenTick = new long[8];
    private static final long[] intensityLastImproveTick = new long[8];
    private static final long[] intensityObservedCostNs = new long[8];

    // Category-specific containment memory.
    private static final int[] effectOwnerHashes = new int[8];
    private static final int[] effectCategoryIds = new int[8];
    private static final int[] effectScore = new int[8];
    private static final long[] effectLastObservedTick = new long[8];
    private static final long[] effectBaselineTickNs = new long[8];
    private static final long[] effectBaselineOwnerCostNs = new long[8];
    /**
     * One slot per category, indexed through reboundSlotForCategory.
     */
    private static final int[] reboundCategoryIds = new int[3];
    private static final int[] reboundOwnerHashes = new int[3];
    private static final long[] reboundReliefStartTick = new long[3];
    private static final long[] reboundBaselineOwnerCostNs = new long[3];
    private static final long[] reboundLowestSeenOwnerCostNs = new long[3];
    private static final boolean[] reboundTrackingActive = new boolean[3];

    private static volatile int blockEntityShardDivisor = 1;
    private static volatile int blockEntityDominanceSamples = 0;
    private static volatile int throttledBlockEntityOwnerHash = 0;
    private static volatile long throttledBlockEntityOwnerCostNs = 0L;
    private static volatile long lockedBlockEntityOwnerSinceTick = 0L;

    private static volatile boolean runtimeSettled = false;
    private static volatile double globalBaselineUnknownFrac = 0.0;
    private static volatile int globalEffectScore = 0;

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

    // Category ids: 0 = none, 1 = block entities, 2 = forge tick handlers, 3 = queued tasks
    private static volatile int blockEntityNeedScore = 0;
    private static volatile int forgeTickNeedScore = 0;
    private static volatile int queuedTaskNeedScore = 0;
    private static volatile int realPriorityBlockEntities = 0;
    private static volatile int realPriorityForgeTick = 0;
    private static volatile int realPriorityQueuedTasks = 0;
    private static volatile int dominantRealCategory = 0;
    private static volatile long dominantRealCategorySinceTick = 0L;
    private static volatile int degradeMode = 0;
    private static volatile long degradeModeSinceTick = 0L;
    private static volatile int degradeNeedScore = 0;
    private static volatile int auditDegradeEntries = 0;

    private static volatile int blockEntityReboundScore = 0;
    private static volatile int forgeTickReboundScore = 0;
    private static volatile int queuedTaskReboundScore = 0;

    private static volatile int blockEntityCrossShiftScore = 0;
    private static volatile int forgeTickCrossShiftScore = 0;
    private static volatile int queuedTaskCrossShiftScore = 0;

    /**
     * Releases a locked owner once its cost is below 0.25 ms, or once containment has scored -4 or
     * lower and the lock has been held for more than 80 ticks. Resetting the divisor to 1 ends
     * sharding for that category.
     */
    private static void pruneStaleLockedOwners() {
        long tick = TICK_ID.get();
        if (throttledBlockEntityOwnerHash != 0) {
            // This call can claim or evict an effect slot as a side effect of effectSlotFor.
            int score = containmentEffectScore(1, throttledBlockEntityOwnerHash);
            if (throttledBlockEntityOwnerCostNs < 250_000L || (score <= -4 && (tick - lockedBlockEntityOwnerSinceTick) > 80L)) {
                throttledBlockEntityOwnerHash = 0;
                throttledBlockEntityOwnerCostNs = 0L;
                lockedBlockEntityOwnerSinceTick = 0L;
                blockEntityShardDivisor = 1;
            }
        }
        if (throttledForgeTickOwnerHash != 0) {
            int score = containmentEffectScore(2, throttledForgeTickOwnerHash);
            if (throttledForgeTickOwnerCostNs < 250_000L || (score <= -4 && (tick - lockedForgeTickOwnerSinceTick) > 80L)) {
                throttledForgeTickOwnerHash = 0;
                throttledForgeTickOwnerCostNs = 0L;
                lockedForgeTickOwnerSinceTick = 0L;
                forgeTickShardDivisor = 1;
            }
        }
        if (throttledQueuedTaskOwnerHash != 0) {
            int score = containmentEffectScore(3, throttledQueuedTaskOwnerHash);
            if (throttledQueuedTaskOwnerCostNs < 250_000L || (score <= -4 && (tick - lockedQueuedTaskOwnerSinceTick) > 80L)) {
                throttledQueuedTaskOwnerHash = 0;
                throttledQueuedTaskOwnerCostNs = 0L;
                lockedQueuedTaskOwnerSinceTick = 0L;
                queuedTaskShardDivisor = 1;
            }
        }
    }

    /**
     * Halves the table per 7/8 decay step only over time; all three arrays must have the same
     * length and be indexed in parallel, and hash 0 marks a free slot.
     */
    private static void compactOwnerTable(int[] hashes, long[] accum, int[] hits) {
        for (int i = 0; i < hashes.length; i++) {
            if (hashes[i] != 0) {
                // decay so old owners fade
                accum[i] = (accum[i] * 7L) >>> 3;
                hits[i] = (hits[i] * 7) >>> 3;
                // Because hits are scaled by 7/8 and shifted, an owner with a single hit drops to
                // 0 and is evicted on the first pass (1*7>>>3 = 0); two hits survive once (2*7>>>3
                // = 1). Likewise 36,000 ns decays to 31,500 ns and falls under the 32,000 ns
                // floor.
                if (hits[i] <= 0 || accum[i] < 32_000L) {
                    hashes[i] = 0;
                    accum[i] = 0L;
                    hits[i] = 0;
                }
            }
        }
    }

    /**
     * Slots unseen for more than 256 ticks are cleared outright. Others have their observed cost
     * decayed by 7/8 per call and are cleared once it is below 62,500 ns and the owner has been
     * unseen for more than 96 ticks.
     */
    private static void compactIntensityTable() {
        long tick = TICK_ID.get();
        for (int i = 0; i < 8; i++) {
            if (intensityOwnerHashes[i] == 0) {
                continue;
            }
            long seenAgo = tick - intensityLastSeenTick[i];
            if (seenAgo > 256L) {
                intensityOwnerHashes[i] = 0;
                intensityCurrentDiv[i] = 0;
                intensitySustainDiv[i] = 0;
                intensityLastSeenTick[i] = 0L;
                intensityLastImproveTick[i] = 0L;
                intensityObservedCostNs[i] = 0L;
                continue;
            }
            intensityObservedCostNs[i] = (intensityObservedCostNs[i] * 7L) >>> 3;
            if (intensityObservedCostNs[i] < 62_500L && seenAgo > 96L) {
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
     * Lookup with a side effect: if no slot matches, an empty one is claimed, or else the one with
     * the lowest last-observed tick is overwritten and its score reset to 0. Even a read through
     * containmentEffectScore can therefore evict another owner's memory. Returns -1 for category 0
     * or owner 0.
     */
    private static int effectSlotFor(int categoryId, int ownerHash) {
        if (categoryId <= 0 || ownerHash == 0) {
            return -1;
        }
        int empty = -1;
        int oldest = 0;
        long oldestTick = effectLastObservedTick[0];
        for (int i = 0; i < 8; i++) {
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
        // Empty slots are preferred over the oldest one, so live memory is only evicted once all 8
        // slots are taken.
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
        // Only the first baseline is kept; later calls are no-ops until noteContainmentOutcome
        // rebaselines the slot.
        if (effectBaselineTickNs[slot] == 0L) {
            effectBaselineTickNs[slot] = emaTickNs;
            effectBaselineOwnerCostNs[slot] = ownerCostNs;
            effectLastObservedTick[slot] = tick;
        }
    }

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
        // A slot with no baseline yet is seeded here and not scored, so the first outcome never
        // moves the score.
        if (baselineTick <= 0L || baselineOwner <= 0L) {
            effectBaselineTickNs[slot] = emaTickNs;
            effectBaselineOwnerCostNs[slot] = ownerCostNs;
            effectLastObservedTick[slot] = tick;
            return;
        }
        long currentTick = emaTickNs;
        // Margins: the tick average must drop by more than 0.25 ms, or the owner cost by more than
        // 0.1 ms, to count as improvement.
        boolean tickImproved = currentTick + 250_000L < baselineTick;
        boolean ownerImproved = ownerCostNs + 100_000L < baselineOwner;
        boolean unknownWorsened = unknownPressureFraction() > globalBaselineUnknownFrac + 0.08D;
        // A hard failure is the tick average rising by more than 0.4 ms while the owner cost did
        // not fall, or the unknown share rising more than 0.08 above the global baseline.
        boolean failedHard = (currentTick > baselineTick + 400_000L && ownerCostNs >= baselineOwner) || unknownWorsened;

        // Improvement is checked first, so it wins even when the unknown share worsened in the
        // same call. Both improvement and hard failure rebaseline, so each later outcome is judged
        // against the latest state.
        if (tickImproved || ownerImproved) {
            effectScore[slot] = Math.min(8, effectScore[slot] + 1);
            effectBaselineTickNs[slot] = currentTick;
            effectBaselineOwnerCostNs[slot] = ownerCostNs;
            effectLastObservedTick[slot] = tick;
        } else if (failedHard) {
            effectScore[slot] = Math.max(-8, effectScore[slot] - 2);
            effectBaselineTickNs[slot] = currentTick;
            effectBaselineOwnerCostNs[slot] = ownerCostNs;
            effectLastObservedTick[slot] = tick;
        } else if (tick - effectLastObservedTick[slot] >= 40L) {
            effectScore[slot] = Math.max(-8, effectScore[slot] - 1);
            effectLastObservedTick[slot] = tick;
        }
    }

    private static int containmentEffectScore(int categoryId, int ownerHash) {
        int slot = effectSlotFor(categoryId, ownerHash);
        if (slot < 0) {
            return 0;
        }
        return effectScore[slot];
    }


    /**
     * Maps category ids 1..3 to indexes 0..2 of the three-element rebound arrays; any other id
     * gives -1.
     */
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
     * Clamps to [-8, 8]; an unknown category id is silently ignored.
     */
    private static void setReboundScore(int categoryId, int score) {
        int clamped = Math.max(-8, Math.min(8, score));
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
        int clamped = Math.max(-8, Math.min(8, score));
        if (categoryId == 1) {
            blockEntityCrossShiftScore = clamped;
        } else if (categoryId == 2) {
            forgeTickCrossShiftScore = clamped;
        } else if (categoryId == 3) {
            queuedTaskCrossShiftScore = clamped;
        }
    }

    private static int clampPriorityScore(int value) {
        return Math.max(-64, Math.min(64, value));
    }

    /**
     * The early returns give distinct floors (-64 not usable, -60 no locked owner, -56 owner under
     * 0.175 ms), so a caller can tell the cause from the value.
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
            return -64;
        }
        if (ownerHash == 0) {
            return -60;
        }
        if (ownerCostNs < 175_000L) {
            return -56;
        }

        // Example: frac 0.4 gives round(12.8) = 13, cost 900,000 ns gives 5, need 2 gives 6,
        // effect 1 gives 2, and 10 dominance samples are capped at 8, for 34 in total. Rebound and
        // cross-shift scores only subtract when negative; positive values add nothing.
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

        // During recovery no category may score above 0, so bestRealCategoryCandidate, which needs
        // at least 6, selects none.
        if (recoveryModeActive()) {
            realPriorityBlockEntities = Math.min(realPriorityBlockEntities, 0);
            realPriorityForgeTick = Math.min(realPriorityForgeTick, 0);
            realPriorityQueuedTasks = Math.min(realPriorityQueuedTasks, 0);
        }
    }

    /**
     * Comparisons are strict, so ties go to the lower category id. A best score under 6 yields 0
     * (none).
     */
    private static int bestRealCategoryCandidate() {
        int bestCategory = 0;
        int bestScore = -64;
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
     * Returns true when any gate is closed, or when no category scores above 0, or when no
     * dominant category is set.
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

    private static void updateGlobalDegradeNeed() {
        if (!runtimeSettled || isSuppressedRuntimeWindow()) {
            degradeNeedScore = 0;
            return;
        }
        long tickNs = emaTickNs;
        double unknownFrac = unknownPressureFraction();
        // 53 ms is just over the 50 ms tick budget that emaTickNs starts at; 50.5 ms and below
        // counts as weak need.
        boolean strongNeed = tickNs >= 53_000_000L
                && noFineCategoryIsTrustworthy()
                && (unknownFrac >= 0.16D || globalEffectScore <= -2 || activeCapabilityCount() < 4);
        boolean weakNeed = tickNs <= 50_500_000L
                || (!noFineCategoryIsTrustworthy() && dominantRealCategory != 0 && globalEffectScore >= 0);
        degradeNeedScore = stepNeedScore(degradeNeedScore, strongNeed, weakNeed);
    }

    private static void updateGlobalDegradeMode() {
        long tick = TICK_ID.get();
        // Entry needs a need score of at least 3. Clearing the dominant category and capping the
        // priorities at 0 stops fine-grained targeting at once, without waiting for the next
        // priority update.
        if (degradeMode == 0) {
            if (degradeNeedScore >= 3) {
                degradeMode = 1;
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
        // Exit needs both a need score of -2 or lower and at least 96 ticks in the mode, which
        // keeps the mode from flapping.
        long held = tick - degradeModeSinceTick;
        boolean heldEnough = held >= 96L;
        if (degradeNeedScore <= -2 && heldEnough) {
            degradeMode = 0;
            degradeModeSinceTick = 0L;
        }
    }

    private static boolean globalDegradeActive() {
        return degradeMode == 1;
    }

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
        return -64;
    }


    /**
     * The first slot with a matching hash decides. An owner only counts as present with at least
     * one hit and 120,000 ns accumulated, which is stricter than the 32,000 ns eviction floor.
     */
    private static boolean ownerPresentInTable(int ownerHash, int[] hashes, long[] accum, int[] hits) {
        if (ownerHash == 0) {
            return false;
        }
        for (int i = 0; i < hashes.length; i++) {
            if (hashes[i] == ownerHash) {
                return hits[i] > 0 && accum[i] >= 120_000L;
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
     * The priority is reset to the neutral 0, not to the -64 floor. The dominant category is
     * cleared only when it is this one, so another category's lock is left intact.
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
        // The rebound slot is indexed 0..2, unlike the category ids 1..3.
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
}
