// Stand-in for the Paper API: a configuration read and written as YAML through SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    /** Nested maps become sections; maps inside lists stay maps. */
    public void load(File file) throws IOException {
        Object root = new Yaml().load(Files.readString(file.toPath()));
        if (root == null) return;
        // Bukkit reports a top level that is not a map with InvalidConfigurationException rather
        // than IOException.
        if (!(root instanceof Map<?, ?> map)) throw new IOException("Top level of " + file + " is not a map.");
        fill(this, map);
    }

    private static void fill(ConfigurationSection section, Map<?, ?> map) {
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            String key = String.valueOf(entry.getKey());
            if (entry.getValue() instanceof Map<?, ?> child) fill(section.createSection(key), child);
            else section.set(key, entry.getValue());
        }
    }

    /** Sections become maps, and an ItemStack its serialize() map. */
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return new Yaml(options).dump(plain(this));
    }

    private static Object plain(Object value) {
        if (value instanceof ConfigurationSection section) return plain(section.getValues(false));
        // Writes no == type key, so a reload gives back a plain map where Bukkit would rebuild the
        // ItemStack.
        if (value instanceof ItemStack stack) return stack.serialize();
        if (value instanceof List<?> list) {
            List<Object> copy = new ArrayList<>();
            for (Object element : list) copy.add(plain(element));
            return copy;
        }
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) copy.put(String.valueOf(entry.getKey()), plain(entry.getValue()));
            return copy;
        }
        return value;
    }
}
