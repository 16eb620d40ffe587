/*
 * Runs whole server jobs through Main.run with the mod jar and checks each job's list of reports,
 * whose last entry spans the whole run. Containment checks look for the first interval past the
 * warm-up where an owner's deferred or skipped share falls in a range, retrying a job up to three
 * times. Other tests check the status log line, the scheduled-tick budget, an override that turns
 * block-entity containment off, and that no player is skipped.
 */
package org.belvadex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.ToDoubleFunction;

import net.minecraft.server.Main;
import net.minecraft.server.Main.OwnerCounts;
import net.minecraft.server.Main.Report;
import net.minecraftforge.server.ServerLifecycleHooks;
import org.junit.jupiter.api.Test;
import othermods.Alpha;
import othermods.OtherMod;

/**
 * Each job through the stand-in start as the README runs it, in this JVM, which has the mod jar as
 * its -javaagent. Reports come every 100 ticks, the whole run last.
 */
class ServerRunIT {
    private static final String STATUS = "BelvaDex asm status resolved";

    private static List<Report> run(String world) throws Exception {
        // The test JVM must set belvadex.jar; without it Path.of receives null and throws.
        return Main.run(Path.of(world), List.of(Path.of(System.getProperty("belvadex.jar"))));
    }

    private static List<Report> runTestWorld(String name) throws Exception {
        return run("src/test/resources/worlds/" + name + ".properties");
    }

    private static List<Report> intervals(List<Report> reports) {
        // Assumes at least one report; with a single one, intervals is empty and whole is that
        // report.
        return reports.subList(0, reports.size() - 1);
    }

    private static Report whole(List<Report> reports) {
        return reports.get(reports.size() - 1);
    }

    /** The first interval after the warm-up in which the share lies in [low, high]. */
    private static Optional<Report> findFirst(List<Report> reports, ToDoubleFunction<Report> share, double low, double high) {
        // Intervals starting at tick 240 or earlier are skipped as warm-up; both bounds are
        // inclusive.
        return intervals(reports).stream()
                .filter(r -> r.fromTick() > 240 && share.applyAsDouble(r) >= low && share.applyAsDouble(r) <= high)
                .findFirst();
    }

    private static Report firstWith(List<Report> reports, ToDoubleFunction<Report> share, double low, double high) {
        return findFirst(reports, share, low, high)
                .orElseThrow(() -> new AssertionError("no interval with a share in [" + low + ", " + high + "]: " + reports));
    }

    /**
     * The first of at most three runs of the test world that has an interval after the warm-up with
     * the share in [low, high]. The controller's containment waits on its timing checks, which a busy
     * machine can put off past a run's end.
     */
    private static List<Report> containedRun(String name, ToDoubleFunction<Report> share, double low, double high)
            throws Exception {
        List<List<Report>> runs = new ArrayList<>();
        // Each failed run is kept, so the final error shows all three; a hit returns at once and
        // prints which run it was.
        for (int run = 1; run <= 3; run++) {
            List<Report> reports = runTestWorld(name);
            if (findFirst(reports, share, low, high).isPresent()) {
                System.out.println(name + ": contained in run " + run);
                return reports;
            }
            runs.add(reports);
        }
        throw new AssertionError("no interval with a share in [" + low + ", " + high + "] in 3 runs: " + runs);
    }

    private static double deferredShare(long run, long deferred) {
        // Share of deferred among all seen, zero when neither happened, avoiding 0/0. For example,
        // 60 run and 40 deferred gives 0.4, inside the 0.3 to 0.6 range used below.
        return run + deferred == 0 ? 0.0 : (double) deferred / (run + deferred);
    }

    @Test
    void startAndStop() throws Exception {
        // The capture opens before the first run so that its status line is caught.
        try (LogCapture log = new LogCapture()) {
            List<Report> first = runTestWorld("light");

            List<String> status = log.matching(STATUS);
            assertEquals(1, status.size());
            for (String flag : List.of("asmServerTick=true", "asmLevelTicks=true", "asmBlockEntities=true",
                    "asmEntities=true", "asmServerTasks=true")) {
                assertTrue(status.get(0).contains(flag), status.get(0));
            }
            // The light world ends at tick 300, and the server is cleared once the run stops.
            assertEquals(300, whole(first).toTick());
            assertNull(ServerLifecycleHooks.getCurrentServer());

            List<Report> second = runTestWorld("light");
            // One status line per start, so the second run adds exactly one.
            assertEquals(2, log.matching(STATUS).size());
            // Ticks count afresh on a new run, so the second run's first report starts at tick 1.
            assertEquals(1, second.get(0).fromTick());
            assertNull(ServerLifecycleHooks.getCurrentServer());
        }
    }

