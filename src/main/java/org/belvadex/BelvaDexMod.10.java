package org.belvadex;
import java.util.concurrent.atomic.AtomicLong;
import net.minecraftforge.fml.common.Mod;

// This file is an excerpt of the class BelvaDexMod. It shows the part that checks for cross-category
// shifts, tracks rebound relief and decays the related scores, locks and replaces owners, and
// updates the shard divisors for Forge tick handlers and queued mod tasks.
// The following members are declared in other parts of the class and are used here:
//   private static boolean isTargetingSuppressedWindow()
//   private static boolean shouldAllowTargetedContainment()
//   private static double phaseFraction(long phaseNs, long tickNs)
//   private static double forgeTickHandlersFraction()
//   private static double modQueuedTaskFraction()
//   private static int dominantPhase()
//   private static void updateTargetedForgeTickOwner()
//   private static void updateTargetedQueuedTaskOwner()
//   private static void noteOwnerPressure(int ownerHash, long costNs, int desiredDiv)
//   private static int sustainedDivForOwner(int ownerHash)
//   private static void noteContainmentNotNeededSample(int categoryId, int ownerHash)
//   private static void noteReboundDebtSample(int categoryId, int ownerHash)
//   private static void noteCrossShiftSample(int categoryId, int ownerHash)
//   private static boolean shouldContainForgeTickNow()
//   private static boolean shouldContainQueuedTasksNow()
//   private static void noteIneffectiveContainmentSample(int categoryId, int ownerHash)
//   private static void noteContainmentBaseline(int categoryId, int ownerHash, long ownerCostNs)
//   private static void noteContainmentOutcome(int categoryId, int ownerHash, long ownerCostNs)
//   private static int containmentEffectScore(int categoryId, int ownerHash)
//   private static int reboundSlotForCategory(int categoryId)
//   private static int getReboundScore(int categoryId)
//   private static void setReboundScore(int categoryId, int score)
//   private static int getCrossShiftScore(int categoryId)
//   private static void setCrossShiftScore(int categoryId, int score)
//   private static boolean globalDegradeActive()
//   private static boolean recoveryModeActive()
//   private static void seedCrossCategoryBaseline()
@Mod("belvadex")
public final class BelvaDexMod {

    private static final AtomicLong TICK_ID = new AtomicLong(0);

    // EMA (nanos)
    private static volatile long emaTickNs = 50_000_000L;            // start ~50ms
    private static volatile long emaBlockEntitiesNs = 0L;
    private static volatile long emaForgeTickHandlersNs = 0L;
    private static volatile long emaModQueuedTasksNs = 0L;
    // containment effect table, one entry per tracked owner
    private static final int[] effectOwnerHashes = new int[8];
    private static final int[] effectCategoryIds = new int[8];
    private static final int[] effectScore = new int[8];
    private static final long[] effectLastObservedTick = new long[8];
    private static final long[] effectBaselineTickNs = new long[8];
    private static final long[] effectBaselineOwnerCostNs = new long[8];

    /**
     * Rebound tracking uses parallel arrays indexed by the slot reboundSlotForCategory returns for
     * categories 1 to 3. A slot follows one owner at a time, and reboundTrackingActive marks an
     * open relief window.
     */
    private static final int[] reboundCategoryIds = new int[3];
    private static final int[] reboundOwnerHashes = new int[3];
    private static final long[] reboundReliefStartTick = new long[3];
    private static final long[] reboundBaselineOwnerCostNs = new long[3];
    private static final long[] reboundLowestSeenOwnerCostNs = new long[3];
    private static final boolean[] reboundTrackingActive = new boolean[3];

