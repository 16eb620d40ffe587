package org.belvadex;
import net.minecraftforge.fml.common.Mod;

@Mod("belvadex")
public final class BelvaDexMod {
    /**
     * This starts at 50_000_000 ns, below softEnter, so the controller begins in state 0.
     */
    private static volatile long emaTickNs = 50_000_000L;
    private static volatile long emaBlockEntitiesNs = 0L;

    private static volatile int state = 0;
    private static volatile int stateHold = 0;
    private static volatile int relaxHold = 0;

    /**
     * This is kept within 1_200 to 10_000 by smoothTargetBpsValue.
     */
    private static volatile int smoothedTargetBps = 10_000;

    private static volatile int pendingState = 0;
    private static volatile int pendingStateTicks = 0;

    private static volatile int blockEntityDominanceSamples = 0;

    /**
     * A hash of 0 means no owner, and every containment gate and note refuses it.
     */
    private static volatile int throttledBlockEntityOwnerHash = 0;
    private static volatile long throttledBlockEntityOwnerCostNs = 0L;

    private static volatile long runtimeSessionId = 0L;

    private static volatile boolean runtimeSettled = false;
    private static volatile int runtimeContextKind = 0;
    private static volatile boolean runtimeContextInitialized = false;

    private static volatile int globalEffectScore = 0;

    private static volatile boolean capabilityBlockEntities = false;
    private static volatile boolean capabilityQueuedTasks = false;
    private static volatile boolean capabilityForgeTickHandlers = false;

    private static volatile int throttledForgeTickOwnerHash = 0;
    private static volatile long throttledForgeTickOwnerCostNs = 0L;
    private static volatile int forgeTickDominanceSamples = 0;

    private static volatile int throttledQueuedTaskOwnerHash = 0;
    private static volatile long throttledQueuedTaskOwnerCostNs = 0L;
    private static volatile int modTaskDominanceSamples = 0;

    private static volatile int blockEntityNeedScore = 0;
    private static volatile int forgeTickNeedScore = 0;
    private static volatile int queuedTaskNeedScore = 0;

    private static volatile int realPriorityBlockEntities = 0;
    private static volatile int realPriorityForgeTick = 0;
    private static volatile int realPriorityQueuedTasks = 0;

    private static volatile int dominantRealCategory = 0;

    private static volatile int auditDuplicateHooks = 0;
    private static volatile int auditIncoherentWindows = 0;

    private static void notePartialRuntimeSample() {
        if (isSuppressedRuntimeWindow()) return;
        if (runtimeSessionId == 0L) return;

        int partial = activeCapabilityCount();

        // Counts of 5 or more are not recorded as partial.
        if (partial >= 5) return;

        dedupPerSession(9, activeCapabilityCount(), 40L);
    }

    private static void noteUnknownContextSample() {
        if (runtimeSessionId == 0L) return;
        // This is recorded only while the context is uninitialized or its kind is 0.
        if (runtimeContextInitialized && runtimeContextKind != 0) return;

        dedupPerSession(61, 1, 80L);
    }

    private static void noteContextResetSample(int mask) {
        if (runtimeSessionId == 0L) return;
        if (mask == 0) return;

        dedupPerSession(60, mask, 80L);
    }

    private static void noteDuplicateHookSample(int oneBasedHook) {
        if (runtimeSessionId == 0L) return;
        if (isSuppressedRuntimeWindow()) return;

        auditDuplicateHooks++;

        dedupPerSession(40 + oneBasedHook, oneBasedHook, 60L);
    }

    private static void noteIncoherentCapabilitySample(int mask) {
        if (runtimeSessionId == 0L) return;
        if (isSuppressedRuntimeWindow()) return;
        if (mask == 0) return;

        auditIncoherentWindows++;

        dedupPerSession(10, mask, 40L);
    }

    private static void noteGlobalPlaceboSample() {
        if (runtimeSessionId == 0L) return;

        // This is recorded only from -4 down, while penalties start at -3.
        if (globalEffectScore <= -4) {
            dedupPerSession(70, globalEffectScore, 80L);
        }
    }

