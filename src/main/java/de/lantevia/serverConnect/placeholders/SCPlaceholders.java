/*
 * Serves the plugin's network-wide values to PlaceholderAPI: the global online count and a
 * tab-list style roster addressed by position, such as p3, p3_skin or p3_ping. Each positional
 * request rebuilds the roster in getAllNetworkPlayers. That roster merges this server's Bukkit
 * players with the remote players the NetworkManager tracks, leaves out servers listed under
 * tab.hide-tab-servers, and sorts everyone by name. onRequest then picks one entry by its 1-based
 * index and formats the name, ping or configured display line.
 */
package de.lantevia.serverConnect.placeholders;

import de.lantevia.serverConnect.ServerConnect;
import de.lantevia.serverConnect.network.NetworkManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class SCPlaceholders extends PlaceholderExpansion {

    /**
     * Gives access to the NetworkManager and the config, both read fresh on every request, so a
     * config reload takes effect without re-registering.
     */
    private final ServerConnect plugin;

    public SCPlaceholders(ServerConnect plugin) {
        this.plugin = plugin;
    }

    @Override
    public @NotNull String getIdentifier() {
        // PlaceholderAPI uses this as the prefix, so placeholders are written
        // %serverconnect_<params>%.
        return "serverconnect";
    }

    @Override
    public @NotNull String getAuthor() {
        return "examplemaker";
    }

    @Override
    public @NotNull String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // Returning true keeps the expansion registered when PlaceholderAPI itself reloads.
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, @NotNull String params) {
        NetworkManager nm = plugin.getNetworkManager();
        // Lowercasing lets "P3_Skin" parse the same as "p3_skin".
        String lowerParams = params.toLowerCase();

        if (lowerParams.equalsIgnoreCase("global_online")) {
            return String.valueOf(nm.getGlobalPlayerCount());
        }

        // Handle tab list placeholders: p1, p1_skin, p1_ping
        if (lowerParams.startsWith("p")) {
            String type = "name";
            String indexStr;

            // The text between the leading "p" and the suffix is the index, e.g. "p12_skin" gives
            // indexStr "12"; without a suffix everything after "p" is used.
            if (lowerParams.contains("_skin")) {
                indexStr = lowerParams.substring(1, lowerParams.indexOf("_skin"));
                type = "skin";
            } else if (lowerParams.contains("_ping")) {
                indexStr = lowerParams.substring(1, lowerParams.indexOf("_ping"));
                type = "ping";
            } else {
                indexStr = lowerParams.substring(1);
            }

            try {
                // Converts the 1-based index to a list index, so "p1" maps to 0; an unparsable
                // number throws and falls through to the fallback below.
                int index = Integer.parseInt(indexStr) - 1;
                List<PlayerInfo> players = getAllNetworkPlayers();
                if (index >= 0 && index < players.size()) {
                    PlayerInfo pi = players.get(index);
                    switch (type) {
                        case "skin": return pi.name();
                        case "ping": return String.valueOf(pi.ping());
                        default: {
                            // Only the plain name variant uses this format, so "p2" could return
                            // "Steve (lobby)" with the default format.
                            String format = plugin.getConfigManager().getConfig().getString("tab.format", "%player% (%server%)");
                            return format.replace("%player%", pi.name())
                                         .replace("%server%", pi.server());
                        }
                    }
                }
            } catch (Exception ignored) {
                // Index is not a number
            }
            
            // Fallback for invalid indices
            if (type.equals("ping")) return "0";
            return "";
        }

        // Null tells PlaceholderAPI that the placeholder is not one this expansion handles.
        return null;
    }

    private List<PlayerInfo> getAllNetworkPlayers() {
        List<PlayerInfo> list = new ArrayList<>();
        // This name labels the local players and also filters them out of the network map so they
        // are not listed twice.
        String localServer = plugin.getConfigManager().getConfig().getString("server-name", "local");
        NetworkManager nm = plugin.getNetworkManager();
        List<String> hideTab = plugin.getConfigManager().getConfig().getStringList("tab.hide-tab-servers");

        // 1. Add Local Players (if local server is not in hide list)
        boolean localHidden = hideTab.stream().anyMatch(h -> h.equalsIgnoreCase(localServer));
        if (!localHidden) {
            for (Player p : Bukkit.getOnlinePlayers()) {
                list.add(new PlayerInfo(p.getName(), p.getUniqueId(), localServer, p.getPing()));
            }
        }

        // 2. Add Network Players (skipping the local server and hidden servers)
        for (Map.Entry<UUID, String> entry : nm.getNetworkPlayers().entrySet()) {
            String server = entry.getValue();
            // Players on this server already came from Bukkit.getOnlinePlayers() above, so their
            // network entries are skipped.
            if (server.equalsIgnoreCase(localServer)) continue;
            if (hideTab.stream().anyMatch(h -> h.equalsIgnoreCase(server))) continue;

            // Finds the name by scanning the name-to-UUID map for this UUID and keeps "Unknown"
            // when no entry matches.
            String name = "Unknown";
            for (Map.Entry<String, UUID> e : nm.getPlayerNameMap().entrySet()) {
                if (e.getValue().equals(entry.getKey())) {
                    name = e.getKey();
                    break;
                }
            }

            // A player with no reported ping shows as 0.
            int ping = nm.getPlayerPingMap().getOrDefault(entry.getKey(), 0);
            list.add(new PlayerInfo(name, entry.getKey(), server, ping));
        }

        // Sorting case-insensitively makes the p1..pN positions alphabetical; the sort is stable,
        // so names that differ only in case keep the order in which they were added.
        list.sort((a, b) -> a.name().compareToIgnoreCase(b.name()));
        return list;
    }

    /**
     * One roster row; the uuid is stored but not read by the placeholder logic.
     */
    private record PlayerInfo(String name, UUID uuid, String server, int ping) {}
}
