// Stand-in for the Bukkit 1.7.9 API: only the members the plugins call.
package org.bukkit.configuration.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** A YAML tree read by dotted paths; a path it lacks is read from its defaults. */
public abstract class FileConfiguration {
    private Object root;
    private FileConfiguration defaults;

    public void load(InputStream in) throws IOException {
        try (Reader reader = new InputStreamReader(in, "UTF-8")) {
            root = new Yaml().load(reader);
        }
    }

    public void setDefaults(FileConfiguration defaults) {
        this.defaults = defaults;
    }

    public Object get(String path) {
        Object value = root;
        for (String key : path.split("\\.")) {
            value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
        }
        return value == null && defaults != null ? defaults.get(path) : value;
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    public int getInt(String path) {
        Object value = get(path);
        // A present value that is not a number gives 0 here, where Bukkit falls back to the
        // default's number.
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public double getDouble(String path) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<String>();
        Object value = get(path);
        if (value instanceof List) {
            for (Object o : (List<?>) value) {
                // Adds every element as text, while Bukkit keeps only strings and primitive
                // wrappers.
                list.add(String.valueOf(o));
            }
        }
        return list;
    }
}
