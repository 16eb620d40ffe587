package org.belvadex;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import net.minecraftforge.fml.common.Mod;

@Mod("belvadex")
public final class BelvaDexMod {
    /**
     * This is never below 1.
     */
    private static final int CPU_CORES = Math.max(1, Runtime.getRuntime().availableProcessors());

    // ========== MOD LIFECYCLE FLAGS ==========
    private static final AtomicBoolean ARMED = new AtomicBoolean(false);
    private static final AtomicBoolean SAFE_MODE = new AtomicBoolean(false);
    private static final AtomicLong TICK_ID = new AtomicLong(0L);

    // ========== TIMING CACHES (EMA) ==========
    private static volatile long emaTickNs = 50_000_000L;
    private static volatile long emaScheduledTicksNs = 0L;
    private static volatile long emaBlockEntitiesNs = 0L;
    private static volatile long emaEntitiesNs = 0L;
    private static volatile long emaServerTasksNs = 0L;
    private static volatile long emaForgeTickHandlersNs = 0L;
    private static volatile long emaModQueuedTasksNs = 0L;

    // ========== HISTOGRAM + PERCENTILE ==========
    // A tiny histogram keeps overhead near-zero while providing p95/p99.
    private static final int[] tickHist = new int[16];
    private static int histTicks = 0;
    /**
     * Both percentiles start at the same 50 ms as emaTickNs.
     */
    private static volatile long p95TickNs = 50_000_000L;
    private static volatile long p99TickNs = 50_000_000L;

    // ===== BLOCK ENTITY PER-OWNER SAMPLING =====
    private static final int[] blockEntityOwnerHashes = new int[8];
    private static final long[] blockEntityOwnerAccumNs = new long[8];
    private static final int[] blockEntityOwnerHits = new int[8];

    // ===== FORGE TICK HANDLER PER-OWNER SAMPLING =====
    private static final int[] forgeTickOwnerHashes = new int[8];
    private static final long[] forgeTickOwnerAccumNs = new long[8];
    private static final int[] forgeTickOwnerHits = new int[8];

    // ===== SPIKE COUNTERS =====
    private static int softSpikes = 0;
    private static int hardSpikes = 0;
    private static int extremeSpikes = 0;
    private static int meltdownSpikes = 0;

    // ===== STATE MACHINE =====
    // 0 (healthy) up to 4 (most severe); higher states lower the target budget.
    private static volatile int state = 0;

    // Anti-flapping holds
    private static volatile int stateHold = 0;
    private static volatile int relaxHold = 0;

    // ===== EFFECTIVE BUDGET (Basis Points: 10000 = 100%) =====
    private static volatile int effectiveBps = 10_000;

    // ===== RUNTIME CONTEXT / CAPABILITIES =====
    private static volatile int runtimeContextKind = 0; // 0 unknown
    private static volatile boolean runtimeContextInitialized = false;

    private static volatile boolean capabilityScheduledTicks = false;
    private static volatile boolean capabilityBlockEntities = false;
    private static volatile boolean capabilityEntities = false;
    private static volatile boolean capabilityServerTasks = false;
    private static volatile boolean capabilityQueuedTasks = false;
    private static volatile boolean capabilityForgeTickHandlers = false;
    private static volatile int modTaskDominanceSamples = 0;
    private static volatile long emaGcNs = 0L;

    private static volatile long stallGuardEmaTickNs = 50_000_000L;
    private static final AtomicLong stallGuardUntilNs = new AtomicLong(0L);

    private static void updateStallGuard(long tickNs, long nowNs) {
        long prev = stallGuardEmaTickNs;
        // This is an EMA with weight 1/8. For example, prev 50 ms and a 130 ms tick give 60 ms.
        long next = prev + ((tickNs - prev) >> 3);
        stallGuardEmaTickNs = next;

        // Both triggers follow the current percentiles but stay within fixed bounds. With p99 at
        // 60 ms the single-tick trigger is 66 ms, and any p99 under about 31.8 ms gives the 35 ms
        // floor. With p95 at 40 ms the smoothed trigger is 50 ms.
        long tickTriggerNs = clampNs(Math.max(35_000_000L, p99TickNs * 11L / 10L), 35_000_000L, 180_000_000L);
        long emaTriggerNs = clampNs(Math.max(28_000_000L, p95TickNs * 5L / 4L), 28_000_000L, 120_000_000L);
        // The guard is armed when either the single tick or the smoothed time reaches its trigger.
        if (tickNs < tickTriggerNs && next < emaTriggerNs) {
            return;
        }

        // The hold lasts 22 p99 ticks, clamped to 0.35-4 s. A p99 of 50 ms gives 1.1 s.
        long holdNs = clampNs(Math.max(350_000_000L, p99TickNs * 22L), 350_000_000L, 4_000_000_000L);
        long until = safeAddNs(nowNs, holdNs);
        long current;
        // The deadline only ever moves forward. A shorter hold never cuts a running guard short,
        // and when callers race, the later deadline wins.
        do {
            current = stallGuardUntilNs.get();
            if (current >= until) {
                return;
            }
        } while (!stallGuardUntilNs.compareAndSet(current, until));
    }