    @Test
    void scheduledTickBudget() throws Exception {
        List<Report> reports = run("stubs/worlds/example.properties");

        Report warmUp = reports.get(0);
        // The first report, before any cut, runs 65536 scheduled ticks per tick with a backlog and
        // a mean tick above 53 ms.
        assertEquals(65536.0, warmUp.scheduledTicksPerTick());
        assertTrue(warmUp.scheduledBacklog() > 0 && warmUp.meanTickMs() > 53.0, warmUp.toString());
        // The first later interval whose rate is at least 5% below 65536 counts as cut; 62259 per
        // tick gives 1 - 62259/65536 ≈ 0.05.
        Report cut = firstWith(reports, r -> 1.0 - r.scheduledTicksPerTick() / 65536.0, 0.05, 1.0);
        assertTrue(cut.meanTickMs() < warmUp.meanTickMs(), cut.toString());
    }

    @Test
    void blockEntityContainment() throws Exception {
        ToDoubleFunction<Report> alphaDeferred = r -> {
            OwnerCounts alpha = r.owners().get("Alpha");
            return deferredShare(alpha.blockEntitiesRun(), alpha.blockEntitiesDeferred());
        };
        List<Report> reports = containedRun("block-entities", alphaDeferred, 0.3, 0.6);

        // Alpha is deferred 30% to 60% in some interval, which must beat the first report's mean
        // tick, while Beta is never deferred over the whole run.
        Report contained = firstWith(reports, alphaDeferred, 0.3, 0.6);
        assertTrue(contained.meanTickMs() < reports.get(0).meanTickMs(), contained.toString());
        assertEquals(0, whole(reports).owners().get("Beta").blockEntitiesDeferred());

        // Stopped, the mod has disarmed: every one of Alpha's tickers runs again.
        for (int i = 0; i < 16; i++) {
            // Repeated calls each return true, so no ticker is held back after the run.
            assertTrue(BelvaDexMod.shouldRunBlockEntityTicker(new Alpha(new OtherMod.Counts(), 0L)));
        }
    }

    @Test
    void blockEntitiesInactiveStayUncontained() throws Exception {
        System.setProperty("org.belvadex.asm.blockEntities.active", "false");
        try {
            List<Report> reports = runTestWorld("block-entities");
            assertEquals(0, whole(reports).owners().get("Alpha").blockEntitiesDeferred(), whole(reports).toString());
        } finally {
            // Cleared in finally so that later tests in this JVM run with containment on.
            System.clearProperty("org.belvadex.asm.blockEntities.active");
        }
    }

    @Test
    void queuedTaskContainment() throws Exception {
        // Any interval with at least one deferred Alpha task counts, as the upper bound is
        // unlimited.
        List<Report> reports = containedRun("queued-tasks", r -> r.owners().get("Alpha").tasksDeferred(), 1, Double.MAX_VALUE);

        // Whole-run totals must equal these counts, even though Alpha's tasks were deferred in
        // some interval.
        assertEquals(2400, whole(reports).owners().get("Alpha").tasksRun());
        assertEquals(48000, whole(reports).owners().get("Beta").tasksRun());
    }

    @Test
    void tickListenerContainment() throws Exception {
        ToDoubleFunction<Report> gammaSkipped = r -> r.owners().get("Gamma").listenerCallsSkipped();
        List<Report> reports = containedRun("tick-listeners", gammaSkipped, 1, Double.MAX_VALUE);

        Report skipping = firstWith(reports, gammaSkipped, 1, Double.MAX_VALUE);
        // Skipping is partial: Gamma's listener still ran in the same interval.
        assertTrue(skipping.owners().get("Gamma").listenerCallsRun() > 0, skipping.toString());
        assertEquals(0, whole(reports).owners().get("Beta").listenerCallsSkipped(), whole(reports).toString());
    }

    @Test
    void entitySharding() throws Exception {
        List<Report> reports = containedRun("entities", r -> deferredShare(r.entitiesRun(), r.entitiesSkipped()), 0.3, 0.6);

        // Some interval skips 30% to 60% of entities, yet no player is skipped over the whole run.
        assertEquals(0, whole(reports).playersSkipped());
    }
}
