// Stand-in for Minecraft's Player (not the real Minecraft).
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.Entity;

public abstract class Player extends Entity {
    protected Player(long tickNs) {
        super(tickNs);
    }
}
