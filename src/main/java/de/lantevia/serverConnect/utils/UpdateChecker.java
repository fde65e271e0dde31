/*
 * Checks a version list over HTTP on a repeating async timer and tells permitted players and the
 * console when the published version differs from the running one. startTask schedules the timer,
 * and each run calls checkForUpdates. That method fetches the JSON, pulls out the first
 * version_number, and stores it in latestVersion before completing its future. A true result
 * triggers notifyPlayers, which builds the message from that shared field. It then switches to the
 * main thread to send it.
 */
package de.lantevia.serverConnect.utils;

import de.lantevia.serverConnect.ServerConnect;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class UpdateChecker {

    private final ServerConnect plugin;
    private final String currentVersion;
    /**
     * Written by the async check before its future completes, and read afterwards by
     * notifyPlayers, which only runs once that future has completed with true.
     */
    private String latestVersion;
    private boolean updateAvailable = false;

    public UpdateChecker(ServerConnect plugin) {
        this.plugin = plugin;
        this.currentVersion = plugin.getDescription().getVersion();
    }

    public void startTask() {
        // Run every minute (1200 ticks)
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            checkForUpdates().thenAccept(available -> {
                if (available) {
                    notifyPlayers();
                }
            });
        }, 20L, 1200L);
    }

    private CompletableFuture<Boolean> checkForUpdates() {
        // With no executor given, the HTTP request runs on the common fork-join pool rather than
        // on the scheduler's async thread.
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Fetch the version list, Modrinth's API unless update-checker.url names another
                URL url = new URL(plugin.getConfigManager().getConfig().getString("update-checker.url", "https://api.modrinth.com/v2/project/serverconnect/version"));
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("User-Agent", "ServerConnect/UpdateChecker");

                // Any other status skips parsing and ends at the final return false.
                if (connection.getResponseCode() == 200) {
                    StringBuilder response = new StringBuilder();
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            response.append(line);
                        }
                    }

                    // Take the first "version_number" found in the response via simple string search
                    String jsonResponse = response.toString();
                    int versionKeyIndex = jsonResponse.indexOf("\"version_number\":\"");
                    if (versionKeyIndex != -1) {
                        // 18 is the length of the searched key text, including both quotes and the
                        // colon, so start lands on the first character of the value; for
                        // "version_number":"2.1.0", start points at the 2.
                        int start = versionKeyIndex + 18;
                        // If no closing quote follows, end is -1 and substring throws, which the
                        // catch below turns into a false result.
                        int end = jsonResponse.indexOf("\"", start);
                        this.latestVersion = jsonResponse.substring(start, end);
                        
                        // The comparison is plain case-insensitive equality, not an ordering, so
                        // "2.0.0" against a fetched "1.9.0" also reports an update, while "2.0.0"
                        // against "2.0.0" does not.
                        if (!currentVersion.equalsIgnoreCase(latestVersion)) {
                            updateAvailable = true;
                            return true;
                        }
                    }
                }
            } catch (Exception e) {
                // Network and parse errors are silent unless console debug is turned on, and a
                // failed check reports no update.
                if (plugin.getConfigManager().getConfig().getBoolean("features.debug.console")) {
                    plugin.getLogger().warning("Failed to check for updates: " + e.getMessage());
                }
            }
            return false;
        });
    }

    private void notifyPlayers() {
        // Prepare the message
        Component prefix = plugin.getConfigManager().parse("<gray>[<blue>ServerConnect</blue>] </gray>");
        
        // The message is built on the checking thread, and the finished components are handed to
        // the main-thread task below.
        Component updateMessage = Component.text("A new version (")
                .append(Component.text(latestVersion, NamedTextColor.YELLOW))
                .append(Component.text(") is available! Your version: "))
                .append(Component.text(currentVersion, NamedTextColor.RED))
                .append(Component.newline())
                .append(Component.text("Download here: ", NamedTextColor.GRAY))
                .append(Component.text("modrinth.com/plugin/serverconnect", NamedTextColor.AQUA, TextDecoration.UNDERLINED)
                        .clickEvent(ClickEvent.openUrl("https://modrinth.com/plugin/serverconnect")));

        // Players and the console are messaged from a task on the main server thread instead of
        // from the async check thread.
        Bukkit.getScheduler().runTask(plugin, () -> {
            // Send to players with any plugin permission
            Bukkit.getOnlinePlayers().forEach(player -> {
                if (hasAnyPluginPermission(player)) {
                    player.sendMessage(prefix.append(updateMessage));
                }
            });
            
            // Send to console
            Bukkit.getConsoleSender().sendMessage(prefix.append(updateMessage));
        });
    }

    private boolean hasAnyPluginPermission(Player player) {
        // A player is notified if they hold any one of these ten permission nodes.
        return player.hasPermission("serverconnect.admin") ||
               player.hasPermission("serverconnect.help") ||
               player.hasPermission("serverconnect.reload") ||
               player.hasPermission("serverconnect.status") ||
               player.hasPermission("serverconnect.players") ||
               player.hasPermission("serverconnect.broadcast") ||
               player.hasPermission("serverconnect.debug") ||
               player.hasPermission("serverconnect.language") ||
               player.hasPermission("serverconnect.stop") ||
               player.hasPermission("serverconnect.command");
    }

}
