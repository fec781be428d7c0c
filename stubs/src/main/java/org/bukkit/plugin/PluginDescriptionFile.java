// Stand-in for the Paper API: what a plugin's plugin.yml says of it.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {
    private final Map<String, Object> yaml;

    public PluginDescriptionFile(InputStream stream) {
        // No required fields are checked; Paper rejects a plugin.yml lacking name, main or
        // version.
        this.yaml = new Yaml().load(stream);
    }

    public String getName() {
        return (String) yaml.get("name");
    }

    public String getMain() {
        return (String) yaml.get("main");
    }

    public String getVersion() {
        return String.valueOf(yaml.get("version"));
    }

    public List<String> getAuthors() {
        if (yaml.get("authors") instanceof List<?> authors) return authors.stream().map(String::valueOf).toList();
        return yaml.containsKey("author") ? List.of(String.valueOf(yaml.get("author"))) : List.of();
    }

    public boolean hasCommand(String name) {
        return yaml.get("commands") instanceof Map<?, ?> commands && commands.containsKey(name);
    }
}
