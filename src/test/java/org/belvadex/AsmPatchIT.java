/*
 * Builds a server with one level, a block-entity ticker, an entity, a scheduled tick, a Forge
 * listener and a queued task. It then checks that every hook key was reported patched with a
 * non-empty reason, and that one tickServer call still runs each piece of work.
 */
package org.belvadex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.Test;
import othermods.Alpha;
import othermods.OtherMod;

/** In a JVM that has the mod jar as its -javaagent. */
class AsmPatchIT {

    @Test
    void everyHookIsPatchedIntoTheLoadedServerAndItsWorkStillRuns() {
        OtherMod.Counts counts = new OtherMod.Counts();
        DedicatedServer server = new DedicatedServer();
        ServerLevel level = new ServerLevel(server, "minecraft:overworld");
        server.addLevel(level);
        level.addBlockEntityTicker(new Alpha(counts, 0L));
        Entity entity = new Entity(0L);
        level.addFreshEntity(entity);
        level.getBlockTicks().schedule(0L);
        Alpha listener = new Alpha(counts, 0L);
        MinecraftForge.EVENT_BUS.register(listener);
        server.execute(new Alpha(counts, 0L));

        // Building the objects above loads the target classes, which is what sets these
        // properties.
        for (String key : List.of("serverTick", "levelTicks", "blockEntities", "entities", "serverTasks",
                "queuedTaskRun", "forgeTickListener")) {
            String reason = System.getProperty("org.belvadex.asm." + key + ".reason", "");
            // The reason is put in the failure message, so a false key shows what was not found.
            assertEquals("true", System.getProperty("org.belvadex.asm." + key), key + ": " + reason);
            assertFalse(reason.isEmpty(), key);
        }

        // With no server started the mod is unarmed, and every guarded call goes through.
        try {
            server.tickServer(() -> true);
        } finally {
            // Unregistering in finally keeps the listener off the shared bus for later tests, even
            // when the tick throws.
            MinecraftForge.EVENT_BUS.unregister(listener);
        }
        // Each count shows the guarded work went through; the listener is expected to be reached
        // twice in the one tick.
        assertEquals(1, counts.blockEntityTicks);
        assertEquals(1, counts.tasks);
        assertEquals(2, counts.listenerCalls);
        assertEquals(1, entity.ticksRun());
        assertEquals(1, level.scheduledTicksRun());
    }
}