    private static void recomputePercentilesFromHist() {
        int total = histTicks;
        if (total <= 0) {
            // With no ticks counted in this window, both percentiles fall back to the EMA, kept at
            // 1 ns or more so they are never zero.
            long e = emaTickNs;
            if (e < 1L) e = 1L;
            p95TickNs = e;
            p99TickNs = e;
            return;
        }

        // Ranks are rounded up. With 20 ticks, t95 is 19 and t99 is ceil(19.8) = 20.
        int t95 = (int) Math.ceil(total * 0.95);
        int t99 = (int) Math.ceil(total * 0.99);

        int c = 0;
        long v95 = -1L, v99 = -1L;
        for (int i = 0; i < 16; i++) {
            c += tickHist[i];
            // p95 is taken at the first bin whose running count reaches its rank. The loop stops
            // at the p99 bin, and since t99 >= t95 the p95 bin never comes after it.
            if (v95 < 0L && c >= t95) v95 = upperNsForBin(i);
            if (c >= t99) { v99 = upperNsForBin(i); break; }
        }
        // If no bin reached a rank, both values are still -1 here. These clamps keep p95 at least
        // 1 ns and p99 never below p95.
        if (v95 < 1L) v95 = 1L;
        if (v99 < v95) v99 = v95;
        p95TickNs = v95;
        p99TickNs = v99;

        // Start a new counting window; the bins themselves only decay
        histTicks = 0;
    }

    private static void decayHistograms() {
        // Lightweight exponential forgetting.
        for (int i = 0; i < 16; i++) {
            int t = tickHist[i];
            // shift: t * 63/64
            tickHist[i] = t - (t >> 6);
        }
    }

    private static void updateStateMachine() {
        int desired = classifyState();

        // Escalation is immediate; relaxation is slow.
        int cur = state;
        // Escalation may skip levels in one call, and it reloads both holds.
        if (desired > cur) {
            state = desired;
            stateHold = holdFor(desired);
            relaxHold = relaxFor(desired);
            return;
        }

        int hold = stateHold;
        // While the hold lasts, the state cannot drop and relaxHold does not count down.
        if (hold > 0) {
            stateHold = hold - 1;
            return;
        }

        // Relaxation may also drop several levels at once. relaxHold keeps counting down
        // afterwards and deepens the cut in targetBpsForState.
        if (desired < cur) {
            state = desired;
            stateHold = holdFor(desired);
            relaxHold = Math.max(0, relaxHold - 1);
        } else {
            relaxHold = Math.max(0, relaxHold - 1);
        }
    }

    private static int classifyState() {
        long ema = emaTickNs;
        long p95 = p95TickNs;
        long p99 = p99TickNs;

        // Effective tick time is blended to avoid "only looking at average":
        // each higher percentile pulls the score halfway towards itself.
        long score = ema;
        // Example: ema 40 ms and p95 60 ms give 50 ms, then p99 90 ms lifts the score to 70 ms.
        if (p95 > score) score = (score + p95) >>> 1;
        if (p99 > score) score = (score + p99) >>> 1;

        long gc = emaGcNs;
        if (gc > 0L) {
            // GC time adds at most 15 ms to the score.
            score += Math.min(gc, 15_000_000L);
        }

        // Levels are checked from most severe down, so the first match wins. Level 1 uses >= while
        // the others use >.
        if (meltdownSpikes >= 3 || score > 130_000_000L) {
            return 4;
        }

        if (meltdownSpikes >= 1 || extremeSpikes >= 6 || score > 95_000_000L) {
            return 3;
        }

        if (hardSpikes >= 10 || score > 72_500_000L) {
            return 2;
        }

        if (softSpikes >= 18 || score >= 57_500_000L) {
            return 1;
        }

        return 0;
    }

    private static int holdFor(int st) {
        // Holds are counted in calls to updateStateMachine.
        if (st == 1) return 2;
        if (st == 2) return 3;
        if (st == 3) return 4;
        if (st == 4) return 6;
        return 0;
    }

    private static int relaxFor(int st) {
        if (st == 1) return 6;
        if (st == 2) return 9;
        if (st == 3) return 12;
        if (st == 4) return 16;
        return 0;
    }

    private static void sanitizeStuckPhaseActives() {
        // Intentionally empty.
    }

