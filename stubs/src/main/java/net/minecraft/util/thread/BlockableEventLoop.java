// Stand-in for Minecraft's BlockableEventLoop (not the real Minecraft): a queue of tasks that the
// owning thread runs in order. A task that shouldRun refuses stays at the head, with all behind it.
package net.minecraft.util.thread;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

public abstract class BlockableEventLoop<R extends Runnable> implements Executor {
    private final Queue<R> pendingRunnables = new ConcurrentLinkedQueue<>();

    protected abstract R wrapRunnable(Runnable runnable);

    protected abstract boolean shouldRun(R task);

    @Override
    public void execute(Runnable runnable) {
        pendingRunnables.add(wrapRunnable(runnable));
    }

    public Iterable<R> pendingTasks() {
        return pendingRunnables;
    }

    public void runAllTasks() {
        while (pollTask()) {
        }
    }

    public boolean pollTask() {
        R task = pendingRunnables.peek();
        if (task == null || !shouldRun(task)) {
            return false;
        }
        pendingRunnables.remove();
        doRunTask(task);
        return true;
    }

    protected void doRunTask(R task) {
        task.run();
    }
}
