package org.belvadex;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import net.minecraftforge.fml.common.Mod;

@Mod("belvadex")
public final class BelvaDexMod {

  private static final List<GarbageCollectorMXBean> GC_BEANS = ManagementFactory.getGarbageCollectorMXBeans();

  private static final AtomicBoolean ARMED = new AtomicBoolean(false);
  private static final AtomicBoolean SAFE_MODE = new AtomicBoolean(false);
  private static final AtomicLong TICK_ID = new AtomicLong(0);

  private static volatile long emaTickNs = 50_000_000L;
  private static volatile long emaBlockEntitiesNs = 0L;
  private static final int[] blockEntityOwnerHashes = new int[8];
  private static final long[] blockEntityOwnerAccumNs = new long[8];
  private static final int[] blockEntityOwnerHits = new int[8];
  private static final int[] fairnessDeferredStreak = new int[8];
  private static final long[] fairnessLastAllowTick = new long[8];

  private static final int[] reboundOwnerHashes = new int[3];
  private static final long[] reboundReliefStartTick = new long[3];
  private static final long[] reboundBaselineOwnerCostNs = new long[3];
  private static final long[] reboundLowestSeenOwnerCostNs = new long[3];
  private static final boolean[] reboundTrackingActive = new boolean[3];

  private static int spikePos = 0;
  /**
   * Each counter below equals the number of ring entries with its bit set. They change only in
   * pushSpike, which removes an overwritten sample before adding the new one.
   */
  private static final byte[] spikeRing = new byte[64];
  private static int softSpikes = 0;
  private static int hardSpikes = 0;
  private static int extremeSpikes = 0;
  private static int meltdownSpikes = 0;
  private static volatile int state = 0;

  private static volatile int blockEntityShardDivisor = 1;
  private static volatile int entityShardDivisor = 1;
  private static volatile int blockEntityDominanceSamples = 0;
  private static volatile int throttledBlockEntityOwnerHash = 0;
  private static volatile long throttledBlockEntityOwnerCostNs = 0L;
  private static volatile long lockedBlockEntityOwnerSinceTick = 0L;

  private static volatile boolean runtimeSettled = false;
  private static volatile int globalEffectScore = 0;
  private static volatile boolean capabilityBlockEntities = false;

  private static volatile int throttledForgeTickOwnerHash = 0;
  private static volatile int forgeTickShardDivisor = 1;

  private static volatile int throttledQueuedTaskOwnerHash = 0;
  private static volatile int queuedTaskShardDivisor = 1;
  private static volatile int blockEntityNeedScore = 0;

  private static volatile long lastGcTotalMs = 0L;
  private static volatile long emaGcNs = 0L;

