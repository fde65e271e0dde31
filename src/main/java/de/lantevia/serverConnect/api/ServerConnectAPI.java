package de.lantevia.serverConnect.api;

import de.lantevia.serverConnect.ServerConnect;
import de.lantevia.serverConnect.network.NetworkMessage;

import java.util.Map;

/**
 * Public API for other plugins to interact with ServerConnect.
 * Provides access to network statistics and allows sending custom messages across the network.
 */
public class ServerConnectAPI {

    /**
     * This is null until init is called from onEnable, so every accessor below throws a
     * NullPointerException if it is used earlier.
     */
    private static ServerConnect plugin;

    /**
     * Initializes the API with the plugin instance.
     * Called internally during plugin enable.
     *
     * @param instance the ServerConnect plugin instance
     */
    public static void init(ServerConnect instance) {
        plugin = instance;
    }

    /**
     * Get the total number of players across all servers in the network.
     *
     * @return global player count
     */
    public static int getGlobalPlayerCount() {
        return plugin.getNetworkManager().getGlobalPlayerCount();
    }

    /**
     * Get the number of players currently on a specific server.
     *
     * @param server the name of the server
     * @return player count for the given server, or 0 if unknown
     */
    public static int getPlayersOnServer(String server) {
        // Names are matched exactly. An unknown server, or one not yet reported, gives 0 rather
        // than null.
        return plugin.getNetworkManager().getServerPlayerCounts().getOrDefault(server, 0);
    }

    /**
     * Get a map of all server names and their player counts.
     *
     * @return map of server names to player counts
     */
    public static Map<String, Integer> getAllServerCounts() {
        // This returns the manager's map itself, so callers see later updates and should not
        // change it.
        return plugin.getNetworkManager().getServerPlayerCounts();
    }

    /**
     * Send a custom message through the network.
     * The message is broadcast to the other ServerConnect servers
     * and also handled on this server.
     *
     * @param message the custom message string to send
     */
    public static void sendNetworkMessage(String message) {
        // When server-name is not set, "local" is used as the sender name.
        String myName = plugin.getConfigManager().getConfig().getString("server-name", "local");
        NetworkMessage msg = new NetworkMessage(NetworkMessage.Type.BROADCAST, myName, message, null, null);
        plugin.getNetworkManager().broadcast(msg);
        // The local handling call runs after broadcast, so this server also reacts to its own
        // message; the true flag marks the message as produced here.
        plugin.getNetworkManager().handleIncomingMessage(msg, true);
    }
}