    private static volatile int state = 0;
    private static volatile boolean runtimeSettled = false;
    private static volatile int globalEffectScore = 0;
    private static volatile boolean capabilityQueuedTasks = false;
    private static volatile boolean capabilityForgeTickHandlers = false;
    private static volatile int throttledForgeTickOwnerHash = 0;
    private static volatile long throttledForgeTickOwnerCostNs = 0L;
    /**
     * A divisor of 1 means no division; every early exit of the update methods below sets it back
     * to 1.
     */
    private static volatile int forgeTickShardDivisor = 1;
    private static volatile int forgeTickDominanceSamples = 0;
    private static volatile int throttledQueuedTaskOwnerHash = 0;
    private static volatile long throttledQueuedTaskOwnerCostNs = 0L;
    private static volatile int queuedTaskShardDivisor = 1;
    private static volatile int modTaskDominanceSamples = 0;
    private static volatile int forgeTickNeedScore = 0;
    private static volatile int queuedTaskNeedScore = 0;

    // cross-category shift guard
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
     * Scores category 1 (block entities), 2 (Forge tick handlers) and 3 (queued tasks) by how
     * their EMA costs moved since the last baseline. The current values then become the new
     * baseline.
     */
    private static void validateCrossCategoryShift() {
        if (!runtimeSettled) return;
        if (isTargetingSuppressedWindow()) return;
        long tickId = TICK_ID.get();
        if (tickId <= 0) return;

        // A baseline tick id of zero or less means no baseline exists yet; seeding one scores
        // nothing on this call.
        if (crossBaselineTickId <= 0L) {
            seedCrossCategoryBaseline();
            return;
        }

        // Compare against the baseline at most once every 40 ticks.
        if (tickId - crossBaselineTickId < 40L) return;

        // The volatile EMAs are read once so every comparison below uses the same snapshot.
        long beNow = emaBlockEntitiesNs;
        long forgeNow = emaForgeTickHandlersNs;
        long queuedNow = emaModQueuedTasksNs;

        long beBase = crossBaselineBlockEntitiesNs;
        long forgeBase = crossBaselineForgeHandlersNs;
        long queuedBase = crossBaselineQueuedTasksNs;

        double beFrac = phaseFraction(beNow, emaTickNs);
        double forgeFrac = forgeTickHandlersFraction();
        double queuedFrac = modQueuedTaskFraction();

        // A drop must exceed 180_000 ns (0.18 ms), so a base of 1_000_000 needs the current value
        // below 820_000. A zero base never counts as dropped.
        boolean beDropped = (beBase > 0) && (beNow + 180_000L < beBase);
        boolean forgeDropped = (forgeBase > 0) && (forgeNow + 180_000L < forgeBase);
        boolean queuedDropped = (queuedBase > 0) && (queuedNow + 180_000L < queuedBase);

        // A rise is either more than 0.18 ms in absolute cost or more than 6 percentage points of
        // tick share. Both shares are taken against the current emaTickNs, not the tick EMA from
        // baseline time.
        boolean beRaised = (beNow > beBase + 180_000L) || (beFrac > phaseFraction(beBase, emaTickNs) + 0.06);
        boolean forgeRaised = (forgeNow > forgeBase + 180_000L) || (forgeFrac > phaseFraction(forgeBase, emaTickNs) + 0.06);
        boolean queuedRaised = (queuedNow > queuedBase + 180_000L) || (queuedFrac > phaseFraction(queuedBase, emaTickNs) + 0.06);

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

        // The baseline moves to the current values after every comparison, so each check sees only
        // the change over the last 40 or more ticks.
        crossBaselineBlockEntitiesNs = beNow;
        crossBaselineForgeHandlersNs = forgeNow;
        crossBaselineQueuedTasksNs = queuedNow;
        crossBaselineTickId = tickId;
    }