  /**
   * Picks the slot with the highest accumulated cost among those with at least 3 hits. Because the
   * comparison is strict, ties keep the earlier slot. Until runtime settles, any lock is cleared.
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
      // When the lock holds someone other than the best candidate, the previous cost is kept.
      throttledBlockEntityOwnerCostNs = (chosen == bestHash) ? bestCost : currentCost;
      lockedBlockEntityOwnerSinceTick = TICK_ID.get();
    } else if (chosen == bestHash) {
      throttledBlockEntityOwnerCostNs = bestCost;
    }

    if (throttledBlockEntityOwnerHash != 0) {
      noteDominantCauseSample(1, throttledBlockEntityOwnerHash);
    }
  }

  private static void updateBlockEntityShardDivisor() {
    // These two exits also clear the owner. The suppressed-window and score exits below keep the
    // owner and only disable sharding.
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

    // Saturates within 0..8. It rises while phase 2 dominates at 60% or more and decays otherwise.
    if (dominant == 2 && frac >= 0.60) {
      if (blockEntityDominanceSamples < 8) blockEntityDominanceSamples++;
    } else if (blockEntityDominanceSamples > 0) {
      blockEntityDominanceSamples--;
    }

    updateTargetedBlockEntityOwner();
    int desiredDiv = 1;
    if (shouldContainBlockEntitiesNow() && getReboundScore(1) > -3 && getCrossShiftScore(1) > -3) {
      // Lower states need a larger block-entity share: 60% in state 4, 68% in state 3, 78% in
      // state 2. Other states never shard, and the divisor is at most 2.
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
      int adjustedDiv = desiredDiv;
      // Any of the three scores at -3 or lower cancels sharding for this owner.
      if (score <= -3 || getReboundScore(1) <= -3 || getCrossShiftScore(1) <= -3) {
        adjustedDiv = 1;
      } else if (score >= 2 && desiredDiv > 1) {
        adjustedDiv = desiredDiv;
      }
      noteOwnerPressure(throttledBlockEntityOwnerHash, throttledBlockEntityOwnerCostNs, adjustedDiv);
      // The applied divisor comes from sustainedDivForOwner, not directly from adjustedDiv.
      blockEntityShardDivisor = sustainedDivForOwner(throttledBlockEntityOwnerHash);
    } else {
      blockEntityShardDivisor = 1;
    }
  }

  private static void updateEntityShardDivisor() {
    entityShardDivisor = 1;
  }

  /**
   * Matches by name, so the class named by fqcn never has to be loaded. Only superclasses are
   * walked, not interfaces. A null type gives false.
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

  private static boolean isPlayerEntity(Object entity) {
    if (entity == null) return false;
    Class<?> type = entity.getClass();
    return inheritsFromNamed(type, "net.minecraft.world.entity.player.Player")
        || inheritsFromNamed(type, "net.minecraft.server.level.ServerPlayer");
  }

  public static boolean shouldRunEntityTick(Object entity) {
    return true;
  }

  /**
   * Every early exit lets the task run. A task is deferred only when armed, not in safe mode, at
   * tick 240 or later, outside a suppressed window, with div > 1, and owned by the throttled
   * owner.
   */
  public static boolean shouldRunQueuedTask(Object task) {
    if (!ARMED.get()) return true;
    if (SAFE_MODE.get()) return true;
    long id = TICK_ID.get();
    if (id < 240) return true;
    if (isTargetingSuppressedWindow()) return true;
    int div = queuedTaskShardDivisor;
    if (div <= 1) return true;
    if (task == null) return true;

    Object queued = unwrapQueuedTask(task);
    if (queued == null) return true;

    String name = queued.getClass().getName();
    if (!isLikelyModTaskClassName(name)) return true;

    int ownerHash = stableOwnerHash(name);
    // Zero is the "no owner" value throughout, so such tasks are never throttled.
    if (ownerHash == 0) return true;
    if (ownerHash != throttledQueuedTaskOwnerHash) return true;
    // The fairness check comes before bucketing. A forced run counts as allowed, which resets the
    // owner's deferral streak.
    if (!fairnessAllowsDefer(ownerHash)) {
      recordFairnessAllowed(ownerHash);
      return true;
    }

    // Each task runs only on ticks whose slot matches its identity bucket.
    int hash = System.identityHashCode(queued) & 0x7fffffff;
    // The sign bit is masked so the remainder is never negative. With div 2 and id 11, slot is 1,
    // so only tasks with an odd masked hash run this tick.
    int bucket = hash % div;
    int slot = (int) (id % div);
    boolean allow = bucket == slot;
    if (allow) recordFairnessAllowed(ownerHash);
    else recordFairnessDeferred(ownerHash);
    return allow;
  }

  public static boolean shouldRunForgeTickListener(Object listener, Object event) {
    if (!ARMED.get()) return true;
    if (SAFE_MODE.get()) return true;
    if (!isForgeTickEvent(event)) return true;

    long id = TICK_ID.get();
    if (id < 240) return true;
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

    // Same identity bucketing as for tickers. Masking the sign keeps the bucket in 0..div-1 for
    // every listener.
    int hash = System.identityHashCode(listener) & 0x7fffffff;
    int bucket = hash % div;
    int slot = (int) (id % div);
    boolean allow = bucket == slot;
    if (allow) recordFairnessAllowed(ownerHash);
    else recordFairnessDeferred(ownerHash);
    return allow;
  }

