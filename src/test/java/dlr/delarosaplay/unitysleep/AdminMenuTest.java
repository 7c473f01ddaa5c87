/*
 * Drives a scripted server through run steps (joins, commands, inventory clicks, time changes) and
 * checks the printed lines and the saved config.yml for the admin panel. Most tests start from
 * openMenu as the operator Ana, click panel slots and read the inventory dump that follows.
 * Settings checks go both ways: values shown in the menu and values read back with savedConfig,
 * plus a restart or a reload to prove they come back from disk.
 */
package dlr.delarosaplay.unitysleep;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class AdminMenuTest extends ServerTestBase {

    /**
     * Bare /unitysleep maps to the "gui" subcommand in onCommand.
     */
    private List<String> openMenu() {
        return run("join Ana op", "cmd Ana /unitysleep", "inv Ana");
    }

    @Test
    void startWritesDataFilesAndStopDisables() {
        assertTrue(Files.exists(dataFile("config.yml")));
        assertTrue(Files.exists(dataFile("clock-players.yml")));
        assertPrinted(run("stop"), "[UnitySleep] UnitySleep desactivado");
    }

    @Test
    void mainMenuOpensForOpsOnly() {
        List<String> out = run("join Bob", "cmd Bob /unitysleep", "inv Bob");
        assertPrinted(out, "[Bob] §c[UnitySleep] No tienes permiso para hacer esto");
        assertPrinted(out, "[Bob inv] Crafting");

        out = openMenu();
        assertPrinted(out, "[Ana inv] §6§lPanel de UnitySleep (45 slots)");
        for (String slot : List.of("4: BEACON", "10: GOLDEN_APPLE", "11: EXPERIENCE_BOTTLE", "12: CLOCK", "13: GRASS_BLOCK",
                "14: BOOK", "15: REDSTONE", "16: GRAY_DYE", "21: ENCHANTED_BOOK", "22: BARRIER")) {
            assertPrinted(out, "  " + slot);
        }
        // The explicit "gui" subcommand opens the same panel as no argument.
        assertPrinted(run("cmd Ana /unitysleep gui", "inv Ana"), "Panel de UnitySleep");
    }

    @Test
    void modePercentageAndDelayChangeWithinBoundsAndPersist() {
        openMenu();
        // A right click on slot 10 switches to one-player mode, and the change is saved as false
        // at once.
        List<String> out = run("click Ana 10 RIGHT", "inv Ana");
        assertPrinted(out, "Modo cambiado a §eun jugador");
        assertPrinted(out, "10: APPLE §e§lModo: Un Jugador");
        assertFalse(savedConfig().getBoolean("sleep.use-percentage", true));

        // Eleven left clicks from the default 50% are enough to reach the 100% ceiling; one right
        // click then drops it to 95%.
        for (int i = 0; i < 11; i++) {
            out = run("click Ana 11 LEFT");
        }
        assertPrinted(out, "Porcentaje requerido: §e100%");
        assertPrinted(run("click Ana 11 RIGHT", "inv Ana"), "11: EXPERIENCE_BOTTLE §b§lPorcentaje: 95%");

        // Three right clicks from the default 3 s delay end at the 1 s floor.
        out = run("click Ana 12 RIGHT", "click Ana 12 RIGHT", "click Ana 12 RIGHT", "inv Ana");
        assertPrinted(out, "Retraso antes de saltar la noche: §e1 s");
        assertPrinted(out, "12: CLOCK §d§lDelay: 1s");

        YamlConfiguration config = savedConfig();
        assertEquals(95, config.getInt("sleep.required-percentage", 0));
        assertEquals(1, config.getInt("sleep.delay-seconds", 0));
    }

    @Test
    void worldsMenuTogglesWorldsAndGoesBack() {
        openMenu();
        // By default only "world" is enabled (lime), while "world_nether" is not (red).
        List<String> out = run("click Ana 13", "inv Ana");
        assertPrinted(out, "[Ana inv] §2Gestión de Mundos");
        assertPrinted(out, "9: LIME_CONCRETE §fworld |");
        assertPrinted(out, "10: RED_CONCRETE §fworld_nether |");

        out = run("click Ana 10", "click Ana 9", "inv Ana");
        assertPrinted(out, "Mundo §eworld_nether §ahabilitado");
        assertPrinted(out, "Mundo §eworld §cdeshabilitado");
        assertPrinted(out, "10: LIME_CONCRETE §fworld_nether");
        assertPrinted(out, "9: RED_CONCRETE §fworld");
        // After toggling both, only the nether is saved, which shows the disable took effect on
        // disk.
        assertEquals(List.of("world_nether"), savedConfig().getStringList("enabled-worlds"));

        assertPrinted(run("click Ana 49", "inv Ana"), "Panel de UnitySleep");
    }

    @Test
    void statsMenuRefreshesAndGoesBack() {
        openMenu();
        List<String> out = run("click Ana 14", "inv Ana");
        assertPrinted(out, "§bJugadores Online: 1");
        assertPrinted(out, "§dDurmiendo: 0");
        assertPrinted(out, "§aMundos: 1");
        assertPrinted(out, "§eModo: 50%");

        // Otro admin con sus estadísticas no cambia la vista de Ana hasta que ella la actualiza
        assertPrinted(run("join Bob op", "cmd Bob /unitysleep", "click Bob 14", "inv Ana"), "§bJugadores Online: 1");
        out = run("click Ana 12", "inv Ana");
        assertPrinted(out, "Estadísticas actualizadas");
        assertPrinted(out, "§bJugadores Online: 2");
        assertPrinted(run("click Ana 31", "inv Ana"), "Panel de UnitySleep");
    }

    @Test
    void reloadReadsValuesBackFromDisk() throws Exception {
        openMenu();
        // The file edit reaches the menu only through the reload button, which re-reads
        // config.yml.
        editConfig("required-percentage: 50", "required-percentage: 75");
        List<String> out = run("click Ana 15", "inv Ana");
        assertPrinted(out, "Configuración recargada");
        assertPrinted(out, "11: EXPERIENCE_BOTTLE §b§lPorcentaje: 75%");
    }

    @Test
    void languageToggleRetitlesEveryMenu() {
        // The language is switched after visiting the worlds menu, to show that menus opened
        // earlier are also retitled.
        openMenu();
        run("click Ana 13", "click Ana 49");
        List<String> out = run("click Ana 21", "inv Ana");
        assertPrinted(out, "Language changed to §eEnglish");
        assertPrinted(out, "[Ana inv] §6§lUnitySleep Panel");
        assertPrinted(out, "10: GOLDEN_APPLE §e§lMode: Percentage");
        assertPrinted(run("click Ana 13", "inv Ana"), "[Ana inv] §2World Management");
        assertEquals("en", savedConfig().getString("language"));

        run("click Ana 49", "click Ana 21");
        assertPrinted(run("click Ana 14", "inv Ana"), "[Ana inv] §eEstadísticas");
    }

    @Test
    void timeControlMenuChangesAndPersistsSettings() {
        openMenu();
        List<String> out = run("click Ana 16", "click Ana 10", "inv Ana");
        assertPrinted(out, "Control de tiempo activado");
        assertPrinted(out, "[Ana inv] §3Control de Tiempo");
        assertPrinted(out, "10: LIME_CONCRETE §a§lControl de Tiempo: Activado");

        // Left adds 30 s and shift-right removes 300 s; the second shift-right would reach 30, so
        // it stops at the 60 s floor.
        assertPrinted(run("click Ana 11 LEFT"), "Duración del día: §e630 s §7(10m 30s)");
        assertPrinted(run("click Ana 11 SHIFT_RIGHT"), "Duración del día: §e330 s");
        assertPrinted(run("click Ana 11 SHIFT_RIGHT"), "Duración del día: §e60 s");
        // Eleven shift-left clicks from the default 600 s reach the 3600 s ceiling.
        for (int i = 0; i < 11; i++) {
            out = run("click Ana 12 SHIFT_LEFT");
        }
        assertPrinted(out, "Duración de la noche: §e3600 s §7(60m 0s)");
        assertPrinted(run("click Ana 13 LEFT"), "Velocidad de transición: §e2");
        assertPrinted(run("click Ana 14"), "Sincronización de mundos activada");
        assertPrinted(run("click Ana 15"), "Pausar durante tormentas: Activado");
        assertPrinted(run("click Ana 21", "inv Ana"), "21: LIME_DYE §d§lReanudar");

        // Forcing day touches only enabled worlds: world moves to 1000 while world_nether stays at
        // 20000.
        out = run("time world 20000", "time world_nether 20000", "click Ana 19", "time world", "time world_nether");
        assertPrinted(out, "Tiempo cambiado a día");
        assertPrinted(out, "world time 1000 ");
        assertPrinted(out, "world_nether time 20000 ");
        assertPrinted(run("click Ana 20", "time world"), "world time 13000 ");
        assertPrinted(run("click Ana 31", "inv Ana"), "Panel de UnitySleep");

        // After a restart every changed value is read back from disk, but the pause was only in
        // memory, so the button offers to pause again.
        restart();
        out = run("join Ana op", "cmd Ana /unitysleep", "click Ana 16", "inv Ana");
        assertPrinted(out, "§a§lControl de Tiempo: Activado");
        assertPrinted(out, "§e§lDuración del Día: 1m 0s");
        assertPrinted(out, "§9§lDuración de la Noche: 60m 0s");
        assertPrinted(out, "§d§lVelocidad: 2");
        assertPrinted(out, "Sincronizar Mundos: Sí");
        assertPrinted(out, "Pausar en Tormentas: Sí");
        assertPrinted(out, "21: RED_DYE §d§lPausar");
    }

    @Test
    void closeButtonAndCancelledClicksAndDrags() {
        openMenu();
        // A click on a filler pane, a click outside the inventory and a drag are all cancelled: no
        // item reaches the cursor and the layout stays the same.
        List<String> out = run("click Ana 0", "click Ana 60", "drag Ana 1 2", "tick 1", "inv Ana");
        assertPrinted(out, "  0: GRAY_STAINED_GLASS_PANE");
        assertNotPrinted(out, "cursor:");
        assertNotPrinted(out, "  60:");
        // Slot 22 closes the panel, and the debug output confirms that no GUI is still tracked.
        out = run("click Ana 22", "inv Ana", "cmd Ana /unitysleep debug");
        assertPrinted(out, "[Ana inv] Crafting");
        assertPrinted(out, "GUI Activa: §cNinguna");
    }
}
