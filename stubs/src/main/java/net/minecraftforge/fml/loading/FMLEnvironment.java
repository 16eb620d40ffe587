// Stand-in for Forge's FMLEnvironment (not the real Forge): the side the game runs on. Forge sets
// it before it builds any mod; here the start (net.minecraft.server.Main) or a test sets it.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    public static Dist dist;
}