  public static boolean shouldRunBlockEntityTicker(Object ticker) {
    if (!ARMED.get()) return true;
    if (SAFE_MODE.get()) return true;
    long id = TICK_ID.get();
    if (id < 240) return true;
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

    // The sign bit is masked so the remainder stays in 0..div-1. With div 2, a ticker whose hash
    // is 7 lands in bucket 1 and runs only on odd tick ids, so each ticker of the throttled owner
    // runs about once every div ticks.
    int hash = System.identityHashCode(ticker) & 0x7fffffff;
    int bucket = hash % div;
    int slot = (int) (id % div);
    boolean allow = bucket == slot;
    if (allow) recordFairnessAllowed(ownerHash);
    else recordFairnessDeferred(ownerHash);
    return allow;
  }

  /**
   * A non-positive originalMax means no limit. For example, (0, 0) gives 1 and (5, 9) gives 5.
   */
  private static int clampBudget(int originalMax, int out) {
    // Always guarantee at least 1 unit of work per pass.
    if (out < 1) out = 1;

    // Never exceed a finite original budget.
    if (originalMax > 0 && out > originalMax) out = originalMax;

    return out;
  }


  private static void updateGcEmaRare(long tickId) {
    // Samples only when the low 8 bits of tickId are zero, once every 256 ticks.
    if ((tickId & 0xFFL) != 0) return;

    long total = 0L;
    // getCollectionTime returns -1 when a collector doesn't report time, so only positive values
    // are summed.
    for (GarbageCollectorMXBean b : GC_BEANS) {
      long t = b.getCollectionTime();
      if (t > 0) total += t;
    }

    long prev = lastGcTotalMs;
    lastGcTotalMs = total;
    long deltaMs = total - prev;

    // The first sample sees all collection time since start, because prev is 0. The clamp to
    // 0..250 ms keeps that sample, or a shrinking total, from swamping the average.
    if (deltaMs < 0) deltaMs = 0;
    if (deltaMs > 250) deltaMs = 250;

    long sampleNs = deltaMs * 1_000_000L;
    long e = emaGcNs;
    if (e == 0L) emaGcNs = sampleNs;
    else emaGcNs = (e * 15L + sampleNs) / 16L;
  }

  private static void pushSpike(long tickNs) {
    byte flags = 0;
    // The thresholds are cumulative, so a 100 ms tick sets flags 7. This keeps meltdownSpikes <=
    // extremeSpikes <= hardSpikes <= softSpikes.
    if (tickNs > 57_499_999L) flags |= 1;
    if (tickNs > 72_500_000L) flags |= 2;
    if (tickNs > 95_000_000L) flags |= 4;
    if (tickNs > 130_000_000L) flags |= 8;

    // Masking with 63 wraps into the 64-slot ring. It still yields 0..63 after spikePos overflows
    // to negative values.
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

  /**
   * min is checked first, so when min > max a value at or above min returns max.
   */
  private static long clampNs(long value, long min, long max) {
    if (value < min) return min;
    return Math.min(value, max);
  }

  /**
   * Saturates at Long.MAX_VALUE instead of wrapping. A zero or negative delta leaves base
   * unchanged.
   */
  private static long safeAddNs(long base, long delta) {
    if (delta <= 0) return base;
    long limit = Long.MAX_VALUE - delta;
    if (base >= limit) return Long.MAX_VALUE;
    return base + delta;
  }

  /**
   * Upper bounds are inclusive, e.g. 45 ms gives bin 9. This table must stay in step with
   * upperNsForBin, which gives 200 ms for the open-ended bin 15.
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
