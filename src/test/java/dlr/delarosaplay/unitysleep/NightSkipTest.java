/*
 * Plays whole scenarios on a running server through console lines and checks the night skip by
 * what players receive and by the world clock. Most tests set world to 14000, put players in bed
 * and advance ticks. A skip that happens comes 60 ticks after the last needed player lies down,
 * leaves the time at 1 and gets the sleeper out of bed. A skip that doesn't happen leaves the
 * clock running one tick per tick.
 */
package dlr.delarosaplay.unitysleep;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

class NightSkipTest extends ServerTestBase {

    @Test
    void onePlayerModeSkipsTheNightAfterTheDelay() {
        run("join Ana op", "join Bob", "cmd Ana /unitysleep", "click Ana 10 RIGHT", "close Ana", "time world 14000");
        List<String> out = run("bed Ana");
        assertPrinted(out, "[Bob] §a[UnitySleep] §eAna §7se ha ido a dormir");
        assertPrinted(out, "[Bob] §a[UnitySleep] §7Modo un jugador");

        // 59 ticks is one short of the delay, so the single extra tick below is what triggers the
        // skip.
        assertNotPrinted(run("tick 59"), "La noche ha pasado");
        out = run("tick 1", "time world");
        assertPrinted(out, "[Bob] §a[UnitySleep] §eLa noche ha pasado. ¡Buenos días!");
        // The trailing " (" keeps the fragment from also matching longer values such as 14000.
        assertPrinted(out, "world time 1 (");
        assertPrinted(out, "Ana left the bed");
        assertPrinted(run("cmd Ana /unitysleep", "click Ana 14", "inv Ana"), "§dDurmiendo: 0");
    }

    @Test
    void percentageModeNeedsTheCeilingOfPlayers() {
        run("join Ana", "join Bob", "join Cid", "time world 14000");
        List<String> out = run("bed Ana", "tick 60");
        // With three players online, two sleepers are needed, the share of players rounded up.
        assertPrinted(out, "[Cid] §a[UnitySleep] §7Durmiendo: §e1§7/§e2");
        assertNotPrinted(out, "La noche ha pasado");

        out = run("bed Bob", "tick 60", "time world");
        assertPrinted(out, "§7Durmiendo: §e2§7/§e2");
        assertPrinted(out, "[Cid] §a[UnitySleep] §eLa noche ha pasado");
        assertPrinted(out, "world time 1 (");
    }

    @Test
    void leavingTheBedBeforeTheDelayStopsTheSkip() {
        run("join Ana", "join Bob", "join Cid", "time world 14000", "bed Ana", "bed Bob");
        List<String> out = run("wake Bob", "tick 60", "time world");
        assertPrinted(out, "[Ana] §a[UnitySleep] §cNo hay suficientes jugadores durmiendo");
        assertNotPrinted(out, "La noche ha pasado");
        // 14000 plus 60 ordinary ticks: the clock moved on normally and was never reset.
        assertPrinted(out, "world time 14060 (");
    }

    @Test
    void otherWorldsStayVanillaAndDayTimeIsRefusedUnderTimeControl() {
        run("join Ana op", "goto Ana world_nether", "time world_nether 14000");
        List<String> out = run("bed Ana");
        assertPrinted(out, "[Ana] §c[UnitySleep] §7UnitySleep no está activo en este mundo");
        assertPrinted(out, "Ana is sleeping in world_nether");
        assertPrinted(run("cmd Ana /unitysleep", "click Ana 14", "inv Ana"), "§dDurmiendo: 0");

        // At 12600 the world counts as day under time control, so the bed is refused and the
        // player is never put to sleep.
        run("wake Ana", "goto Ana world", "click Ana 31", "click Ana 16", "click Ana 10", "close Ana", "time world 12600");
        out = run("bed Ana");
        assertPrinted(out, "[Ana] §c[UnitySleep] §cSolo puedes dormir de noche");
        assertNotPrinted(out, "Ana is sleeping");
    }

    @Test
    void skipWithSyncMovesEveryEnabledWorldAndClearsTheWeather() {
        run("join Ana op", "cmd Ana /unitysleep", "click Ana 13", "click Ana 10", "click Ana 49",
                "click Ana 16", "click Ana 14", "close Ana", "time world 14000", "time world_nether 20000",
                "weather world thunder");
        List<String> out = run("bed Ana", "tick 60", "time world", "time world_nether");
        assertPrinted(out, "world time 1 (");
        assertPrinted(out, "world_nether time 1 (");
        // The skip must also end the thunderstorm set above, leaving neither rain nor thunder.
        assertFalse(Bukkit.getWorld("world").hasStorm() || Bukkit.getWorld("world").isThundering());
    }
}
