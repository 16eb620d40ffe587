// Stand-in helper, not a Minecraft class: the work of each stand-in tick, task or listener is a
// busy-wait of its cost, so a tick really takes as long as its parts say.
package net.minecraft.util;

public final class BusyWork {
    private BusyWork() {
    }

    public static void spin(long ns) {
        long end = System.nanoTime() + ns;
        while (System.nanoTime() < end) {
            Thread.onSpinWait();
        }
    }
}
