// Stand-in for Minecraft's dedicated-server start, with Forge's part of it (not the real Minecraft
// or Forge). It sets the side, builds the @Mod classes found in the mod jars named on its command
// line, builds a DedicatedServer from a world file, starts it, runs the world's ticks back to back,
// and stops it. Every 100 ticks and at the end it logs a report of what ran and what was put off,
// counted where the work runs or is skipped.
//
// Usage: Main <world.properties> <mod.jar>...
package net.minecraft.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.BusyWork;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.server.ServerLifecycleHooks;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import othermods.OtherMod;

/**
 * Unlike Minecraft's Main, which parses option flags, reads server.properties and starts the
 * server loop on a thread of its own, this stub takes a world properties file and mod jars as
 * plain arguments. It builds the levels, entities and other mods' work from that file and drives
 * every tick itself in the calling thread. It returns the reports it logs every 100 ticks and at
 * the end.
 */
public final class Main {
    private static final Logger LOGGER = LogManager.getLogger("Server");
    private static final int REPORT_EVERY = 100;

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        List<Path> jars = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            jars.add(Path.of(args[i]));
        }
        run(Path.of(args[0]), jars);
    }

    /** Runs one server on the world file and returns its reports, the whole run last. */
    public static List<Report> run(Path worldFile, List<Path> modJars) throws IOException, ReflectiveOperationException {
        FMLEnvironment.dist = Dist.DEDICATED_SERVER;
        List<Object> registered = constructMods(modJars);

        Properties world = new Properties();
        try (Reader in = Files.newBufferedReader(worldFile)) {
            world.load(in);
        }
        int ticks = Integer.parseInt(world.getProperty("ticks").trim());
        int levels = Integer.parseInt(world.getProperty("levels", "1").trim());
        long[] players = pair(world, "players");
        long[] others = pair(world, "entities");
        long[] scheduled = pair(world, "scheduledTicks");
        int scheduledTickLimit = Integer.parseInt(world.getProperty("scheduledTickLimit", "65536").trim());
        long[] serverTasks = pair(world, "serverTasks");
        Map<String, OtherMod.Counts> owners = new LinkedHashMap<>();
        Map<String, Long> blockEntitiesPerTick = new LinkedHashMap<>();
        Map<String, Long> listenerCallsPerTick = new LinkedHashMap<>();
        Map<String, long[]> tasks = new LinkedHashMap<>();

        DedicatedServer server = new DedicatedServer();
        List<Entity> playerEntities = new ArrayList<>();
        List<Entity> otherEntities = new ArrayList<>();
        for (int l = 0; l < levels; l++) {
            ServerLevel level = new ServerLevel(server, l == 0 ? "minecraft:overworld" : "belvadex:level_" + l);
            level.setScheduledTickLimit(scheduledTickLimit);
            server.addLevel(level);
            for (int i = 0; l == 0 && i < players[0]; i++) {
                Entity player = new ServerPlayer(players[1]);
                playerEntities.add(player);
                level.addFreshEntity(player);
            }
            for (int i = 0; i < others[0]; i++) {
                Entity entity = new Entity(others[1]);
                otherEntities.add(entity);
                level.addFreshEntity(entity);
            }
        }
        for (String key : world.stringPropertyNames()) {
            String[] parts = key.split("\\.", 2);
            if (parts.length < 2) {
                continue;
            }
            String owner = parts[1];
            owners.computeIfAbsent(owner, o -> new OtherMod.Counts());
            long[] value = pair(world, key);
            switch (parts[0]) {
                case "blockEntities":
                    for (ServerLevel level : server.getAllLevels()) {
                        for (int i = 0; i < value[0]; i++) {
                            level.addBlockEntityTicker(otherMod(owner, owners, value[1]));
                        }
                    }
                    blockEntitiesPerTick.put(owner, value[0] * levels);
                    break;
                case "tasks":
                    tasks.put(owner, value);
                    break;
                case "listeners":
                    OtherMod listener = otherMod(owner, owners, value[0]);
                    MinecraftForge.EVENT_BUS.register(listener);
                    registered.add(listener);
                    listenerCallsPerTick.put(owner, 2L);
                    break;
                default:
                    throw new IllegalArgumentException("unknown world key " + key);
            }
        }

        // Here the start and stop hooks and events are driven from main. In Minecraft with Forge,
        // the server calls them itself while it starts and stops.
        ServerLifecycleHooks.handleServerAboutToStart(server);
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent());

        Totals total = new Totals();
        Totals reported = new Totals();
        List<Report> reports = new ArrayList<>();
        for (int tick = 1; tick <= ticks; tick++) {
            Long scheduledTickNs = scheduled[1];
            for (ServerLevel level : server.getAllLevels()) {
                for (long i = 0; i < scheduled[0]; i++) {
                    level.getBlockTicks().schedule(scheduledTickNs);
                }
            }
            // The server's own work (a class under net.minecraft), charged to no owner.
            for (long i = 0; i < serverTasks[0]; i++) {
                server.execute(() -> BusyWork.spin(serverTasks[1]));
            }
            for (Map.Entry<String, long[]> task : tasks.entrySet()) {
                for (long i = 0; i < task.getValue()[0]; i++) {
                    server.execute(otherMod(task.getKey(), owners, task.getValue()[1]));
                }
            }
            long start = System.nanoTime();
            // Minecraft's server loop passes a check of the time left before the next tick is due,
            // and waits out the rest of each tick. Here the check is always true and ticks run
            // back to back with no wait.
            server.tickServer(() -> true);
            total.tickNs += System.nanoTime() - start;
            total.ticks++;
            for (TickTask queued : server.pendingTasks()) {
                total.tasksDeferred.merge(ownerOf(queued.runnable()), 1L, Long::sum);
            }
            if (tick % REPORT_EVERY == 0) {
                reports.add(report(server, total, reported, owners, blockEntitiesPerTick, listenerCallsPerTick, playerEntities, otherEntities));
                reported = total.copy();
            }
        }

        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent());
        // A stopping server still runs what it has queued.
        server.runAllTasks();
        ServerLifecycleHooks.handleServerStopped(server);
        for (Object listener : registered) {
            MinecraftForge.EVENT_BUS.unregister(listener);
        }
        reports.add(report(server, total, new Totals(), owners, blockEntitiesPerTick, listenerCallsPerTick, playerEntities, otherEntities));
        return reports;
    }

    private static long[] pair(Properties world, String key) {
        String[] parts = world.getProperty(key, "0,0").split(",");
        long[] out = new long[2];
        for (int i = 0; i < parts.length; i++) {
            out[i] = Long.parseLong(parts[i].trim());
        }
        return out;
    }

    private static OtherMod otherMod(String owner, Map<String, OtherMod.Counts> owners, long costNs) throws ReflectiveOperationException {
        return (OtherMod) Class.forName("othermods." + owner).getConstructor(OtherMod.Counts.class, long.class)
                .newInstance(owners.get(owner), costNs);
    }

    private static String ownerOf(Runnable task) {
        return task.getClass().getSimpleName();
    }

    /** As Forge scans mods/: every class in the jars that carries @Mod is built once. */
    private static List<Object> constructMods(List<Path> jars) throws IOException, ReflectiveOperationException {
        // Forge reads each jar's mods.toml and scans its class files with ASM. This stub instead
        // keeps any class whose bytes contain the @Mod descriptor, loads it through one
        // URLClassLoader shared by all jars, and builds it at once with its no-argument
        // constructor, in jar and entry order.
        URL[] urls = new URL[jars.size()];
        for (int i = 0; i < urls.length; i++) {
            urls[i] = jars.get(i).toUri().toURL();
        }
        ClassLoader loader = new URLClassLoader(urls, Main.class.getClassLoader());
        List<Object> mods = new ArrayList<>();
        String marker = "Lnet/minecraftforge/fml/common/Mod;";
        for (Path jar : jars) {
            try (JarFile file = new JarFile(jar.toFile())) {
                for (Enumeration<JarEntry> entries = file.entries(); entries.hasMoreElements();) {
                    JarEntry entry = entries.nextElement();
                    if (!entry.getName().endsWith(".class")) {
                        continue;
                    }
                    try (InputStream in = file.getInputStream(entry)) {
                        if (!new String(in.readAllBytes(), StandardCharsets.ISO_8859_1).contains(marker)) {
                            continue;
                        }
                    }
                    String name = entry.getName().replace('/', '.').substring(0, entry.getName().length() - 6);
                    Class<?> type = Class.forName(name, true, loader);
                    if (type.isAnnotationPresent(Mod.class)) {
                        LOGGER.info("Constructing mod {} ({})", type.getAnnotation(Mod.class).value(), name);
                        mods.add(type.getConstructor().newInstance());
                    }
                }
            }
        }
        return mods;
    }

    private static Report report(MinecraftServer server, Totals total, Totals since, Map<String, OtherMod.Counts> owners,
            Map<String, Long> blockEntitiesPerTick, Map<String, Long> listenerCallsPerTick, List<Entity> players, List<Entity> others) {
        total.scheduledRun = 0;
        long backlog = 0;
        for (ServerLevel level : server.getAllLevels()) {
            total.scheduledRun += level.scheduledTicksRun();
            backlog += level.getBlockTicks().count();
        }
        total.playersRun = players.stream().mapToLong(Entity::ticksRun).sum();
        total.othersRun = others.stream().mapToLong(Entity::ticksRun).sum();
        long ticks = total.ticks - since.ticks;
        Map<String, OwnerCounts> byOwner = new LinkedHashMap<>();
        for (Map.Entry<String, OtherMod.Counts> owner : owners.entrySet()) {
            String name = owner.getKey();
            OtherMod.Counts now = owner.getValue();
            OtherMod.Counts then = since.owners.getOrDefault(name, new OtherMod.Counts());
            long blockEntities = now.blockEntityTicks - then.blockEntityTicks;
            long listenerCalls = now.listenerCalls - then.listenerCalls;
            byOwner.put(name, new OwnerCounts(
                    blockEntities, blockEntitiesPerTick.getOrDefault(name, 0L) * ticks - blockEntities,
                    now.tasks - then.tasks, total.tasksDeferred.getOrDefault(name, 0L) - since.tasksDeferred.getOrDefault(name, 0L),
                    listenerCalls, listenerCallsPerTick.getOrDefault(name, 0L) * ticks - listenerCalls));
        }
        long playersRun = total.playersRun - since.playersRun;
        long othersRun = total.othersRun - since.othersRun;
        Report report = new Report(since.ticks + 1, total.ticks, ticks == 0 ? 0.0 : (total.tickNs - since.tickNs) / 1e6 / ticks,
                ticks == 0 ? 0.0 : (double) (total.scheduledRun - since.scheduledRun) / ticks, backlog, byOwner,
                othersRun, others.size() * ticks - othersRun, playersRun, players.size() * ticks - playersRun);
        LOGGER.info("{}", report);
        for (Map.Entry<String, OtherMod.Counts> owner : owners.entrySet()) {
            OtherMod.Counts copy = new OtherMod.Counts();
            copy.blockEntityTicks = owner.getValue().blockEntityTicks;
            copy.tasks = owner.getValue().tasks;
            copy.listenerCalls = owner.getValue().listenerCalls;
            total.owners.put(owner.getKey(), copy);
        }
        return report;
    }

    /** Running totals since the start. */
    private static final class Totals {
        long ticks;
        long tickNs;
        long scheduledRun;
        long playersRun;
        long othersRun;
        final Map<String, Long> tasksDeferred = new LinkedHashMap<>();
        final Map<String, OtherMod.Counts> owners = new LinkedHashMap<>();

        Totals copy() {
            Totals copy = new Totals();
            copy.ticks = ticks;
            copy.tickNs = tickNs;
            copy.scheduledRun = scheduledRun;
            copy.playersRun = playersRun;
            copy.othersRun = othersRun;
            copy.tasksDeferred.putAll(tasksDeferred);
            copy.owners.putAll(owners);
            return copy;
        }
    }

    /** One owner's block entity ticks, queued tasks and tick listener calls, run and put off. */
    public record OwnerCounts(long blockEntitiesRun, long blockEntitiesDeferred, long tasksRun, long tasksDeferred,
            long listenerCallsRun, long listenerCallsSkipped) {
        @Override
        public String toString() {
            return "block entities " + blockEntitiesRun + " run " + blockEntitiesDeferred + " deferred, tasks " + tasksRun
                    + " run " + tasksDeferred + " deferred, listener calls " + listenerCallsRun + " run "
                    + listenerCallsSkipped + " skipped";
        }
    }

    /** What ran in ticks fromTick to toTick. */
    public record Report(long fromTick, long toTick, double meanTickMs, double scheduledTicksPerTick, long scheduledBacklog,
            Map<String, OwnerCounts> owners, long entitiesRun, long entitiesSkipped, long playersRun, long playersSkipped) {
        @Override
        public String toString() {
            StringBuilder out = new StringBuilder(String.format(java.util.Locale.ROOT,
                    "Ticks %d-%d: mean tick %.2f ms; scheduled ticks %.0f run per tick, backlog %d", fromTick, toTick,
                    meanTickMs, scheduledTicksPerTick, scheduledBacklog));
            owners.forEach((owner, counts) -> out.append("; ").append(owner).append(": ").append(counts));
            return out.append("; entities ").append(entitiesRun).append(" run ").append(entitiesSkipped)
                    .append(" skipped; players ").append(playersRun).append(" run ").append(playersSkipped).append(" skipped")
                    .toString();
        }
    }
}
