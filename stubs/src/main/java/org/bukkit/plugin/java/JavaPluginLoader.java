// Stand-in for the Bukkit server API: loads a plug-in jar (or classes folder) as a server does.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public class JavaPluginLoader {
    private final URLClassLoader classLoader;

    private JavaPluginLoader(File file) throws IOException {
        classLoader = new URLClassLoader(new URL[] {file.toURI().toURL()}, JavaPluginLoader.class.getClassLoader());
    }

    /** A resource of the plug-in's own file, never of the server's class path. */
    InputStream getResource(String name) throws IOException {
        URL url = classLoader.findResource(name);
        return url == null ? null : url.openStream();
    }

    /** Reads plugin.yml, creates the main class; data folder is pluginsFolder/NAME. Null when there is no plugin.yml. */
    public static JavaPlugin loadPlugin(File file, File pluginsFolder) throws Exception {
        JavaPluginLoader loader = new JavaPluginLoader(file);
        try (InputStream in = loader.getResource("plugin.yml")) {
            if (in == null) {
                return null;
            }
            PluginDescriptionFile description = new PluginDescriptionFile(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            JavaPlugin plugin = Class.forName(description.getMain(), true, loader.classLoader)
                    .asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
            plugin.init(description, new File(pluginsFolder, description.getName()), loader);
            return plugin;
        }
    }

    public static void enablePlugin(Plugin plugin) {
        ((JavaPlugin) plugin).setEnabled(true);
    }

    public static void disablePlugin(Plugin plugin) {
        ((JavaPlugin) plugin).setEnabled(false);
    }
}
