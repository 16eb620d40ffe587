// Stand-in for other mods' code (not BelvaDex, Forge or Minecraft): a block entity ticker, a queued
// task or a tick listener whose work is a busy-wait of its cost. Its class name is its owner, so
// each owner is a subclass; all of one owner's objects count what ran in one Counts.
package othermods;

import net.minecraft.util.BusyWork;
import net.minecraft.world.level.block.entity.TickingBlockEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public abstract class OtherMod implements TickingBlockEntity, Runnable {
    private final Counts counts;
    private final long costNs;

    protected OtherMod(Counts counts, long costNs) {
        this.counts = counts;
        this.costNs = costNs;
    }

    @Override
    public void tick() {
        counts.blockEntityTicks++;
        BusyWork.spin(costNs);
    }

    @Override
    public void run() {
        counts.tasks++;
        BusyWork.spin(costNs);
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        counts.listenerCalls++;
        BusyWork.spin(costNs);
    }

    public Counts counts() {
        return counts;
    }

    /** What ran, counted where it runs. */
    public static final class Counts {
        public long blockEntityTicks;
        public long tasks;
        public long listenerCalls;
    }
}
