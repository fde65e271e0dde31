// Stand-in for the Paper server API, written from ServerConnect's own calls; see README.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Values under dotted paths ("a.b.c") in nested maps. */
public abstract class FileConfiguration {
    protected Map<String, Object> root = new LinkedHashMap<>();

    /**
     * Gives sections as raw Maps, where Bukkit gives a ConfigurationSection.
     */
    public Object get(String path) {
        Object node = root;
        for (String part : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> map)) return null;
            node = map.get(part);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] parts = path.split("\\.");
        Map<String, Object> map = root;
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(map.get(parts[i]) instanceof Map)) map.put(parts[i], new LinkedHashMap<String, Object>());
            map = (Map<String, Object>) map.get(parts[i]);
        }
        if (value == null) map.remove(parts[parts.length - 1]);
        else map.put(parts[parts.length - 1], value);
    }

    public String getString(String path) { return getString(path, null); }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof Map ? def : value.toString();
    }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        // Every item, even a map or null, becomes text; Bukkit keeps only strings and primitive
        // wrappers.
        if (get(path) instanceof List<?> values) values.forEach(v -> list.add(String.valueOf(v)));
        return list;
    }

    public boolean getBoolean(String path) { return get(path) instanceof Boolean b && b; }

    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }

    public abstract void save(File file) throws IOException;
}
