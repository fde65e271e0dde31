// Stand-in for the Paper server API, written from ServerConnect's own calls; see README.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** The contents of a plugin.yml. */
public final class PluginDescriptionFile {
    private final Map<String, Object> yaml;

    /**
     * Missing keys give "null" here, where Bukkit throws InvalidDescriptionException.
     */
    public PluginDescriptionFile(InputStream stream) { yaml = new Yaml().load(stream); }

    public String getName() { return String.valueOf(yaml.get("name")); }
    public String getMain() { return String.valueOf(yaml.get("main")); }
    public String getVersion() { return String.valueOf(yaml.get("version")); }
    public String getDescription() { return (String) yaml.get("description"); }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() { return (Map<String, Map<String, Object>>) yaml.getOrDefault("commands", Map.of()); }
}
