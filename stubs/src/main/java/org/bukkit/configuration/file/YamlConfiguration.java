// Stand-in for the Bukkit server API: a YAML configuration, parsed and written by SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    private static Yaml yaml() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        options.setAllowUnicode(true);
        options.setWidth(4096);
        return new Yaml(options);
    }

    @Override
    public String saveToString() {
        return map.isEmpty() ? "" : yaml().dump(map);
    }

    @Override
    public void loadFromString(String contents) {
        map.clear();
        Object loaded = yaml().load(contents);
        if (loaded instanceof Map) {
            map.putAll(stringKeys((Map<?, ?>) loaded));
        }
    }

    /** YAML keys may be numbers or booleans; paths are always strings. */
    private static Map<String, Object> stringKeys(Map<?, ?> source) {
        Map<String, Object> result = new LinkedHashMap<>();
        source.forEach((key, value) -> result.put(String.valueOf(key),
                value instanceof Map ? stringKeys((Map<?, ?>) value) : value));
        return result;
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (java.nio.file.NoSuchFileException e) {
            // Un archivo que falta da una configuración vacía, como en un servidor.
        } catch (Exception e) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }
}
