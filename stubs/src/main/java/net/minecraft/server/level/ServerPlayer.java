// Stand-in for Minecraft's ServerPlayer (not the real Minecraft).
package net.minecraft.server.level;

import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public ServerPlayer(long tickNs) {
        super(tickNs);
    }
}
