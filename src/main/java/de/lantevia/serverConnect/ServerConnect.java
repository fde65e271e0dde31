package de.lantevia.serverConnect;

import de.lantevia.serverConnect.api.ServerConnectAPI;
import de.lantevia.serverConnect.commands.MsgCommand;
import de.lantevia.serverConnect.commands.SCCommand;
import de.lantevia.serverConnect.config.ConfigManager;
import de.lantevia.serverConnect.listeners.MenuListener;
import de.lantevia.serverConnect.listeners.PlayerListener;
import de.lantevia.serverConnect.network.NetworkManager;
import de.lantevia.serverConnect.placeholders.SCPlaceholders;
import de.lantevia.serverConnect.utils.UpdateChecker;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main class of the ServerConnect plugin.
 * Handles initialization of managers, commands, listeners, and the public API.
 */
public final class ServerConnect extends JavaPlugin {

    private static ServerConnect instance;
    private ConfigManager configManager;
    private NetworkManager networkManager;

    @Override
    public void onEnable() {
        // Save the instance for static access
        instance = this;

        // Initialize managers
        this.configManager = new ConfigManager(this);

        this.networkManager = new NetworkManager(this);
        // init runs after the ConfigManager exists, so the network setup can read the loaded
        // configuration; the reload subcommand calls it again on the same manager.
        this.networkManager.init();

        // Initialize API
        ServerConnectAPI.init(this);

        // Register commands and listeners
        getCommand("serverconnect").setExecutor(new SCCommand(this));
        // This registers a second SCCommand as the tab completer, so its stopConfirmations list is
        // separate from the executor's; only the executor's list is used for the stop
        // confirmation.
        getCommand("serverconnect").setTabCompleter(new SCCommand(this));

        // Register the messaging command
        MsgCommand msgCommand = new MsgCommand(this);
        // The same MsgCommand object serves as both executor and tab completer, so any state it
        // keeps is shared by both.
        getCommand("msg").setExecutor(msgCommand);
        getCommand("msg").setTabCompleter(msgCommand);

        getServer().getPluginManager().registerEvents(new PlayerListener(this), this);
        getServer().getPluginManager().registerEvents(new MenuListener(this), this);

        // Register placeholders if PlaceholderAPI is present
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            // This only runs when PlaceholderAPI is loaded, so SCPlaceholders is never built on
            // servers without it.
            new SCPlaceholders(this).register();
        }

        // Trigger update checker
        new UpdateChecker(this).startTask();

        getLogger().info("ServerConnect has been enabled!");
    }

    /**
     * shutdown is skipped when onEnable failed before the NetworkManager was created, so a partial
     * enable does not throw here.
     */
    @Override
    public void onDisable() {
        // Clean up network manager
        if (networkManager != null) networkManager.shutdown();

        getLogger().info("ServerConnect has been disabled!");
    }

    /**
     * Static accessor for the plugin instance.
     */
    public static ServerConnect getInstance() {
        // This is null until onEnable has run.
        return instance;
    }

    /**
     * Returns the ConfigManager instance.
     */
    public ConfigManager getConfigManager() {
        return configManager;
    }

    /**
     * Returns the NetworkManager instance.
     */
    public NetworkManager getNetworkManager() {
        return networkManager;
    }
}
