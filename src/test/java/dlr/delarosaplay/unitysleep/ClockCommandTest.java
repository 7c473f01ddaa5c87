/*
 * Checks the on-screen clock and the /unitysleep commands around it on a scripted server, reading
 * what each player is sent (chat, action bar, title, boss bar) after a number of ticks. Settings
 * are changed by editing config.yml and then reloading or restarting, and boss bar bookkeeping is
 * read from the debug statistics. Personal clock choices are checked across restarts through
 * clock-players.yml.
 */
package dlr.delarosaplay.unitysleep;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class ClockCommandTest extends ServerTestBase {

    @Test
    void clockShowsWorldTimeWithEachDisplayMethod() throws Exception {
        // Only players in an enabled world see the clock, so Bob in world_nether gets no action
        // bar. Tick 6000 reads as noon in the default 12-hour format with seconds.
        List<String> out = run("join Ana op", "join Bob", "goto Bob world_nether", "time world 6000", "tick 20");
        assertPrinted(out, "[Ana actionbar] §7🕐 §e12:00:00 PM");
        assertNotPrinted(out, "[Bob actionbar]");

        assertPrinted(run("time world 14000", "tick 20"), "[Ana actionbar] §7🕐 §98:00:00 PM");

        editConfig("display-method: actionbar", "display-method: title");
        // A display-method change takes effect only after reload.
        assertPrinted(run("cmd Ana /unitysleep reload", "tick 20"), "[Ana title]  | §7🕐 §98:01:");

        editConfig("display-method: title", "display-method: bossbar");
        editConfig("use-12-hour: true", "use-12-hour: false");
        editConfig("show-seconds: true", "show-seconds: false");
        // Boss bar mode in 24-hour format without seconds, after the three edits and a reload.
        assertPrinted(run("cmd Ana /unitysleep reload", "tick 20"), "[Ana bossbar] §7🕐 §920:02 (0.59)");

        // En un mundo no habilitado suelta su boss bar, y la recupera al volver
        assertPrinted(run("goto Ana world_nether", "tick 20", "cmd Ana /unitysleep debug"), "bossbar_pool_size=0");
        assertPrinted(run("goto Ana world", "tick 20"), "[Ana bossbar]");
    }

    @Test
    void personalToggleIsSavedAndSurvivesRestart() throws Exception {
        // The clock is visible by default, so the first toggle hides it; the choice is stored
        // under Bob's offline-mode UUID, derived from his name.
        List<String> out = run("join Bob", "cmd Bob /unitysleep clock", "tick 1");
        assertPrinted(out, "[Bob] §a[UnitySleep] Has ocultado el reloj");
        UUID bob = UUID.nameUUIDFromBytes("OfflinePlayer:Bob".getBytes("UTF-8"));
        assertTrue(Files.readString(dataFile("clock-players.yml")).contains(bob.toString()));

        // After a restart Bob stays hidden while Ana, who never toggled, still sees the clock.
        restart();
        out = run("join Bob", "join Ana", "tick 20");
        assertPrinted(out, "[Ana actionbar]");
        assertNotPrinted(out, "[Bob actionbar]");
        out = run("cmd Bob /unitysleep clock", "tick 20");
        assertPrinted(out, "Ahora ves el reloj");
        assertPrinted(out, "[Bob actionbar]");

        // Un cambio cuyo guardado aún espera su tick se guarda igual al parar el servidor
        run("cmd Bob /unitysleep clock");
        restart();
        assertNotPrinted(run("join Bob", "tick 20"), "[Bob actionbar]");
    }

    @Test
    void hiddenByDefaultUntilThePlayerShowsIt() throws Exception {
        // With hidden-by-default, a player who shows the clock has that choice saved, and it
        // survives the restart.
        editConfig("visible-by-default: true", "visible-by-default: false");
        restart();
        assertNotPrinted(run("join Bob", "tick 20"), "[Bob actionbar]");
        List<String> out = run("cmd Bob /unitysleep clock", "tick 20");
        assertPrinted(out, "Ahora ves el reloj");
        assertPrinted(out, "[Bob actionbar]");

        restart();
        assertPrinted(run("join Bob", "tick 20"), "[Bob actionbar]");
        out = run("cmd Bob /unitysleep clock", "tick 20");
        assertPrinted(out, "Has ocultado el reloj");
        assertNotPrinted(out, "[Bob actionbar]");
    }

    @Test
    void personalToggleRefusedWhenNotAllowedOrClockOff() throws Exception {
        // Covers both refusals of the personal toggle: personal toggling disallowed, and the clock
        // switched off globally.
        editConfig("allow-personal-toggle: true", "allow-personal-toggle: false");
        assertPrinted(run("join Ana op", "cmd Ana /unitysleep reload", "cmd Ana /unitysleep clock"), "El reloj no está disponible");

        editConfig("allow-personal-toggle: false", "allow-personal-toggle: true");
        List<String> out = run("cmd Ana /unitysleep reload", "cmd Ana /unitysleep clock off", "cmd Ana /unitysleep clock");
        assertPrinted(out, "El reloj no está disponible");
    }

    @Test
    void globalClockSwitchIsAdminOnlyAndRemovesBossBars() throws Exception {
        editConfig("display-method: actionbar", "display-method: bossbar");
        run("join Ana op", "join Bob", "cmd Ana /unitysleep reload");
        assertPrinted(run("tick 20"), "[Bob bossbar]");

        // A non-admin cannot use "off". After the admin does, no boss bar is sent, the pool
        // empties and the setting is saved as false.
        assertPrinted(run("cmd Bob /unitysleep clock off"), "[Bob] §c[UnitySleep] §cSolo un administrador");
        List<String> out = run("cmd Ana /unitysleep clock off", "time world 9000", "tick 40", "cmd Ana /unitysleep debug");
        assertPrinted(out, "Reloj en pantalla desactivado para todos");
        assertNotPrinted(out, "bossbar]");
        assertPrinted(out, "bossbar_pool_size=0");
        assertFalse(savedConfig().getBoolean("clock-display.enabled", true));

        out = run("cmd Ana /unitysleep clock on", "tick 20");
        assertPrinted(out, "Reloj en pantalla activado para todos");
        assertPrinted(out, "[Bob bossbar]");
        assertTrue(savedConfig().getBoolean("clock-display.enabled", false));
    }

    @Test
    void reloadReadsMessagesAndIsAdminOnly() throws Exception {
        run("join Ana op", "join Bob");
        // Reload needs the admin permission, its reply text comes from the edited file, and an
        // unknown subcommand prints the usage line.
        assertPrinted(run("cmd Bob /unitysleep reload"), "[Bob] §c[UnitySleep] No tienes permiso");
        editConfig("Configuración recargada", "Todo recargado");
        assertPrinted(run("cmd Ana /unitysleep reload"), "[Ana] §a[UnitySleep] Todo recargado");
        assertPrinted(run("cmd Ana /unitysleep nada"), "[Ana] /unitysleep [gui|reload|clock [on|off]|debug]");
    }

    @Test
    void debugPrintsGuiBlockAndStatistics() {
        // Debug prints the GUI block and then one statistics map per manager.
        List<String> out = run("join Ana op", "cmd Ana /unitysleep debug");
        assertPrinted(out, "=== GUI Debug v5.0 Optimizado Multi-idioma ===");
        assertPrinted(out, "[Ana] §eReloj: §f{");
        assertPrinted(out, "[Ana] §eIdioma: §f{");
        assertPrinted(out, "current_language=es");
    }

    @Test
    void quitFreesOpenMenuAndBossBar() throws Exception {
        editConfig("display-method: actionbar", "display-method: bossbar");
        run("join Ana op", "join Bob op", "cmd Ana /unitysleep reload", "tick 20", "cmd Bob /unitysleep");
        List<String> out = run("quit Bob", "cmd Ana /unitysleep debug");
        assertPrinted(out, "active_guis=0");
        assertPrinted(out, "bossbar_pool_size=1");
        assertPrinted(out, "available_bossbars=1");
    }
}
