// Stand-in for Minecraft's ServerLevel (not the real Minecraft): each tick runs its block and fluid
// scheduled ticks, then its block entities, then its entities. A scheduled tick is a busy-wait of
// the cost it carries.
package net.minecraft.server.level;

import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.util.BusyWork;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTickList;
import net.minecraft.world.ticks.LevelTicks;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final LevelTicks<Long> blockTicks = new LevelTicks<>();
    private final LevelTicks<Long> fluidTicks = new LevelTicks<>();
    private final EntityTickList entityTickList = new EntityTickList();
    private long scheduledTicksRun;
    private int scheduledTickLimit = 65536;

    public ServerLevel(MinecraftServer server, String dimension) {
        super(dimension);
        this.server = server;
    }

    public void tick(BooleanSupplier hasTimeLeft) {
        long gameTime = server.getTickCount();
        blockTicks.tick(gameTime, scheduledTickLimit, this::tickBlock);
        fluidTicks.tick(gameTime, scheduledTickLimit, this::tickBlock);
        tickBlockEntities();
        entityTickList.forEach(this::tickNonPassenger);
    }

    private void tickBlock(Long gameTime, Long costNs) {
        scheduledTicksRun++;
        BusyWork.spin(costNs);
    }

    public void tickNonPassenger(Entity entity) {
        entity.tick();
    }

    public void addFreshEntity(Entity entity) {
        entityTickList.add(entity);
    }

    public int countEntities(Class<?> type) {
        int[] count = {0};
        entityTickList.forEach(entity -> count[0] += type.isInstance(entity) ? 1 : 0);
        return count[0];
    }

    /** Minecraft's limit is 65536; a test world may set a lower one. */
    public void setScheduledTickLimit(int limit) {
        scheduledTickLimit = limit;
    }

    public LevelTicks<Long> getBlockTicks() {
        return blockTicks;
    }

    public long scheduledTicksRun() {
        return scheduledTicksRun;
    }
}
