// Stand-in for Minecraft's LevelTicks (not the real Minecraft): scheduled block or fluid ticks.
// One call runs at most its limit of them, oldest first, and keeps the rest queued. A run of the
// same scheduled tick is queued once with its count, so a large backlog stays small in memory.
package net.minecraft.world.ticks;

import java.util.ArrayDeque;
import java.util.function.BiConsumer;

public class LevelTicks<T> {
    private final ArrayDeque<Run<T>> queue = new ArrayDeque<>();
    private long count;

    public void schedule(T tick) {
        Run<T> last = queue.peekLast();
        if (last == null || last.tick != tick) {
            last = new Run<>(tick);
            queue.add(last);
        }
        last.count++;
        count++;
    }

    public long count() {
        return count;
    }

    /** The stand-in has no block positions: the ticker gets the game time and the queued tick. */
    public void tick(long gameTime, int maxTicks, BiConsumer<Long, T> ticker) {
        for (int run = 0; run < maxTicks && count > 0; run++) {
            Run<T> head = queue.peek();
            if (--head.count == 0) {
                queue.poll();
            }
            count--;
            ticker.accept(gameTime, head.tick);
        }
    }

    private static final class Run<T> {
        final T tick;
        long count;

        Run(T tick) {
            this.tick = tick;
        }
    }
}
