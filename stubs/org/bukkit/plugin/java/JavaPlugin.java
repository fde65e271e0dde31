// Stand-in for the Paper server API, written from ServerConnect's own calls; see README.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;

    /** Called by the server that loads the plug-in, before onEnable. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, Logger logger) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.logger = logger;
    }

    public void onEnable() {}
    public void onDisable() {}

    public String getName() { return description.getName(); }
    public Server getServer() { return server; }
    public PluginDescriptionFile getDescription() { return description; }
    public File getDataFolder() { return dataFolder; }
    public Logger getLogger() { return logger; }
    public PluginCommand getCommand(String name) { return server.getPluginCommand(name); }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /**
     * Unlike Bukkit, no defaults from the bundled config.yml are attached, so keys missing on disk
     * read as absent.
     */
    public void reloadConfig() { config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml")); }

    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            logger.severe("Could not save config.yml: " + e.getMessage());
        }
    }

    public void saveDefaultConfig() { saveResource("config.yml", false); }

    /** Copies a resource bundled with the plug-in to the data folder, unless it is there already. */
    public void saveResource(String path, boolean replace) {
        File target = new File(dataFolder, path);
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(path)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
            // Bukkit logs a warning that the file already exists; this stub returns silently.
            if (target.exists() && !replace) return;
            target.getParentFile().mkdirs();
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.severe("Could not save " + path + ": " + e.getMessage());
        }
    }
}
