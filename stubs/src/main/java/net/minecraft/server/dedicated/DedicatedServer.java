// Stand-in for Minecraft's DedicatedServer (not the real Minecraft).
package net.minecraft.server.dedicated;

import net.minecraft.server.MinecraftServer;

public class DedicatedServer extends MinecraftServer {
    @Override
    public boolean isDedicatedServer() {
        return true;
    }
}
