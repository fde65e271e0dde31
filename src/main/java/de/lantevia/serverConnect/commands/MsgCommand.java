/*
 * Sends a private message for /msg or /tell. It builds one PRIVATE_MESSAGE that carries the
 * sender's name, and a UUID when the sender is a player. That message goes to the network
 * manager's own handler when the target is online here, or to the network broadcast otherwise. Tab
 * completion offers the names the network manager has gathered from server statuses.
 */
package de.lantevia.serverConnect.commands;

import de.lantevia.serverConnect.ServerConnect;
import de.lantevia.serverConnect.network.NetworkMessage;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class handles /msg and /tell. A target on this server gets the message here; one on another
 * server gets it through the network when features.global-messaging is on.
 */
public class MsgCommand implements CommandExecutor, TabCompleter {

    private final ServerConnect plugin;

    public MsgCommand(ServerConnect plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Both a target and at least one word are needed. Returning true after the usage line
        // keeps Bukkit from printing a usage line of its own.
        if (args.length < 2) {
            sender.sendMessage(Component.text("§cUsage: /" + label + " <Player> <Message>"));
            return true;
        }

        String target = args[0];
        // Every word after the name is joined with single spaces, so args [bob, hi, there] give
        // "hi there".
        String text = String.join(" ", List.of(args).subList(1, args.length));
        String serverName = plugin.getConfigManager().getConfig().getString("server-name", "local");
        NetworkMessage msg = new NetworkMessage(NetworkMessage.Type.PRIVATE_MESSAGE, serverName, text, sender.getName(),
                sender instanceof Player p ? p.getUniqueId() : null);
        msg.setTargetName(target);

        // This local check needs the exact name, but the network lookup below ignores case.
        // handleIncomingMessage only schedules delivery for a later main-thread tick, so the
        // msg-sent line below reaches the sender before the target sees the message.
        if (Bukkit.getPlayerExact(target) != null) {
            plugin.getNetworkManager().handleIncomingMessage(msg, true);
        } else if (plugin.getConfigManager().getConfig().getBoolean("features.global-messaging")
                && plugin.getNetworkManager().getPlayerNameMap().keySet().stream().anyMatch(name -> name.equalsIgnoreCase(target))) {
            // The target's server delivers it; every other server ignores it.
            plugin.getNetworkManager().broadcast(msg);
        } else {
            // Returning here skips the msg-sent confirmation, so an unknown name gets only the
            // not-found line.
            sender.sendMessage(plugin.getNetworkManager().format("player-not-found", serverName, target, null));
            return true;
        }
        sender.sendMessage(plugin.getNetworkManager().format("msg-sent", serverName, target, text));
        return true;
    }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        List<String> completions = new ArrayList<>();
        // Only the first argument, the player name, is completed; any later argument gets an empty
        // list.
        if (args.length == 1) {
            // This suggests the keys of the network's player-name map, which holds every server's players.
            completions.addAll(plugin.getNetworkManager().getPlayerNameMap().keySet());
        }
        return completions;
    }
}
