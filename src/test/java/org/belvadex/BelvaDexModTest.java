package org.belvadex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.server.ServerLifecycleHooks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import othermods.Alpha;
import othermods.Beta;
import othermods.OtherMod;

/**
 * The mod's start path through the stand-in bus, as Forge builds and drives it, and the controller
 * rules that its hooks feed.
 */
class BelvaDexModTest {
    private static final String STATUS = "BelvaDex asm status resolved";

    private final LogCapture log = new LogCapture();
    private BelvaDexMod mod;

    @AfterEach
    void unregister() {
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent());
        MinecraftForge.EVENT_BUS.unregister(mod);
        FMLEnvironment.dist = null;
        ServerLifecycleHooks.handleServerStopped(ServerLifecycleHooks.getCurrentServer());
        log.close();
    }

    /** Busy-waits for more than ns, so that every timed span is longer than 0. */
    private static void spin(long ns) {
        long start = System.nanoTime();
        while (System.nanoTime() - start <= ns) {
            Thread.onSpinWait();
        }
    }

    private static void serverTicks(int count) {
        for (int i = 0; i < count; i++) {
            BelvaDexMod.onAsmServerTickStart();
            spin(0L);
            BelvaDexMod.onAsmServerTickEnd();
        }
    }

    /** Starts the mod on a running server, which keeps it armed past tick 64. */
    private void startOnAServer() {
        FMLEnvironment.dist = Dist.DEDICATED_SERVER;
        mod = new BelvaDexMod();
        ServerLifecycleHooks.handleServerAboutToStart(new DedicatedServer());
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent());
    }

    /** The controller's own state, which it logs nowhere. */
    @SuppressWarnings("unchecked")
    private static <T> T field(String name) throws ReflectiveOperationException {
        Field field = BelvaDexMod.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(null);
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

    @Test
    void percentilesRankOverAllTheBinsHold() throws Exception {
        startOnAServer();
        // One tick in ten takes 5 ms (the 4-8 ms bin); by tick 280 the bins hold 277 ticks, of
        // which the 40 of the last window alone would put p95 in the fastest bin.
        for (int i = 1; i <= 280; i++) {
            BelvaDexMod.onAsmServerTickStart();
            spin(i % 10 == 0 ? 5_000_000L : 0L);
            BelvaDexMod.onAsmServerTickEnd();
        }
        assertEquals(8_000_000L, (long) field("p95TickNs"));
    }

    @Test
    void ownerTablesDecayOnceInATickWhoseIdIsAMultipleOf64() throws Exception {
        System.setProperty("org.belvadex.asm.forgeTickListener.active", "true");
        System.setProperty("org.belvadex.asm.queuedTaskRun.active", "true");
        startOnAServer();
        System.clearProperty("org.belvadex.asm.forgeTickListener.active");
        System.clearProperty("org.belvadex.asm.queuedTaskRun.active");

        // 100 samples of Alpha in each table, then, while the tick id is 192, 100 of Beta.
        serverTicks(191);
        for (OtherMod owner : List.of(new Alpha(new OtherMod.Counts(), 0L), new Beta(new OtherMod.Counts(), 0L))) {
            BelvaDexMod.onAsmServerTickStart();
            for (int i = 0; i < 100; i++) {
                BelvaDexMod.onAsmSingleBlockEntityTickStart(owner);
                spin(0L);
                BelvaDexMod.onAsmSingleBlockEntityTickEnd();
                BelvaDexMod.onAsmForgeTickListenerStart(owner, new TickEvent.ServerTickEvent(TickEvent.Phase.START));
                spin(0L);
                BelvaDexMod.onAsmForgeTickListenerEnd();
                BelvaDexMod.onAsmQueuedTaskStart(owner);
                spin(0L);
                BelvaDexMod.onAsmQueuedTaskEnd();
            }
            BelvaDexMod.onAsmServerTickEnd();
        }

        int alpha = Alpha.class.getName().hashCode();
        for (String table : List.of("blockEntity", "forgeTick", "queuedTask")) {
            int[] hashes = field(table + "OwnerHashes");
            int[] hits = field(table + "OwnerHits");
            int slot = IntStream.range(0, hashes.length).filter(i -> hashes[i] == alpha).findFirst().orElse(-1);
            assertEquals(75, slot < 0 ? 0 : hits[slot], table);
        }
    }
}