    /**
     * Opens a relief window for an owner about to be divided (desiredDiv above 1). Invalid inputs
     * and suppressed windows leave the slot untouched.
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

        // A different owner takes over the slot and starts a fresh window from its current cost.
        if (reboundOwnerHashes[slot] != ownerHash) {
            reboundCategoryIds[slot] = categoryId;
            reboundOwnerHashes[slot] = ownerHash;
            reboundReliefStartTick[slot] = TICK_ID.get();
            reboundBaselineOwnerCostNs[slot] = ownerCostNs;
            reboundLowestSeenOwnerCostNs[slot] = ownerCostNs;
            reboundTrackingActive[slot] = true;
            return;
        }

        // For the same owner an open window is left as it is, so the relief start tick and
        // baseline are not reset on every call.
        if (!reboundTrackingActive[slot]) {
            reboundReliefStartTick[slot] = TICK_ID.get();
            reboundBaselineOwnerCostNs[slot] = ownerCostNs;
            reboundLowestSeenOwnerCostNs[slot] = ownerCostNs;
            reboundTrackingActive[slot] = true;
        }
    }

    /**
     * Judges an open relief window only for the owner it was opened for; other owners and closed
     * windows are ignored.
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
        // A slot without a baseline is reseeded rather than judged.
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
        // Meaningful relief means the lowest cost seen is more than 0.1 ms below the baseline.
        boolean hadMeaningfulRelief = lowest + 100_000L < baseline;
        // Example: with baseline 600_000, lowest 400_000 and now 500_000, the bound is
        // max(220_000, 480_000) = 480_000, so this counts as a strong return. The 220_000 floor
        // stops a very low lowest cost from turning small costs into returns.
        boolean strongReturn = ownerCostNs >= Math.max(220_000L, (long) (lowest * 1.20D));

        // Relief that quickly turns back into a strong return of the same owner's cost counts
        // against this category; relief that lasts counts in its favour.
        if (desiredDiv > 1 && hadMeaningfulRelief && reliefAge <= 48L && strongReturn) {
            // A quick return costs two points while lasting relief earns only one, so rebounds
            // outweigh successes. Both outcomes close the window and rebase on the current cost,
            // and noteReboundBaseline reopens it once division is wanted again.
            setReboundScore(categoryId, getReboundScore(categoryId) - 2);
            reboundTrackingActive[slot] = false;
            reboundReliefStartTick[slot] = tick;
            reboundBaselineOwnerCostNs[slot] = ownerCostNs;
            reboundLowestSeenOwnerCostNs[slot] = ownerCostNs;
            return;
        }

        // Lasting relief needs more than 48 ticks, a drop of more than 0.14 ms, and a current cost
        // no higher than the baseline.
        if (desiredDiv > 1 && reliefAge > 48L && lowest + 140_000L < baseline && ownerCostNs <= baseline) {
            setReboundScore(categoryId, getReboundScore(categoryId) + 1);
            reboundTrackingActive[slot] = false;
            reboundReliefStartTick[slot] = tick;
            reboundBaselineOwnerCostNs[slot] = ownerCostNs;
            reboundLowestSeenOwnerCostNs[slot] = ownerCostNs;
            return;
        }

        // Once division is no longer wanted, the window closes without changing the score.
        if (desiredDiv <= 1) {
            reboundTrackingActive[slot] = false;
        }
    }

    /**
     * Every 32nd tick, tick 0 included, each rebound score steps one toward zero.
     */
    private static void decayReboundScoresRare() {
        long tick = TICK_ID.get();
        if ((tick % 32L) != 0L) return;
        if (blockEntityReboundScore > 0) blockEntityReboundScore--;
        else if (blockEntityReboundScore < 0) blockEntityReboundScore++;
        if (forgeTickReboundScore > 0) forgeTickReboundScore--;
        else if (forgeTickReboundScore < 0) forgeTickReboundScore++;
        if (queuedTaskReboundScore > 0) queuedTaskReboundScore--;
        else if (queuedTaskReboundScore < 0) queuedTaskReboundScore++;
    }

    /**
     * The same 32-tick decay toward zero, applied to the cross-shift scores.
     */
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
     * A zero candidate never replaces, a zero current owner or one with no positive cost is always
     * replaced, and the same hash is never a replacement.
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

