/*
 * Loads the main configuration and the language files it lists, and turns message keys into
 * Adventure components. The constructor calls loadConfig, which rebuilds the language map each
 * time, so a later call picks up edited files. setLanguage only switches among codes that actually
 * loaded.
 */
package de.lantevia.serverConnect.config;

import de.lantevia.serverConnect.ServerConnect;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class ConfigManager {

    private final ServerConnect plugin;
    private FileConfiguration config;
    private final Map<String, YamlConfiguration> languages = new HashMap<>();
    private String currentLang;

    public ConfigManager(ServerConnect plugin) {
        this.plugin = plugin;
        loadConfig();
    }

    /**
     * Order matters: saveDefaultConfig writes the bundled config only when none exists,
     * reloadConfig rereads it from disk, and only then is the fresh object cached. Listed
     * languages without a language-files entry are skipped.
     */
    public void loadConfig() {
        plugin.saveDefaultConfig();
        plugin.reloadConfig();
        this.config = plugin.getConfig();
        this.currentLang = config.getString("languages.default", "en");

        languages.clear();
        for (String lang : config.getStringList("languages.available")) {
            String fileName = config.getString("language-files." + lang);
            if (fileName != null) {
                File file = new File(plugin.getDataFolder(), fileName);
                if (!file.exists()) {
                    // On first run this copies the bundled resource of the same name, so the load
                    // below reads a real file.
                    plugin.saveResource(fileName, false);
                }
                languages.put(lang, YamlConfiguration.loadConfiguration(file));
            }
        }
    }

    /**
     * Unknown codes are ignored. A known code is also saved as the default, so it survives
     * restarts.
     */
    public void setLanguage(String langCode) {
        if (languages.containsKey(langCode)) {
            this.currentLang = langCode;
            config.set("languages.default", langCode);
            plugin.saveConfig();
        }
    }

    public FileConfiguration getConfig() {
        return config;
    }

    /**
     * Lookup order is the current language, then en, then a fixed text. For example, key welcome
     * missing from a loaded file returns "Missing key: welcome".
     */
    public String getMessageRaw(String key) {
        YamlConfiguration lang = languages.get(currentLang);
        if (lang == null)
            lang = languages.get("en"); // Fallback
        if (lang == null)
            return "Missing language file";
        return lang.getString(key, "Missing key: " + key);
    }

    public Component getMessage(String key) {
        return MiniMessage.miniMessage().deserialize(getMessageRaw("prefix") + getMessageRaw(key));
    }

    public Component parse(String text) {
        return MiniMessage.miniMessage().deserialize(text);
    }
}
