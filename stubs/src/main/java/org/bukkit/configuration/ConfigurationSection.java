// Stand-in for the Bukkit API's ConfigurationSection: values and sections under dotted paths, keys
// in the order they were set.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {

    private final Map<String, Object> values = new LinkedHashMap<>();

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            keys.add(entry.getKey());
            if (deep && entry.getValue() instanceof ConfigurationSection section) {
                for (String key : section.getKeys(true)) {
                    keys.add(entry.getKey() + "." + key);
                }
            }
        }
        return keys;
    }

    /**
     * Unlike Bukkit, whose get falls back to the root's defaults for a missing path, this stub
     * looks only at values that were set or copied in.
     */
    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return values.get(path);
        }
        return values.get(path.substring(0, dot)) instanceof ConfigurationSection section
                ? section.get(path.substring(dot + 1)) : null;
    }

    /**
     * Creates the sections along the path, even for a null value; null removes the last key, and a
     * map becomes a section.
     */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        // Bukkit, by contrast, creates no sections when a null value removes a key under a section
        // that does not exist.
        if (dot >= 0) {
            String key = path.substring(0, dot);
            if (!(values.get(key) instanceof ConfigurationSection)) {
                values.put(key, new ConfigurationSection());
            }
            ((ConfigurationSection) values.get(key)).set(path.substring(dot + 1), value);
        } else if (value == null) {
            values.remove(path);
        } else if (value instanceof Map<?, ?> map) {
            ConfigurationSection section = new ConfigurationSection();
            map.forEach((key, inner) -> section.set(String.valueOf(key), inner));
            values.put(path, section);
        } else {
            values.put(path, value);
        }
    }

    /**
     * Fills in the keys that this section lacks from the other one.
     */
    protected void copyMissing(ConfigurationSection from) {
        for (Map.Entry<String, Object> entry : from.values.entrySet()) {
            Object mine = values.get(entry.getKey());
            if (entry.getValue() instanceof ConfigurationSection section) {
                if (mine == null) {
                    values.put(entry.getKey(), mine = new ConfigurationSection());
                }
                if (mine instanceof ConfigurationSection own) {
                    own.copyMissing(section);
                }
            } else {
                values.putIfAbsent(entry.getKey(), entry.getValue());
            }
        }
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null ? def : value.toString();
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> values) {
            for (Object value : values) {
                if (value != null) {
                    list.add(value.toString());
                }
            }
        }
        return list;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public boolean isConfigurationSection(String path) {
        return getConfigurationSection(path) != null;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