        // Example: a current owner at 1_000_000 needs a candidate of 1_180_000 to pass both tests.
        // For a cheap current owner at 200_000, the ratio needs 236_000 but the margin needs
        // 380_000.
        boolean clearlyHigherByRatio = candidateCostNs >= currentCostNs * 1.18D;
        boolean clearlyHigherByMargin = candidateCostNs >= currentCostNs + 180_000L;
        boolean staleCurrent = heldTicks >= 120L && currentCostNs < candidateCostNs;

        // A freshly locked owner is only replaced by a clearly hotter one; an owner held for
        // longer gives way more easily, also when it has become cheaper than the candidate.
        if (heldTicks < 80L) return clearlyHigherByRatio && clearlyHigherByMargin;
        // From 80 to 119 held ticks either test is enough; from 120 ticks on, any candidate
        // costing more than the current owner wins.
        return (clearlyHigherByRatio && candidateCostNs > currentCostNs)
            || clearlyHigherByMargin
            || staleCurrent;
    }

    /**
     * Returns the owner hash to lock for a category; a zero candidate keeps the current owner,
     * even when that is zero.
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

        // A zero current owner scores 0, so the hysteresis below never applies to it.
        int currentScore = currentHash == 0 ? 0 : containmentEffectScore(categoryId, currentHash);
        int candidateScore = containmentEffectScore(categoryId, candidateHash);

        // A small healthy-score hysteresis: keep a current owner whose containment has helped
        // unless the candidate scores better or costs clearly more.
        if (currentHash != 0 && currentScore >= 2 && candidateScore <= currentScore
            && candidateCostNs < currentCostNs + 180_000L) {
            return currentHash;
        }

        // The age and cost rules decide only when the hysteresis did not hold.
        if (shouldReplaceLockedOwner(currentHash, currentCostNs, lockedSinceTick, candidateHash, candidateCostNs)) {
            return candidateHash;
        }
        return currentHash;
    }

    /**
     * Every 40th tick this frees effect entries not observed for more than 256 ticks or whose
     * baseline owner cost is below 0.2 ms. A zero owner hash marks a free entry.
     */
    private static void compactEffectTableRare() {
        long tick = TICK_ID.get();
        if ((tick % 40L) != 0L) return;
        // The loop bound 8 must match the length of the table arrays.
        for (int i = 0; i < 8; i++) {
            if (effectOwnerHashes[i] == 0) continue;
            long seenAgo = tick - effectLastObservedTick[i];
            long ownerCost = effectBaselineOwnerCostNs[i];
            if (seenAgo > 256L || ownerCost < 200_000L) {
                // All six parallel arrays are cleared together so a reused entry starts with no
                // stale score or baseline.
                effectOwnerHashes[i] = 0;
                effectCategoryIds[i] = 0;
                effectScore[i] = 0;
                effectLastObservedTick[i] = 0L;
                effectBaselineTickNs[i] = 0L;
                effectBaselineOwnerCostNs[i] = 0L;
            }
        }
    }

    private static void updateForgeTickShardDivisor() {
        // Without the capability, or with targeted containment disallowed, division stops and the
        // locked owner is dropped.
        if (!capabilityForgeTickHandlers || !shouldAllowTargetedContainment()) {
            forgeTickShardDivisor = 1;
            throttledForgeTickOwnerHash = 0;
            throttledForgeTickOwnerCostNs = 0L;
            return;
        }
        // A suppressed window or a global effect score of -5 or below only lifts the division; the
        // locked owner is kept.
        if (isTargetingSuppressedWindow()) {
            forgeTickShardDivisor = 1;
            return;
        }
        if (globalEffectScore <= -5) {
            forgeTickShardDivisor = 1;
            return;
        }

        int desiredDiv = 1;
        // Global degrade and recovery mode drop the locked owner as well as the division.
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
        // The dominance count rises while these handlers take at least 14% of the tick and the
        // dominant phase is 4 or 0. Otherwise it falls, and it stays clamped to 0..8.
        if (frac >= 0.14 && (dominant == 4 || dominant == 0)) {
            forgeTickDominanceSamples = Math.min(8, forgeTickDominanceSamples + 1);
        } else {
            forgeTickDominanceSamples = Math.max(0, forgeTickDominanceSamples - 1);
        }
        updateTargetedForgeTickOwner();

        // desiredDiv is only ever 1 or 2 here. A higher state needs a smaller share, and states
        // other than 2, 3 and 4 never divide.
        if (shouldContainForgeTickNow()) {
            // No containment while this category's relief keeps rebounding or shifting elsewhere.
            if (getReboundScore(2) <= -3
                || getCrossShiftScore(2) <= -3) {
                desiredDiv = 1;
            } else if (st == 4 && frac >= 0.16) desiredDiv = 2;
            else if (st == 3 && frac >= 0.20) desiredDiv = 2;
            else if (st == 2 && frac >= 0.26) desiredDiv = 2;
        }
        // These run even when desiredDiv is 1 so that an open relief window can close. A window
        // opened here has age 0 and a lowest cost equal to its baseline, so the observation right
        // after it cannot score that window in the same call.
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
            // The score is read after this tick's baseline and outcome have been noted.
            int score = containmentEffectScore(2, throttledForgeTickOwnerHash);

            // Ineffective containment is sampled regardless of the current score.
            noteIneffectiveContainmentSample(2, throttledForgeTickOwnerHash);
            if (score <= -3 || getReboundScore(2) <= -3 || getCrossShiftScore(2) <= -3) {
                desiredDiv = 1;
            } else if (score >= 2 && desiredDiv > 1) {
                // proven offender: keep the desired divisor
                desiredDiv = desiredDiv;
            }
            // The desired divisor is only recorded as owner pressure. The divisor actually applied
            // is whatever sustainedDivForOwner returns for that owner, not desiredDiv itself.
            noteOwnerPressure(throttledForgeTickOwnerHash, throttledForgeTickOwnerCostNs, desiredDiv);
            forgeTickShardDivisor = sustainedDivForOwner(throttledForgeTickOwnerHash);
        } else {
            forgeTickShardDivisor = 1;
        }
    }

    /**
     * Queued-task counterpart of updateForgeTickShardDivisor, using category 3 and higher share
     * thresholds.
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
        // Dominance here needs at least 20% of the tick.
        if (frac >= 0.20 && (dominant == 4 || dominant == 0)) {
            modTaskDominanceSamples = Math.min(8, modTaskDominanceSamples + 1);
        } else {
            modTaskDominanceSamples = Math.max(0, modTaskDominanceSamples - 1);
        }
        updateTargetedQueuedTaskOwner();

        // Division needs a share of 22%, 28% or 34% for states 4, 3 and 2.
        if (shouldContainQueuedTasksNow()) {
            // Same guard as the Forge tick path: no containment while relief rebounds or shifts.
            if (getReboundScore(3) <= -3
                || getCrossShiftScore(3) <= -3) {
                desiredDiv = 1;
            } else if (st == 4 && frac >= 0.22) desiredDiv = 2;
            else if (st == 3 && frac >= 0.28) desiredDiv = 2;
            else if (st == 2 && frac >= 0.34) desiredDiv = 2;
        }
        // Same order as the Forge tick path: these run even without division so that an open
        // relief window can close.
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
            } else if (score >= 2 && desiredDiv > 1) {
                // proven offender: keep the desired divisor
                desiredDiv = desiredDiv;
            }
            // The applied divisor comes from sustainedDivForOwner, not from desiredDiv directly.
            noteOwnerPressure(throttledQueuedTaskOwnerHash, throttledQueuedTaskOwnerCostNs, desiredDiv);
            queuedTaskShardDivisor = sustainedDivForOwner(throttledQueuedTaskOwnerHash);
        } else {
            queuedTaskShardDivisor = 1;
        }
    }

}
