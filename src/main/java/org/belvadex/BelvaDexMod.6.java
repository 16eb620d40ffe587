package org.belvadex;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicLong;
import net.minecraftforge.fml.common.Mod;

/**
 * Tracks per-owner tick cost in small fixed tables keyed by owner hashes, where 0 marks an empty
 * slot. Only the single-value fields are volatile; the tables have no locking.
 */
@Mod("belvadex")
public final class BelvaDexMod {
        private static final AtomicLong TICK_ID = new AtomicLong(0L);

        /**
         * Each table is a set of parallel arrays, and one index refers to the same owner in every
         * array of the set.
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

        private static final int[] dedupKeys = new int[16];
        private static final long[] dedupLastTick = new long[16];

        private static final int[] reboundOwnerHashes = new int[3];
        private static final long[] reboundReliefStartTick = new long[3];
        private static final long[] reboundBaselineOwnerCostNs = new long[3];
        private static final long[] reboundLowestSeenOwnerCostNs = new long[3];
        private static final boolean[] reboundTrackingActive = new boolean[3];
        private static volatile long runtimeSessionId = 0L;
        private static volatile boolean runtimeSettled = false;
        private static volatile int throttledForgeTickOwnerHash = 0;
        private static volatile long throttledForgeTickOwnerCostNs = 0L;
        private static volatile long lockedForgeTickOwnerSinceTick = 0L;
        private static volatile int throttledQueuedTaskOwnerHash = 0;
        private static volatile long throttledQueuedTaskOwnerCostNs = 0L;
        private static volatile long lockedQueuedTaskOwnerSinceTick = 0L;

        private static void recordQueuedTaskOwnerSample(int ownerHash, long durationNs) {
                if (isTargetingSuppressedWindow()) return;
                if (ownerHash == 0 || durationNs <= 0L) return;
                int slot = -1;
                int oldestSlot = 0;
                for (int i = 0; i < 8; i++) {
                        // A match anywhere in the table wins over an earlier empty slot, which is
                        // why the loop keeps scanning after finding one.
                        if (queuedTaskOwnerHashes[i] == ownerHash) {
                                slot = i;
                                break;
                        }
                        if (queuedTaskOwnerHashes[i] == 0 && slot < 0) {
                                slot = i;
                        }
                        // The eviction fallback is the slot with the smallest accumulated cost,
                        // not the least recently used one.
                        if (queuedTaskOwnerAccumNs[i] < queuedTaskOwnerAccumNs[oldestSlot]) {
                                oldestSlot = i;
                        }
                }

                if (slot < 0) {
                        slot = oldestSlot;
                }
                // Resetting on takeover stops a new owner from inheriting the evicted owner's
                // totals.
                if (queuedTaskOwnerHashes[slot] != ownerHash) {
                        queuedTaskOwnerHashes[slot] = ownerHash;
                        queuedTaskOwnerAccumNs[slot] = 0L;
                        queuedTaskOwnerHits[slot] = 0;
                }

                queuedTaskOwnerAccumNs[slot] += durationNs;
                queuedTaskOwnerHits[slot]++;

                // Every 64 ticks, decay all entries by a quarter and free the empty ones.
                long id = TICK_ID.get();
                if ((id & 63L) == 0L) {
                        for (int i = 0; i < 8; i++) {
                                // Integer decay keeps three quarters and rounds down, so 1000 ns
                                // becomes 750 and a hit count of 1 becomes 0. A slot is freed only
                                // once both reach zero. Each sample recorded during a tick that is
                                // a multiple of 64 applies the decay again.
                                queuedTaskOwnerAccumNs[i] = (queuedTaskOwnerAccumNs[i] * 3L) >>> 2;
                                queuedTaskOwnerHits[i] = (queuedTaskOwnerHits[i] * 3) >>> 2;
                                if (queuedTaskOwnerHits[i] == 0 && queuedTaskOwnerAccumNs[i] == 0L) {
                                        queuedTaskOwnerHashes[i] = 0;
                                }
                        }
                }
        }

        private static int stableOwnerHash(String owner) {
                // 0 is reserved as the empty-slot marker in every table, so a real hash of 0 is
                // remapped to 1.
                if (owner == null || owner.isEmpty()) return 0;
                int h = owner.hashCode();
                return h == 0 ? 1 : h;
        }

        private static long nextSessionId() {
                long x = System.nanoTime();
                long mixed = x ^ (x << 13) ^ (x >>> 7) ^ (x << 17);
                // A session id of 0 means no session; noteDominantCauseSample skips samples until
                // one is set.
                return mixed == 0L ? 1L : mixed;
        }

        // 64-bit finalizer mix of kind, owner and session id.
        private static int mixSessionKey(int kind, int ownerHash) {
                long s = runtimeSessionId;
                // The kind goes in the high 32 bits. The session id makes the same owner map to a
                // different key in each session.
                long mixed = ((long) kind << 32) ^ ownerHash ^ s;
                mixed ^= (mixed >>> 33);
                mixed *= 0xff51afd7ed558ccdL;
                mixed ^= (mixed >>> 33);
                mixed *= 0xc4ceb9fe1a85ec53L;
                mixed ^= (mixed >>> 33);
                return (int) mixed;
        }

        private static boolean dedupPerSession(int kind, int ownerHash, long minGapTicks) {
                // Returns true when this key was not seen within minGapTicks and records the tick.
                // For example, with a gap of 20 and last 100, tick 115 returns false and tick 120
                // returns true.
                int key = mixSessionKey(kind, ownerHash);
                long tick = TICK_ID.get();
                int empty = -1;
                int weakest = 0;
                long weakestTick = dedupLastTick[0];
                for (int i = 0; i < 16; i++) {
                        if (dedupKeys[i] == key) {
                                long last = dedupLastTick[i];
                                if (tick - last < minGapTicks) return false;
                                dedupLastTick[i] = tick;
                                return true;
                        }
                        if (dedupKeys[i] == 0 && empty < 0) empty = i;
                        // When no key matches and no slot is empty, the entry with the oldest tick
                        // is evicted.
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

        private static void compactDedupRare() {
                long tick = TICK_ID.get();
                if ((tick & 31L) != 0L) return;
                for (int i = 0; i < 16; i++) {
                        if (dedupKeys[i] == 0) continue;
                        // Entries idle for more than 200 ticks are cleared, checked only on ticks
                        // that are multiples of 32.
                        if (tick - dedupLastTick[i] > 200L) {
                                dedupKeys[i] = 0;
                                dedupLastTick[i] = 0L;
                        }
                }
        }

        private static int stableBlockEntityOwnerHash(Object ticker) {
                if (ticker == null) return 0;
                // Keyed by class name, so all instances of one type share a slot.
                String className = ticker.getClass().getName();
                return stableOwnerHash(className);
        }
        private static boolean isForgeTickEvent(Object event) {
                if (event == null) return false;

                // Matching by name on the whole superclass chain covers TickEvent and its nested
                // subclasses without linking against the class.
                for (Class<?> cls = event.getClass(); cls != null; cls = cls.getSuperclass()) {
                        String name = cls.getName();
                        if ("net.minecraftforge.event.TickEvent".equals(name)
                                || name.startsWith("net.minecraftforge.event.TickEvent$")) {
                                return true;
                        }
                }

                return false;
        }

        private static Object readFieldValue(Object target, String fieldName) {
                if (target == null || fieldName == null || fieldName.isEmpty()) return null;
                Class<?> cls = target.getClass();
                while (cls != null) {
                        try {
                                // getDeclaredField sees only one class's own fields, so
                                // superclasses are walked. The nearest declaration wins. A missing
                                // field and a null value both return null.
                                Field field = cls.getDeclaredField(fieldName);
                                field.setAccessible(true);
                                return field.get(target);
                        } catch (ReflectiveOperationException ignored) {
                                cls = cls.getSuperclass();
                        }
                }

                return null;
        }

        private static Object unwrapQueuedTask(Object task) {
                if (task == null) return null;

                // A non-null runnable field is charged instead of the wrapper, so the wrapper
                // class does not become the owner.
                Object wrapped = readFieldValue(task, "runnable");
                if (wrapped != null) return wrapped;

                return task;
        }

        private static boolean isLikelyModTaskClassName(String className) {
                if (className == null || className.isEmpty()) return false;

                // Platform, game, loader and this mod's own classes are excluded, so only other
                // code is charged. A result of 0 makes the sampler ignore the task.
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

        private static String normalizeOwnerName(String raw) {
                if (raw == null) return "";
                String out = raw.trim();
                // The order matters: "ASM: " is stripped before "class ". For example, "ASM:
                // a.B@1f" becomes "a.B". A leading '@' is left as is.
                if (out.startsWith("ASM: ")) out = out.substring(5).trim();
                if (out.startsWith("class ")) out = out.substring(6).trim();

                int atIndex = out.indexOf('@');
                if (atIndex > 0) out = out.substring(0, atIndex).trim();
                return out;
        }

        private static String extractForgeAsmReadableOwner(String readable) {
                String normalized = normalizeOwnerName(readable);
                // Everything from the first space on is dropped, so "a.B c" becomes "a.B".
                int space = normalized.indexOf(' ');
                if (space > 0) normalized = normalized.substring(0, space);
                return normalized;
        }

        private static String tryInvokeListenerName(Object listener) {
                if (listener == null) return "";
                try {
                        // getMethod finds only public methods. Any reflective failure or
                        // non-String result gives "".
                        Method method = listener.getClass().getMethod("listenerName");
                        Object value = method.invoke(listener);
                        return value instanceof String s ? s : "";
                } catch (ReflectiveOperationException ignored) {
                        return "";
                }
        }

        private static int resolveForgeListenerOwnerHash(Object listener) {
                if (listener == null) return 0;

                // Owners are resolved in preference order: the wrapped delegate (recursively), the
                // readable string, the listener name, then the listener's own class. For any
                // non-null listener the final fallback is a non-empty class name, so the result is
                // never 0.
                Object wrapped = readFieldValue(listener, "wrap");
                if (wrapped != null && wrapped != listener) {
                        int nested = resolveForgeListenerOwnerHash(wrapped);
                        if (nested != 0) return nested;
                }

                Object readableValue = readFieldValue(listener, "readable");
                if (readableValue instanceof String readable) {
                        String owner = extractForgeAsmReadableOwner(readable);
                        int writableHash = stableOwnerHash(owner);
                        if (writableHash != 0) return writableHash;
                }

                String listenerName = normalizeOwnerName(tryInvokeListenerName(listener));
                // The generic ASM handler name is skipped because it would lump every ASM listener
                // into one owner.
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

        private static void updateTargetedForgeTickOwner() {
                // Before the runtime is settled, any lock is cleared and no owner is targeted.
                if (!runtimeSettled) {
                        throttledForgeTickOwnerHash = 0;
                        throttledForgeTickOwnerCostNs = 0L;
                        lockedForgeTickOwnerSinceTick = 0L;
                        return;
                }
                int dominantHash = 0;
                long dominantNs = 0L;
                for (int i = 0; i < 8; i++) {
                        // Only owners with at least 3 hits compete. Ranking uses the accumulated
                        // nanoseconds, and a tie keeps the earlier slot.
                        if (forgeTickOwnerHashes[i] == 0 || forgeTickOwnerHits[i] < 3) continue;
                        long avg = forgeTickOwnerAccumNs[i];
                        if (avg > dominantNs) {
                                dominantNs = avg;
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

                // When the lock moves, the previous owner's fairness state is reset and this
                // category's rebound tracking is cleared. This keeps state measured for one owner
                // from being applied to another.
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
                        // A non-dominant locked owner keeps its last recorded cost.
                        throttledForgeTickOwnerCostNs = lockedHash == dominantHash ? dominantNs : currentNs;
                        lockedForgeTickOwnerSinceTick = TICK_ID.get();
                } else if (lockedHash == dominantHash) {
                        throttledForgeTickOwnerCostNs = dominantNs;
                }

                if (throttledForgeTickOwnerHash != 0) {
                        noteDominantCauseSample(2, throttledForgeTickOwnerHash);
                }
        }

        private static void updateTargetedQueuedTaskOwner() {
                if (!runtimeSettled) {
                        throttledQueuedTaskOwnerHash = 0;
                        throttledQueuedTaskOwnerCostNs = 0L;
                        lockedQueuedTaskOwnerSinceTick = 0L;
                        return;
                }
                int dominantHash = 0;
                long dominantNs = 0L;
                for (int i = 0; i < 8; i++) {
                        if (queuedTaskOwnerHashes[i] == 0 || queuedTaskOwnerHits[i] < 3) continue;
                        long avg = queuedTaskOwnerAccumNs[i];
                        if (avg > dominantNs) {
                                dominantNs = avg;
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

                // Same switch handling as the Forge tick path, for category 3.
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

        private static int fairnessSlotForOwner(int ownerHash) {
                if (ownerHash == 0) return -1;
                int empty = -1;
                int weakest = 0;
                long weakestTick = fairnessLastAllowTick[0];
                for (int i = 0; i < 8; i++) {
                        if (fairnessOwnerHashes[i] == ownerHash) return i;
                        // The lookup claims a slot for unknown owners. A new slot starts with a
                        // last allow of 0, meaning never allowed. Eviction takes the slot with the
                        // oldest last allow.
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
                if (streak >= 2) {
                        fairnessDeferredStreak[slot] = 0;
                        fairnessLastAllowTick[slot] = tick;
                        return false;
                }
                // The streak resets if more than three ticks have passed since the last allowed
                // run. For example, last allow 100 resets at tick 104. A last allow of 0 means
                // never allowed, so no reset happens.
                if (lastAllow > 0L && tick > lastAllow + 3L) {
                        fairnessDeferredStreak[slot] = 0;
                }

                return true;
        }

        private static void recordFairnessDeferred(int ownerHash) {
                if (globalDegradeActive()) return;
                if (recoveryModeActive()) return;
                if (!runtimeSettled) return;
                int slot = fairnessSlotForOwner(ownerHash);
                if (slot < 0) return;
                // The deferral streak is capped at 3.
                fairnessDeferredStreak[slot] = Math.min(3, fairnessDeferredStreak[slot] + 1);
        }

        private static void recordFairnessAllowed(int ownerHash) {
                if (globalDegradeActive()) return;
                if (recoveryModeActive()) return;
                if (!runtimeSettled) return;
                int slot = fairnessSlotForOwner(ownerHash);
                if (slot < 0) return;
                fairnessDeferredStreak[slot] = 0;
                fairnessLastAllowTick[slot] = TICK_ID.get();
        }

        private static void decayFairnessStateRare() {
                long tick = TICK_ID.get();
                if ((tick % 32L) != 0L) return;
                for (int i = 0; i < 8; i++) {
                        if (fairnessOwnerHashes[i] == 0) continue;
                        // Every 32 ticks the streak drops by one. Idle slots are freed after more
                        // than 128 ticks since their last allow, but never-allowed slots are not
                        // freed here.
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

        private static int intensitySlotForOwner(int ownerHash) {
                if (ownerHash == 0) return -1;
                int empty = -1;
                int weakest = 0;
                long weakestTick = intensityLastSeenTick[0];
                for (int i = 0; i < 8; i++) {
                        if (intensityOwnerHashes[i] == ownerHash) return i;
                        if (intensityOwnerHashes[i] == 0 && empty < 0) empty = i;
                        if (intensityLastSeenTick[i] < weakestTick) {
                                weakestTick = intensityLastSeenTick[i];
                                weakest = i;
                        }
                }

                int slot = empty >= 0 ? empty : weakest;
                // A new owner starts at divisor 1 with last seen 0, which makes it the first
                // eviction candidate until it is noted.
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
                // A higher request takes effect immediately and sets the floor to at least 2. A
                // lower request only refreshes the improve tick and lifts the floor to at most 2.
                // For example, with current 4 and desired 3, current stays 4 and sustain becomes
                // max(sustain, 2).
                if (desired > intensityCurrentDiv[slot]) {
                        intensityCurrentDiv[slot] = desired;
                        intensitySustainDiv[slot] = Math.max(2, desired);
                        intensityLastImproveTick[slot] = tick;
                } else if (desired > 1) {
                        intensitySustainDiv[slot] = Math.max(intensitySustainDiv[slot], Math.min(desired, 2));
                        intensityLastImproveTick[slot] = tick;
                }
        }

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
                if (seenAgo > 256L || cost < 250_000L) {
                        intensityOwnerHashes[slot] = 0;
                        // A freed slot holds divisor 0. Reclaiming it through
                        // intensitySlotForOwner sets the divisors back to 1.
                        intensityCurrentDiv[slot] = 0;
                        intensitySustainDiv[slot] = 0;
                        intensityLastSeenTick[slot] = 0L;
                        intensityLastImproveTick[slot] = 0L;
                        intensityObservedCostNs[slot] = 0L;
                        return 1;
                }

                // The divisor steps down by one per 96 ticks without a fresh pressure note, never
                // below the sustain floor. For example, current 6 with sustain 2 reaches 5 after
                // 96 ticks, then 4, and stops at 2.
                if (improveAgo > 96L && intensityCurrentDiv[slot] > intensitySustainDiv[slot]) {
                        intensityCurrentDiv[slot]--;
                        intensityLastImproveTick[slot] = tick;
                }

                if (intensityCurrentDiv[slot] < intensitySustainDiv[slot]) {
                        intensityCurrentDiv[slot] = intensitySustainDiv[slot];
                }

                return Math.max(1, intensityCurrentDiv[slot]);
        }

        private static void autonomousCompactionRare() {
                // Fairness decay runs on every call and gates itself to multiples of 32. The owner
                // tables are compacted only every 64 ticks.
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

        private static void noteDominantCauseSample(int causeCategory, int ownerHash) {
                if (isTargetingSuppressedWindow()) return;
                // The check passes only once a session id has been set. Repeats of the same cause
                // within 20 ticks are filtered out.
                if (runtimeSessionId == 0L) return;
                dedupPerSession(causeCategory, ownerHash, 20L);
        }
}
