/*
 * Gives each test a fresh StandInServer in its own temporary folder, with the compiled plug-in
 * linked into plugins/, and drives it only through console lines whose printed output is collected
 * for the assertions. The config helpers read and rewrite config.yml under plugins/UnitySleep;
 * tests follow an edit with a reload command or restart() for it to take effect.
 */
package dlr.delarosaplay.unitysleep;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Arranca el servidor stand-in con el plug-in real (target/classes en plugins/) y lo maneja por su consola
 */
abstract class ServerTestBase {

    @TempDir
    Path root;

    StandInServer server;

    @BeforeEach
    void startServer() throws IOException {
        Path plugins = Files.createDirectories(root.resolve("plugins"));
        // The link points at target/classes relative to the working directory, so the classes must
        // be compiled first and the file system must allow symbolic links, or setup throws.
        Files.createSymbolicLink(plugins.resolve("UnitySleep-classes"), Path.of("target/classes").toAbsolutePath());
        restart();
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    /** Para el servidor si corre y arranca uno nuevo sobre la misma carpeta. */
    void restart() {
        if (server != null) {
            server.stop();
        }
        // A new server over the same root finds the files the last one left, config.yml included.
        server = new StandInServer(root.toFile(), System.out);
        server.start();
    }

    /** Ejecuta líneas de consola y devuelve todo lo que imprimieron. */
    List<String> run(String... lines) {
        List<String> out = new ArrayList<>();
        for (String line : lines) {
            // Output of all lines is joined in order, so an assertion can't tell which line
            // printed a fragment.
            out.addAll(server.execute(line));
        }
        return out;
    }

    static void assertPrinted(List<String> out, String fragment) {
        assertTrue(out.stream().anyMatch(l -> l.contains(fragment)), "esperado '" + fragment + "' en:\n" + String.join("\n", out));
    }

    static void assertNotPrinted(List<String> out, String fragment) {
        assertTrue(out.stream().noneMatch(l -> l.contains(fragment)), "no esperado '" + fragment + "' en:\n" + String.join("\n", out));
    }

    Path dataFile(String name) {
        return root.resolve("plugins/UnitySleep/" + name);
    }

    YamlConfiguration savedConfig() {
        return YamlConfiguration.loadConfiguration(dataFile("config.yml").toFile());
    }

    void editConfig(String from, String to) throws IOException {
        Path config = dataFile("config.yml");
        String text = Files.readString(config, StandardCharsets.UTF_8);
        // Fails the test when the text is absent, so an edit never silently does nothing; replace
        // changes every occurrence, not just the first.
        assertTrue(text.contains(from), from);
        Files.writeString(config, text.replace(from, to), StandardCharsets.UTF_8);
    }
}