    private static void noteIneffectiveContainmentSample(int category, int ownerHash) {
        if (isTargetingSuppressedWindow()) return;
        if (runtimeSessionId == 0L) return;
        if (ownerHash == 0) return;

        int score = containmentEffectScore(category, ownerHash);
        if (score <= -3) {
            // Categories 1 to 3 map to keys 21 to 23, and the other notes use the same offset
            // scheme.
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

    private static void noteControllerOscillationSample() {
        if (runtimeSessionId == 0L) return;

        // This fires when a candidate has waited 6 or more ticks without being adopted.
        if (pendingState != state && pendingStateTicks >= 6) {
            dedupPerSession(90, pendingState, 80L);
        }
    }

    /**
     * The globalEffectScore branches are exclusive, but the two audit raises stack on top of them.
     * At -5 with both audits failing, 6_000 becomes 8_300, and results are always capped at
     * 10_000.
     */
    private static int applyGlobalEffectPenalty(int raw) {
        int out = raw;

        if (globalEffectScore <= -5) {
            out = Math.min(10_000, out + 900);
        } else if (globalEffectScore <= -3) {
            out = Math.min(10_000, out + 500);
        } else if (globalEffectScore >= 4 && state != 0) {
            // A good effect score lowers the value only while some state is active, never below
            // 1_200.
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
     * With phaseFrac capped at 0.50, a 400_000 ns owner at 0.30 yields 120_000 ns, below the
     * 180_000 gate, and at 0.60 yields 200_000. The cap means an owner needs at least 360_000 ns
     * to ever reach 180_000, so costs from 350_000 up to 360_000 pass the cost gate but never this
     * one.
     */
    private static long estimatedRecoverableTickNs(long ownerCostNs, double phaseFrac) {
        if (ownerCostNs <= 0L || phaseFrac <= 0.0) return 0L;

        // Only part of the owner's cost is counted as recoverable tick time.
        double est = ownerCostNs * Math.min(0.50, phaseFrac);

        if (est <= 0.0) return 0L;

        // A NaN fraction gets past both checks and the cast turns it into 0.
        return (long) est;
    }

    /**
     * The score saturates at ±8. When both flags are set or neither is, it decays one step toward
     * 0.
     */
    private static int stepNeedScore(int current, boolean dominant, boolean weak) {
        if (dominant && !weak) return Math.min(8, current + 1);
        if (weak && !dominant) return Math.max(-8, current - 1);

        if (current > 0) return current - 1;
        if (current < 0) return current + 1;

        return 0;
    }

    /**
     * States 0 and 1 share the 32-tick hold, and any unknown state also falls back to 32.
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
     * 50_000_000 with unknownFrac 0.20 becomes 50_900_000. That keeps state 0 (softEnter is
     * 51_000_000), but a current state of 1 holds (softExit is 49_200_000). The result may jump
     * several levels at once.
     */
    private static int desiredStateFromTickLoad(long ema, double unknownFrac) {
        long effectiveEma = ema;

        if (unknownFrac >= 0.25) {
            effectiveEma += 1_500_000L;
        } else if (unknownFrac >= 0.18) {
            effectiveEma += 900_000L;
        }

        final int cur = state;

        final long softEnter = 51_000_000L;
        final long softExit = 49_200_000L;

        final long hardEnter = 53_500_000L;
        final long hardExit = 51_200_000L;

        final long extremeEnter = 57_000_000L;
        final long extremeExit = 54_200_000L;

        final long meltdownEnter = 62_000_000L;
        final long meltdownExit = 58_000_000L;

        if (cur >= 4) {
            if (effectiveEma >= meltdownExit) return 4;
            if (effectiveEma >= extremeExit) return 3;
            if (effectiveEma >= hardExit) return 2;
            if (effectiveEma >= softExit) return 1;
            return 0;
        }

        if (cur >= 3) {
            if (effectiveEma >= meltdownEnter) return 4;
            if (effectiveEma >= extremeExit) return 3;
            if (effectiveEma >= hardExit) return 2;
            if (effectiveEma >= softExit) return 1;
            return 0;
        }

        if (cur >= 2) {
            if (effectiveEma >= meltdownEnter) return 4;
            if (effectiveEma >= extremeEnter) return 3;
            if (effectiveEma >= hardExit) return 2;
            if (effectiveEma >= softExit) return 1;
            return 0;
        }

        if (cur >= 1) {
            if (effectiveEma >= meltdownEnter) return 4;
            if (effectiveEma >= extremeEnter) return 3;
            if (effectiveEma >= hardEnter) return 2;
            if (effectiveEma >= softExit) return 1;
            return 0;
        }

        if (effectiveEma >= meltdownEnter) return 4;
        if (effectiveEma >= extremeEnter) return 3;
        if (effectiveEma >= hardEnter) return 2;
        if (effectiveEma >= softEnter) return 1;

        return 0;
    }

    /**
     * Raising the state needs only a stable candidate. Lowering it also needs the current state to
     * have been held for minHoldTicksForState. A change of desired level restarts the candidate
     * count at 1.
     */
    private static void updateGlobalStateStable() {
        long ema = emaTickNs;
        double unknownFrac = unknownPressureFraction();

        int desired = desiredStateFromTickLoad(ema, unknownFrac);

        int cur = state;

        if (desired == cur) {
            pendingState = cur;
            pendingStateTicks = 0;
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
        // The candidate must repeat for a quarter of the current state's hold, at least 3 ticks: 8
        // for states 0 and 1, 12 for state 2, and 16 for states 3 and 4.
        boolean candidateStableEnough = pendingStateTicks >= Math.max(3, minHold / 4);

        // Escalation skips currentHeldEnough so load spikes are answered without waiting out the
        // hold.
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
            // Dropping to 0 starts the relax count, since it is 0 while any state is active.
            relaxHold = (desired == 0) ? Math.min(1_000_000, relaxHold + 1) : 0;

            pendingState = desired;
            pendingStateTicks = 0;
        } else {
            stateHold = Math.min(1_000_000, stateHold + 1);
        }
    }

    /**
     * This moves a quarter of the gap per call. From 10_000 toward 6_000 the next value is 9_000.
     * An upward gap of 1 to 3 would shift to 0, so it steps by 1 instead.
     */
    private static int smoothTargetBpsValue(int targetBps) {
        int prev = smoothedTargetBps;

        int delta = targetBps - prev;
        int next = prev + (delta >> 2);

        if (targetBps > prev && next == prev) {
            next = prev + 1;
        } else if (targetBps < prev && next == prev) {
            next = prev - 1;
        }

        // The clamp runs after the step, so an out-of-range target still leaves the stored value
        // within 1_200 to 10_000.
        if (next < 1_200) next = 1_200;
        if (next > 10_000) next = 10_000;

        smoothedTargetBps = next;
        return next;
    }

    private static boolean usableBlockEntities() {
        return capabilityBlockEntities;
    }

    private static boolean usableForgeTickHandlers() {
        return capabilityForgeTickHandlers;
    }

    private static boolean usableQueuedTasks() {
        return capabilityQueuedTasks;
    }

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

        // Another dominant category blocks this one unless this one's priority is within 6 of it.
        // With a dominant score of 20, a priority of 13 is refused and 14 is allowed.
        if (dominantRealCategory != 0
                && dominantRealCategory != 1
                && (realPriorityBlockEntities + 6 < scoreForRealCategory(dominantRealCategory))) {
            return false;
        }

        // This needs at least two net dominant steps from updateContainmentNeedScores. The gates
        // above mirror beDominant there and must stay in step with it.
        return blockEntityNeedScore >= 2;
    }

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
                && (realPriorityForgeTick + 6 < scoreForRealCategory(dominantRealCategory))) {
            return false;
        }

        return forgeTickNeedScore >= 2;
    }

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
                && (realPriorityQueuedTasks + 6 < scoreForRealCategory(dominantRealCategory))) {
            return false;
        }

        return queuedTaskNeedScore >= 2;
    }

    /**
     * The early returns come before any stepping. Leaving targeting resets the scores to 0, while
     * recovery, critical audit and global degrade only cap them at 0 and keep negative history.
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

        // While a state change is pending, positive scores lose one before stepping, so
        // containment does not build up during a controller transition.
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

        // The weak cut-offs are 70% of the 0.180 fraction and 75% of the 180_000 ns gate. Between
        // them and the dominant thresholds, neither flag is set and stepNeedScore decays the score
        // toward 0.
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

        // The adjustment below runs after stepping. A non-dominant category that stepped up from 3
        // to 4 falls back to 3, so it cannot climb while another category dominates.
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
}
