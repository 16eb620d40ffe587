// Stand-in for Minecraft's Entity (not the real Minecraft): its tick is a busy-wait of its cost,
// and it counts the ticks that ran.
package net.minecraft.world.entity;

import net.minecraft.util.BusyWork;

public class Entity {
    private final long tickNs;
    private long ticksRun;

    public Entity(long tickNs) {
        this.tickNs = tickNs;
    }

    public void tick() {
        ticksRun++;
        BusyWork.spin(tickNs);
    }

    public long ticksRun() {
        return ticksRun;
    }
}
