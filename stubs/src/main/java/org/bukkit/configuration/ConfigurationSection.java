// Stand-in for the Bukkit server API: a section of a configuration, values reached by dotted paths.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Unlike Bukkit's interface, this is a concrete class over a plain nested map, with no default
 * values behind it.
 */
public class ConfigurationSection {
    protected final Map<String, Object> map;

    public ConfigurationSection(Map<String, Object> map) {
        this.map = map;
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        collectKeys(map, "", deep, keys);
        return keys;
    }

    @SuppressWarnings("unchecked")
    private static void collectKeys(Map<String, Object> section, String prefix, boolean deep, Set<String> keys) {
        for (Map.Entry<String, Object> entry : section.entrySet()) {
            keys.add(prefix + entry.getKey());
            if (deep && entry.getValue() instanceof Map) {
                collectKeys((Map<String, Object>) entry.getValue(), prefix + entry.getKey() + ".", true, keys);
            }
        }
    }

    /**
     * Unlike Bukkit, an empty path does not return the section itself; it looks up an empty key.
     */
    @SuppressWarnings("unchecked")
    public Object get(String path) {
        Object value = map;
        for (String part : path.split("\\.")) {
            if (!(value instanceof Map)) {
                return null;
            }
            value = ((Map<String, Object>) value).get(part);
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] parts = path.split("\\.");
        Map<String, Object> section = map;
        for (int i = 0; i < parts.length - 1; i++) {
            Object child = section.get(parts[i]);
            if (!(child instanceof Map)) {
                child = new LinkedHashMap<String, Object>();
                section.put(parts[i], child);
            }
            section = (Map<String, Object>) child;
        }
        if (value == null) {
            section.remove(parts[parts.length - 1]);
        } else {
            section.put(parts[parts.length - 1], value);
        }
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value != null ? value.toString() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        Object value = get(path);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    public int getInt(String path, int def) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    /**
     * Bukkit keeps only strings and primitive wrappers; this stub turns every item, even a nested
     * map or list, into text with String.valueOf.
     */
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List) {
            for (Object item : (List<?>) get(path)) {
                result.add(String.valueOf(item));
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path);
        return value instanceof Map ? new ConfigurationSection((Map<String, Object>) value) : null;
    }
}
