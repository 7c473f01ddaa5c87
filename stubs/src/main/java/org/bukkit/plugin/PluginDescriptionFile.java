// Stand-in for the Bukkit server API: what plugin.yml says of a plug-in.
package org.bukkit.plugin;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final Map<String, String> commandUsages = new LinkedHashMap<>();

    public PluginDescriptionFile(String pluginYml) {
        YamlConfiguration yml = new YamlConfiguration();
        yml.loadFromString(pluginYml);
        name = yml.getString("name");
        version = yml.getString("version");
        main = yml.getString("main");
        ConfigurationSection commands = yml.getConfigurationSection("commands");
        if (commands != null) {
            commands.getKeys(false).forEach(c -> commandUsages.put(c, commands.getString(c + ".usage")));
        }
        // Only name and main are required here; Bukkit also requires version and throws
        // InvalidDescriptionException.
        if (name == null || main == null) {
            throw new IllegalArgumentException("plugin.yml needs name and main");
        }
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    /** Command name to its usage line (null when plugin.yml gives none). */
    public Map<String, String> getCommandUsages() {
        return commandUsages;
    }
}
