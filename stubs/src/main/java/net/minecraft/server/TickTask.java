// Stand-in for Minecraft's TickTask (not the real Minecraft): a queued task and the tick it was
// queued on.
package net.minecraft.server;

public class TickTask implements Runnable {
    private final int tick;
    private final Runnable runnable;

    public TickTask(int tick, Runnable runnable) {
        this.tick = tick;
        this.runnable = runnable;
    }

    public int getTick() {
        return tick;
    }

    public Runnable runnable() {
        return runnable;
    }

    @Override
    public void run() {
        runnable.run();
    }
}
