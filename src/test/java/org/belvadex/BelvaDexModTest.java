package org.belvadex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The mod's start path through the stand-in bus, as Forge builds and drives it. */
class BelvaDexModTest {
    private static final String STATUS = "BelvaDex asm status resolved";

    private final LogCapture log = new LogCapture();
    private BelvaDexMod mod;

    @AfterEach
    void unregister() {
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent());
        MinecraftForge.EVENT_BUS.unregister(mod);
        FMLEnvironment.dist = null;
        log.close();
    }

    private static void serverTicks(int count) {
        for (int i = 0; i < count; i++) {
            BelvaDexMod.onAsmServerTickStart();
            long start = System.nanoTime();
            while (System.nanoTime() == start) {
                Thread.onSpinWait();
            }
            BelvaDexMod.onAsmServerTickEnd();
        }
    }

    @Test
    void startArmsTheModAndStopDisarmsIt() {
        FMLEnvironment.dist = Dist.DEDICATED_SERVER;
        mod = new BelvaDexMod();

        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent());
        serverTicks(20);
        assertEquals(1, log.matching(STATUS).size());

        // A new start counts ticks afresh; a stop before its 20th tick keeps the line away.
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent());
        serverTicks(19);
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent());
        serverTicks(1);
        assertEquals(1, log.matching(STATUS).size());
    }

    @Test
    void withoutADistTheModRegistersNothing() {
        FMLEnvironment.dist = null;
        mod = new BelvaDexMod();

        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent());
        serverTicks(20);
        assertEquals(0, log.matching(STATUS).size());
    }
}
