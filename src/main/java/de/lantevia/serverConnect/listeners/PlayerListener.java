/*
 * Bridges local player events to the network. Chat, deaths, advancements, joins and quits become
 * NetworkMessage objects carrying the configured server name and the player's name and UUID, and
 * each is sent with broadcast when its feature flag is on. Every handler except death also passes
 * the message to handleIncomingMessage with true, so local players see it through the same path as
 * remote ones. For chat, joins and quits the vanilla local output is suppressed in its place.
 * Joins and quits of players the network manager marks as transferring are silenced entirely, and
 * server-list pings can show the network-wide count and a shared MOTD.
 */
package de.lantevia.serverConnect.listeners;

import de.lantevia.serverConnect.ServerConnect;
import de.lantevia.serverConnect.network.NetworkMessage;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.lang.reflect.Method;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerListPingEvent;

public class PlayerListener implements Listener {

    private final ServerConnect plugin;

    public PlayerListener(ServerConnect plugin) {
        this.plugin = plugin;
    }

    /**
     * HIGHEST priority lets other plugins act on or cancel the chat first; chat they cancelled is
     * left alone, other chat is cancelled locally and replaced by the network message.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onChat(AsyncChatEvent event) {
        if (event.isCancelled())
            return;
        if (!plugin.getConfigManager().getConfig().getBoolean("features.global-chat"))
            return;

        event.setCancelled(true);
        // Only plain text is sent: formatting in the chat component is dropped by the serializer.
        String message = PlainTextComponentSerializer.plainText().serialize(event.message());
        // server-name defaults to "local" when unset. It travels with every outgoing message as
        // the origin.
        String serverName = plugin.getConfigManager().getConfig().getString("server-name", "local");

        NetworkMessage networkMessage = new NetworkMessage(
                NetworkMessage.Type.CHAT,
                serverName,
                message,
                event.getPlayer().getName(),
                event.getPlayer().getUniqueId());

        // Broadcasting first and then handling locally means the sender's own server shows the
        // message even though the event was cancelled.
        plugin.getNetworkManager().broadcast(networkMessage);
        // Show the message locally as well
        plugin.getNetworkManager().handleIncomingMessage(networkMessage, true);
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        if (!plugin.getConfigManager().getConfig().getBoolean("features.sync-death-messages"))
            return;

        // When no death message is set, nothing is sent. The vanilla message stays in place and is
        // not echoed through handleIncomingMessage, unlike chat.
        Component deathMessage = event.deathMessage();
        if (deathMessage == null)
            return;
        String plainDeathMessage = PlainTextComponentSerializer.plainText().serialize(deathMessage);
        String serverName = plugin.getConfigManager().getConfig().getString("server-name", "local");

        NetworkMessage msg = new NetworkMessage(
                NetworkMessage.Type.DEATH,
                serverName,
                plainDeathMessage, // The message
                event.getEntity().getName(), // player
                event.getEntity().getUniqueId());

        plugin.getNetworkManager().broadcast(msg);
    }

    @EventHandler
    public void onAdvancement(PlayerAdvancementDoneEvent event) {
        if (!plugin.getConfigManager().getConfig().getBoolean("features.sync-advancements"))
            return;
        if (event.getAdvancement().getDisplay() == null)
            return; // Recipes don't have display

        // The display title is flattened to plain text, so only its words are broadcast as the
        // message body.
        String advName = PlainTextComponentSerializer.plainText()
                .serialize(event.getAdvancement().getDisplay().title());
        String serverName = plugin.getConfigManager().getConfig().getString("server-name", "local");

        NetworkMessage msg = new NetworkMessage(
                NetworkMessage.Type.ADVANCEMENT,
                serverName,
                advName, // The advancement title
                event.getPlayer().getName(),
                event.getPlayer().getUniqueId());

        plugin.getNetworkManager().broadcast(msg);
        plugin.getNetworkManager().handleIncomingMessage(msg, true);
    }

    /**
     * LOWEST runs before other listeners, so handlers at later priorities see the join message
     * already changed.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        // Suppress if transferring (anti-spam)
        if (plugin.getNetworkManager().isTransferring(event.getPlayer().getUniqueId())) {
            event.joinMessage(null);
            return;
        }

        // show-join replaces the vanilla message with a network one. only-hub-join also drops it
        // on any server whose network.mode is not HUB (ignoring case). For example, mode GAME with
        // both flags on shows nothing at all. With show-join off, the vanilla message is kept.
        boolean showJoin = plugin.getConfigManager().getConfig().getBoolean("features.network-messages.show-join");
        boolean onlyHub = plugin.getConfigManager().getConfig().getBoolean("features.network-messages.only-hub-join");
        String mode = plugin.getConfigManager().getConfig().getString("network.mode", "HUB");

        if (showJoin) {
            event.joinMessage(null); // Suppress local join message

            if (onlyHub && !mode.equalsIgnoreCase("HUB")) {
                return; // Suppressed completely
            }

            String serverName = plugin.getConfigManager().getConfig().getString("server-name", "local");
            // Join and quit messages carry no text body, only the player's identity and the origin
            // server.
            NetworkMessage networkMessage = new NetworkMessage(
                    NetworkMessage.Type.PLAYER_JOIN,
                    serverName,
                    null,
                    event.getPlayer().getName(),
                    event.getPlayer().getUniqueId());

            plugin.getNetworkManager().broadcast(networkMessage);
            plugin.getNetworkManager().handleIncomingMessage(networkMessage, true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onQuit(PlayerQuitEvent event) {
        // Suppress if transferring
        if (plugin.getNetworkManager().isTransferring(event.getPlayer().getUniqueId())) {
            event.quitMessage(null);
            return;
        }

        // Unlike joins, quits have no hub-only check, so every server with show-quit enabled
        // announces them.
        boolean showQuit = plugin.getConfigManager().getConfig().getBoolean("features.network-messages.show-quit");

        if (showQuit) {
            event.quitMessage(null); // Suppress local quit message

            String serverName = plugin.getConfigManager().getConfig().getString("server-name", "local");
            NetworkMessage networkMessage = new NetworkMessage(
                    NetworkMessage.Type.PLAYER_QUIT,
                    serverName,
                    null,
                    event.getPlayer().getName(),
                    event.getPlayer().getUniqueId());

            plugin.getNetworkManager().broadcast(networkMessage);
            plugin.getNetworkManager().handleIncomingMessage(networkMessage, true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPing(ServerListPingEvent event) {
        if (plugin.getConfigManager().getConfig().getBoolean("server-list.sync-player-count")) {
            int globalCount = plugin.getNetworkManager().getGlobalPlayerCount();
            // The count and the limit are read on every ping. max-players defaults to 500 when
            // unset.
            int maxPlayers = plugin.getConfigManager().getConfig().getInt("server-list.max-players", 500);

            // Set the global player count via reflection; ignored where the method is missing
            try {
                // The method is looked up at runtime. Any failure leaves the local count showing,
                // while the max-player override below still applies.
                Method setNumPlayers = event.getClass().getMethod("setNumPlayers", int.class);
                setNumPlayers.invoke(event, globalCount);
            } catch (Exception e) {
                // Ignore
            }

            event.setMaxPlayers(maxPlayers);
        }

        if (plugin.getConfigManager().getConfig().getBoolean("server-list.sync-motd")) {
            String motd1 = plugin.getConfigManager().getConfig().getString("server-list.motd-line-1", "");
            String motd2 = plugin.getConfigManager().getConfig().getString("server-list.motd-line-2", "");

            // One count is fetched and used for both lines. For example, "Online:
            // %serverconnect_global_online%" with 42 players becomes "Online: 42". The joined text
            // is parsed as MiniMessage, so tags in either line take effect.
            String globalOnline = String.valueOf(plugin.getNetworkManager().getGlobalPlayerCount());
            motd1 = motd1.replace("%serverconnect_global_online%", globalOnline);
            motd2 = motd2.replace("%serverconnect_global_online%", globalOnline);

            // Combine
            event.motd(plugin.getConfigManager().parse(motd1 + "\n" + motd2));
        }
    }
}
