// Stand-in for the server API: a tree of values read and written by dotted paths, keys in file order.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Unlike Bukkit, where this is an interface, there are no default values to fall back on, and
 * paths are always split at '.' rather than at a separator that can be set.
 */
public class ConfigurationSection {

    private final Map<String, Object> values = new LinkedHashMap<>();

    /**
     * Nested maps become sections; keys are read as text.
     */
    protected ConfigurationSection(Map<?, ?> map) {
        if (map != null) {
            map.forEach((key, value) -> values.put(String.valueOf(key), value instanceof Map<?, ?> child ? new ConfigurationSection(child) : value));
        }
    }

    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return values.get(path);
        }
        Object child = values.get(path.substring(0, dot));
        return child instanceof ConfigurationSection section ? section.get(path.substring(dot + 1)) : null;
    }

    /**
     * Missing sections on the way are made; a null value removes the entry.
     */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) {
                values.remove(path);
            } else {
                values.put(path, value instanceof Map<?, ?> map ? new ConfigurationSection(map) : value);
            }
            return;
        }
        String head = path.substring(0, dot);
        if (!(values.get(head) instanceof ConfigurationSection)) {
            if (value == null) {
                return;
            }
            values.put(head, new ConfigurationSection(null));
        }
        ((ConfigurationSection) values.get(head)).set(path.substring(dot + 1), value);
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    /**
     * The keys of this section only, in file order; deep listing is not offered.
     */
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(values.keySet());
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String defaultValue) {
        Object value = get(path);
        return value == null || value instanceof ConfigurationSection ? defaultValue : String.valueOf(value);
    }

    public int getInt(String path, int defaultValue) {
        return get(path) instanceof Number number ? number.intValue() : defaultValue;
    }

    public long getLong(String path, long defaultValue) {
        return get(path) instanceof Number number ? number.longValue() : defaultValue;
    }

    public double getDouble(String path, double defaultValue) {
        return get(path) instanceof Number number ? number.doubleValue() : defaultValue;
    }

    public boolean getBoolean(String path, boolean defaultValue) {
        return get(path) instanceof Boolean bool ? bool : defaultValue;
    }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> values) {
            for (Object value : values) {
                if (value != null) {
                    list.add(String.valueOf(value));
                }
            }
        }
        return list;
    }

    protected Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((key, value) -> map.put(key, value instanceof ConfigurationSection section ? section.toMap() : value));
        return map;
    }
}