    private static void updatePhaseCoherence() {
        // Intentionally empty.
    }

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
        // The budget moves at most one step per call. Going from 10000 to 4000 in state 3 takes 16
        // calls (6000 / 380, rounded up).
        effectiveBps = stepToward(cur, tgt, step);
        if (!hasEnoughFineGrainedCapabilities()) {
            notePartialRuntimeSample();
        }
        if (!runtimeContextInitialized || runtimeContextKind == 0) {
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
            // While relaxHold remains, the base is cut by 12 bps per remaining count, up to 220
            // bps, and never below 2200. For example, state 1 with relaxHold 6 gives 7400 - 72 =
            // 7328.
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

        // Phase-based adjustments apply only once a tick time exists and the budget is already
        // below full.
        if (tick > 0L && base < 10_000) {
            // The suppressed window returns early. It skips the dominant-phase rules and the
            // degrade and recovery caps, but still applies the stall-guard cap and the final
            // clamp.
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

            if (dominant == 1) {
                if (scheduledFrac < 0.10) {
                    // Example: scheduledFrac 0.05 raises the base by 600. scheduledFrac 0.40 on
                    // the next branch cuts it by 1000, never below 1800.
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
                if (scheduledFrac < 0.22) {
                    int raise = (int) Math.min(1800.0, (0.22 - scheduledFrac) * 7000.0);
                    base = Math.min(10_000, base + raise);
                }
            }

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

            if (dominant == 4 && modQueuedTasksFrac >= 0.22) {
                // This is a saturating counter in 0..8, updated only on this path.
                modTaskDominanceSamples = Math.min(8, modTaskDominanceSamples + 1);
            } else {
                modTaskDominanceSamples = Math.max(0, modTaskDominanceSamples - 1);
            }

            if (state == 0 && scheduledFrac < 0.20 && blockEntitiesFrac < 0.30 && entitiesFrac < 0.35 && serverTasksFrac < 0.22 && unknownFrac < 0.20) {
                base = Math.min(10_000, base + 150);
            }
        }

        base = applyGlobalEffectPenalty(base);

        if (globalDegradeActive()) {
            int cap = 7600;
            if (selfAuditBad()) {
                cap -= 400;
            }
            if (selfAuditCritical()) {
                cap -= 800;
            }
            if (recoveryModeActive()) {
                cap = Math.min(cap, 6800);
            }
            base = Math.min(base, cap);

            if (unknownFrac > 0.18) {
                base = Math.min(base, cap - 500);
            }
        } else if (recoveryModeActive()) {
            int cap = 6800;
            if (unknownFrac > 0.18) {
                cap -= 400;
            }
            base = Math.min(base, cap);
        }

        // Cap the budget while a recent stall is still guarded
        base = applyStallGuardCap(base, System.nanoTime());

        // The final budget always lies in 1200..10000 bps.
        if (base < 1200) base = 1200;
        if (base > 10_000) base = 10_000;
        return base;
    }

    private static double phaseFraction(long phaseNs, long tickNs) {
        if (phaseNs <= 0L || tickNs <= 0L) {
            return 0.0;
        }
        // A phase longer than the smoothed tick counts as 1.0.
        double f = (double) phaseNs / (double) tickNs;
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

        // Phase codes are 1 scheduled ticks, 2 block entities, 3 entities and 4 server tasks. With
        // strict >, a tie goes to the earlier phase.
        if (capabilityScheduledTicks && scheduled > max) { max = scheduled; phase = 1; }
        if (capabilityBlockEntities && blockEntities > max) { max = blockEntities; phase = 2; }
        if (capabilityEntities && entities > max) { max = entities; phase = 3; }
        if (capabilityServerTasks && serverTasks > max) { max = serverTasks; phase = 4; }

        if (phase == 0 && unknown >= 0.18) {
            return 5;
        }
        // Unknown pressure wins only if it is at least 0.18 and beats the best known phase by more
        // than 0.12.
        if (unknown > max + 0.12 && unknown >= 0.18) {
            return 5;
        }

        // If no phase takes 8% of the tick, none is treated as dominant.
        if (max < 0.08) {
            return 0;
        }
        return phase;
    }

    private static int applyHardwarePressure(int base) {
        // On machines with very few CPU cores, keep the budget lower after pressure.
        long tickRefNs = Math.max(emaTickNs, p95TickNs);
        // These cuts can push the base below the final floor, which the clamp at the end of
        // targetBpsForState restores.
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

    private static int applyStallGuardCap(int base, long nowNs) {
        long until = stallGuardUntilNs.get();
        // An until of 0 means no guard is set.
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

            // Hosts with 4 or fewer cores get a cap 350 lower. The cap never goes below 1800.
            if (CPU_CORES <= 4) cap -= 350;
            if (cap < 1800) cap = 1800;
            return Math.min(base, cap);
        }

        // An expired deadline is cleared by compare-and-set, so a newer deadline stored meanwhile
        // by updateStallGuard is not erased.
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

    public static int computeScheduledTickBudget(int originalMax) {
        // Non-positive limits are returned unchanged, as are all limits when the mod is not armed
        // or is in safe mode.
        if (originalMax <= 0) return originalMax;
        if (!ARMED.get()) return originalMax;
        if (SAFE_MODE.get()) return originalMax;

        long id = TICK_ID.get();
        // No scaling is applied during the first 240 ticks.
        if (id < 240L) return clampBudget(originalMax, originalMax);

        int bps = effectiveBps;
        if (bps >= 10_000) return clampBudget(originalMax, originalMax);

        // 64-bit to avoid overflow; the scaled value is based on at most 200000.
        int capped = originalMax;
        // Scaling uses at most 200000. For example, originalMax 1000000 at 5000 bps gives 100000,
        // not 500000.
        if (capped > 200_000) capped = 200_000;

        long scaled = ((long) capped * (long) bps) / 10_000L;
        // A scaled value of 0 becomes 1.
        int out = (int) (scaled <= 0 ? 1 : scaled);

        // The floor may raise the result above the scaled value, but line 539 keeps it at or under
        // originalMax.
        int floor = dynamicFloor(originalMax);
        if (out < floor) out = floor;

        if (out > originalMax) out = originalMax;
        if (out < 1) out = 1;
        return clampBudget(originalMax, out);
    }

    private static int dynamicFloor(int originalMax) {
        // A minimum floor keeps progress; in states 3 and 4 the floor is raised
        // depending on the dominant phase.
        int base = originalMax >>> 6;
        if (base < 64) base = 64;
        if (base > originalMax) base = originalMax;

        int st = state;
        int dominant = dominantPhase();
        double unknownFrac = unknownPressureFraction();
        if (st == 3 || st == 4) {
            long tick = emaTickNs;
            double scheduledFrac = capabilityScheduledTicks ? phaseFraction(emaScheduledTicksNs, tick) : 0.0;
            if (dominant == 1 && scheduledFrac > 0.35) {
                // The bump is originalMax/32, while line 561 uses originalMax/16. Both are at
                // least 64 and never above originalMax.
                int bump = Math.min(originalMax, Math.max(64, originalMax >>> 5));
                if (bump > base) base = bump;
            } else if (dominant == 2 || dominant == 3 || dominant == 4) {
                int softer = Math.min(originalMax, Math.max(64, originalMax >>> 4));
                if (softer > base) base = softer;
            } else if (dominant == 5 && unknownFrac >= 0.22) {
                int safer = Math.min(originalMax, Math.max(64, originalMax >>> 4));
                if (safer > base) base = safer;
            }
        }
        return base;
    }

    /**
     * This is an 8-slot table. A sample reuses the slot with a matching hash, else the first empty
     * slot, else evicts the slot with the least accumulated time and resets its counters. Hash 0
     * marks an empty slot, so owner 0 is ignored.
     */
    private static void recordBlockEntityOwnerSample(int ownerHash, long durationNs) {
        if (isTargetingSuppressedWindow()) return;
        if (ownerHash == 0 || durationNs <= 0L) return;
        int bestSlot = -1;
        int weakestSlot = 0;
        for (int i = 0; i < 8; i++) {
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
        // On tick ids divisible by 64, time and hits are scaled by 3/4, so a single hit drops to
        // 0. A slot with both at zero is freed.
        if ((id & 63L) == 0L) {
            for (int i = 0; i < 8; i++) {
                blockEntityOwnerAccumNs[i] = (blockEntityOwnerAccumNs[i] * 3L) >>> 2;
                blockEntityOwnerHits[i] = (blockEntityOwnerHits[i] * 3) >>> 2;
                if (blockEntityOwnerHits[i] == 0 && blockEntityOwnerAccumNs[i] == 0L) {
                    blockEntityOwnerHashes[i] = 0;
                }
            }
        }
    }

    /**
     * This follows the same slot, eviction and decay rules as recordBlockEntityOwnerSample.
     */
    private static void recordForgeTickOwnerSample(int ownerHash, long durationNs) {
        if (isTargetingSuppressedWindow()) return;
        if (ownerHash == 0 || durationNs <= 0L) return;
        int bestSlot = -1;
        int weakestSlot = 0;
        for (int i = 0; i < 8; i++) {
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
        if ((id & 63L) == 0L) {
            for (int i = 0; i < 8; i++) {
                forgeTickOwnerAccumNs[i] = (forgeTickOwnerAccumNs[i] * 3L) >>> 2;
                forgeTickOwnerHits[i] = (forgeTickOwnerHits[i] * 3) >>> 2;
                if (forgeTickOwnerHits[i] == 0 && forgeTickOwnerAccumNs[i] == 0L) {
                    forgeTickOwnerHashes[i] = 0;
                }
            }
        }
    }

}
