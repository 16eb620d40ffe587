// Stand-in for Minecraft's MinecraftServer (not the real Minecraft): each tickServer posts the
// server tick event, ticks every level, runs the queued tasks, and posts the event again.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public abstract class MinecraftServer extends BlockableEventLoop<TickTask> {
    private final List<ServerLevel> levels = new ArrayList<>();
    private int tickCount;

    public abstract boolean isDedicatedServer();

    public Iterable<ServerLevel> getAllLevels() {
        return levels;
    }

    public void addLevel(ServerLevel level) {
        levels.add(level);
    }

    public int getPlayerCount() {
        int count = 0;
        for (ServerLevel level : levels) {
            count += level.countEntities(Player.class);
        }
        return count;
    }

    public int getTickCount() {
        return tickCount;
    }

    public void tickServer(BooleanSupplier hasTimeLeft) {
        tickCount++;
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
        tickChildren(hasTimeLeft);
        runAllTasks();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
    }

    public void tickChildren(BooleanSupplier hasTimeLeft) {
        for (ServerLevel level : levels) {
            level.tick(hasTimeLeft);
        }
    }

    @Override
    protected TickTask wrapRunnable(Runnable runnable) {
        return new TickTask(tickCount, runnable);
    }

    @Override
    protected boolean shouldRun(TickTask task) {
        // Every queued task runs in this stub, whatever its tick; Minecraft's MinecraftServer runs
        // one only when it is over three ticks old or the tick has time left.
        return true;
    }
}
