/*
 * Checks configurable day and night lengths by setting world times from the console, advancing
 * server ticks and reading the clock back. Each test turns time control on in config.yml and
 * reloads it through an op's command, so any other edit must come before timeControl or be
 * followed by another reload. With a 60 s day and a 120 s night, world moves 10 game ticks per
 * server tick by day and 5 by night, switching at 13000, while world_nether keeps the vanilla rate
 * of 1.
 */
package dlr.delarosaplay.unitysleep;

import java.util.List;

import org.junit.jupiter.api.Test;

class TimeControlTest extends ServerTestBase {

    /** Control de tiempo activado con esas duraciones, leído de config.yml. */
    private void timeControl(int daySeconds, int nightSeconds) throws Exception {
        editConfig("enabled: false", "enabled: true");
        editConfig("day-duration-seconds: 600", "day-duration-seconds: " + daySeconds);
        editConfig("night-duration-seconds: 600", "night-duration-seconds: " + nightSeconds);
        run("join Ana op", "cmd Ana /unitysleep reload");
    }

    @Test
    void dayAndNightLastTheirRealDurations() throws Exception {
        timeControl(60, 120);
        List<String> out = run("time world 1000", "time world_nether 0", "tick 600", "time world", "time world_nether");
        assertPrinted(out, "world time 7000 (");
        assertPrinted(out, "world_nether time 600 (");
        // Night: 3000 game ticks over 600 server ticks, 5 per tick.
        assertPrinted(run("time world 13000", "tick 600", "time world"), "world time 16000 (");
    }

    @Test
    void phaseBoundarySwitchesRateAndFractionIsCarried() throws Exception {
        timeControl(60, 120);
        // 12990 plus one day tick of 10 lands exactly on 13000; the next tick already uses the
        // night rate of 5.
        assertPrinted(run("time world 12990", "tick 1", "time world"), "world time 13000 (");
        assertPrinted(run("tick 1", "time world"), "world time 13005 (");

        editConfig("day-duration-seconds: 60", "day-duration-seconds: 960");
        // A 960 s day is 16 times longer, so 10 per tick becomes 0.625 and 600 ticks give 375;
        // fractional parts must be kept between ticks to reach that.
        assertPrinted(run("cmd Ana /unitysleep reload", "time world 1000", "tick 600", "time world"), "world time 1375 (");
    }

    @Test
    void clockAndMenusShowTheCustomTime() throws Exception {
        timeControl(60, 120);
        run("time world 7000");
        // Waits 1.1 s of wall-clock time before the tick that should print the action-bar clock.
        Thread.sleep(1100);
        assertPrinted(run("tick 1"), "[Ana actionbar] §7🕐 §e12:00:");

        List<String> out = run("cmd Ana /unitysleep", "inv Ana");
        assertPrinted(out, "31: COMPASS §b§lEstado del Tiempo");
        assertPrinted(out, "32: LIME_CONCRETE §d§lPausar Tiempo");
        // From 7000, after one tick at 10 per tick, 5990 game ticks remain until 13000, about
        // 29.95 s, shown as 29s.
        assertPrinted(run("click Ana 31"), "[Ana] §7[world] §bDía §7- quedan §f29s");
        assertPrinted(run("click Ana 13", "inv Ana"), "§bTiempo: §bDía §7- quedan §f29s");
        assertPrinted(run("click Ana 49", "click Ana 16", "inv Ana"), "25: COMPASS §6§lEstado Actual | §7world: | §b§bDía §7- quedan §f29s");
    }

    @Test
    void pauseAndStormsHoldTheTime() throws Exception {
        editConfig("pause-during-storms: false", "pause-during-storms: true");
        timeControl(60, 120);
        run("time world 1000", "cmd Ana /unitysleep", "click Ana 32");
        assertPrinted(run("tick 600", "time world"), "world time 1000 (");
        // Unpausing gives 10 ticks at 10 per tick: 1000 becomes 1100.
        assertPrinted(run("click Ana 32", "tick 10", "time world"), "world time 1100 (");

        // With pause-during-storms on, rain holds the clock at 1100 for 600 ticks; clearing it
        // resumes at the day rate.
        assertPrinted(run("weather world rain", "tick 600", "time world"), "world time 1100 (");
        assertPrinted(run("weather world clear", "tick 10", "time world"), "world time 1200 (");
    }

    @Test
    void syncGivesEveryEnabledWorldTheFirstOnesTime() throws Exception {
        editConfig("sync-all-worlds: false", "sync-all-worlds: true");
        editConfig("  - world\n", "  - world\n  - world_nether\n");
        timeControl(60, 120);
        List<String> out = run("time world 1000", "time world_nether 5000", "tick 1", "time world", "time world_nether");
        // world runs 10 in one tick, and world_nether gets world's time instead of its own 5000
        // plus 10.
        assertPrinted(out, "world time 1010 (");
        assertPrinted(out, "world_nether time 1010 (");
    }

    @Test
    void vanillaCycleComesBackWhenOffOrWhenTheWorldLeaves() throws Exception {
        timeControl(60, 120);
        run("cmd Ana /unitysleep", "click Ana 13", "click Ana 9");
        // 1000 plus 100 ticks at the vanilla rate of 1; under time control it would have been
        // 2000.
        assertPrinted(run("time world 1000", "tick 100", "time world"), "world time 1100 (");

        run("click Ana 9", "click Ana 49", "click Ana 16", "click Ana 10");
        assertPrinted(run("time world 1000", "tick 100", "time world"), "world time 1100 (");
    }
}
