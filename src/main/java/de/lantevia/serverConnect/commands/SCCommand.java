/*
 * Handles the /serverconnect command and its tab completion, sending each subcommand to a handler
 * after a permission check. Settings subcommands write straight into the plugin config and save
 * it; network subcommands build a NetworkMessage, broadcast it to the other servers and then pass
 * the same message to this server's own handler, so the local server reacts like every remote one.
 * The network stop needs a two-step confirmation from players, tracked in a list of player UUIDs
 * that this instance shares across calls. Tab completion offers only subcommands that the same
 * permission helper allows.
 */
package de.lantevia.serverConnect.commands;

import de.lantevia.serverConnect.ServerConnect;
import de.lantevia.serverConnect.menus.HelpMenu;
import de.lantevia.serverConnect.network.NetworkMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SCCommand implements CommandExecutor, TabCompleter {

    private final ServerConnect plugin;
    /**
     * UUIDs of players who ran /sc stop and may still confirm it; an entry is removed on
     * confirmation or by a task scheduled when it was added, so a later confirm without an entry
     * is reported as expired.
     */
    private final List<UUID> stopConfirmations = new ArrayList<>();

    public SCCommand(ServerConnect plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // A bare /sc shows the info block to everyone; the hint about /sc help appears only for
        // senders who may use help.
        if (args.length == 0) {
            executeInfo(sender);
            if (hasPermission(sender, "help")) {
                sender.sendMessage(Component.text("§7Use §b/sc help §7for help."));
            }
            return true;
        }

        // Matching below is on the lower-cased name, so /sc RELOAD runs the same branch as /sc
        // reload, while later arguments keep their case.
        String subCommand = args[0].toLowerCase();

        if (subCommand.equals("info")) {
            executeInfo(sender);
            return true;
        }

        // Help is handled before the general permission gate so it can send its own refusal; with
        // permission only players get the language menu, and any other sender gets no output.
        if (subCommand.equals("help")) {
            if (hasPermission(sender, "help")) {
                if (sender instanceof Player player) {
                    HelpMenu.openLanguageSelection(player);
                }
            } else {
                sender.sendMessage(plugin.getConfigManager().getMessage("no-permission"));
            }
            return true;
        }

        // Single gate for every other subcommand: a name not listed in hasPermission falls to its
        // default and passes, so status, servers and unknown names reach the switch without any
        // permission.
        if (!hasPermission(sender, subCommand)) {
            sender.sendMessage(plugin.getConfigManager().getMessage("no-permission"));
            return true;
        }

        switch (subCommand) {
            case "reload" -> {
                // The config is loaded before the network manager is started again, so init runs
                // once the new file values are in memory; the auth key and mode set below are
                // applied only at this point.
                plugin.getConfigManager().loadConfig();
                plugin.getNetworkManager().init();
                sender.sendMessage(plugin.getConfigManager().getMessage("reload-success"));
            }
            case "hidetab" -> {
                if (args.length < 2) {
                    sender.sendMessage(Component.text("§cUsage: /sc hidetab <ServerName>"));
                    sender.sendMessage(Component.text("§7For more infos do §b/sc help"));
                    return true;
                }
                // Toggles membership of the exact, case-sensitive server name: with the list
                // [lobby], /sc hidetab lobby removes it and reports it visible, while /sc hidetab
                // Lobby adds a second entry and reports it hidden.
                List<String> hidden = plugin.getConfigManager().getConfig().getStringList("tab.hide-tab-servers");
                if (hidden.contains(args[1])) {
                    hidden.remove(args[1]);
                    sender.sendMessage(Component.text("§aServer §f" + args[1] + " §ais now §lVISIBLE §ain the Tab placeholders of this server."));
                } else {
                    hidden.add(args[1]);
                    sender.sendMessage(Component.text("§cServer §f" + args[1] + " §cis now §lHIDDEN §ain the Tab placeholders of this server."));
                }
                // The changed list is written back under the same path before saving, so the
                // toggle persists in the config file.
                plugin.getConfigManager().getConfig().set("tab.hide-tab-servers", hidden);
                plugin.saveConfig();
            }
            case "send" -> {
                if (args.length < 3) {
                    sender.sendMessage(Component.text("§cUsage: /sc send <Player> <IP:Port|hub>"));
                    sender.sendMessage(Component.text("§7For more infos do §b/sc help"));
                    return true;
                }
                String targetPlayer = args[1];
                String address = args[2];
                // The keyword hub is matched in any case and swapped for the configured hub
                // address, falling back to localhost:25565 when the key is missing.
                if (address.equalsIgnoreCase("hub")) address = plugin.getConfigManager().getConfig().getString("network.hub-ip", "localhost:25565");
                
                // The payload is the target address and the sender's name goes in the next slot;
                // the player to move is set separately, and the message goes to the other servers
                // and to this one.
                NetworkMessage sendMsg = new NetworkMessage(NetworkMessage.Type.PLAYER_TRANSFER, 
                    plugin.getConfigManager().getConfig().getString("server-name"), address, sender.getName(), null);
                sendMsg.setTargetName(targetPlayer);
                plugin.getNetworkManager().broadcast(sendMsg);
                plugin.getNetworkManager().handleIncomingMessage(sendMsg, true);

                sender.sendMessage(Component.text("§aTransfer request for " + targetPlayer + " to " + address + " sent."));
            }
            case "language" -> {
                if (args.length < 2) {
                    sender.sendMessage(Component.text("§cUsage: /sc language <de|en>"));
                    sender.sendMessage(Component.text("§7For more infos do §b/sc help"));
                    return true;
                }
                // The language code is lower-cased before storing, so /sc language EN stores en;
                // the reload-success message is reused as the confirmation.
                plugin.getConfigManager().setLanguage(args[1].toLowerCase());
                sender.sendMessage(plugin.getConfigManager().getMessage("reload-success"));
            }
            case "sethubip" -> {
                if (args.length < 2) {
                    sender.sendMessage(Component.text("§cUsage: /sc sethubip <IP:Port>"));
                    sender.sendMessage(Component.text("§7For more infos do §b/sc help"));
                    return true;
                }
                // The address is saved exactly as typed and is what send substitutes for the hub
                // keyword from then on.
                plugin.getConfigManager().getConfig().set("network.hub-ip", args[1]);
                plugin.saveConfig();
                sender.sendMessage(Component.text("§aHub IP set to: §f" + args[1]));
            }
            case "setname" -> {
                if (args.length < 2) {
                    sender.sendMessage(Component.text("§cUsage: /sc setname <Name>"));
                    sender.sendMessage(Component.text("§7For more infos do §b/sc help"));
                    return true;
                }
                // The new name is saved immediately, and later messages built here read
                // server-name from the config, so they carry it as their origin at once.
                plugin.getConfigManager().getConfig().set("server-name", args[1]);
                plugin.saveConfig();
                sender.sendMessage(Component.text("§aServer name set to: §f" + args[1]));
            }
            case "setkey" -> {
                if (args.length < 2) {
                    sender.sendMessage(Component.text("§cUsage: /sc setkey <Key>"));
                    sender.sendMessage(Component.text("§7For more infos do §b/sc help"));
                    return true;
                }
                plugin.getConfigManager().getConfig().set("network.auth-key", args[1]);
                plugin.saveConfig();
                sender.sendMessage(Component.text("§aAuth key set. §7It takes effect after §b/sc reload§7."));
            }
            case "setmode" -> {
                if (args.length < 2) {
                    sender.sendMessage(Component.text("§cUsage: /sc setmode <HUB|NODE>"));
                    sender.sendMessage(Component.text("§7For more infos do §b/sc help"));
                    return true;
                }
                // The mode is stored as typed; the status view compares it to HUB ignoring case,
                // so node and NODE behave alike there.
                plugin.getConfigManager().getConfig().set("network.mode", args[1]);
                plugin.saveConfig();
                sender.sendMessage(Component.text("§aMode set to: §f" + args[1] + " §7It takes effect after §b/sc reload§7."));
            }
            case "setdebug" -> {
                if (args.length < 2) {
                    sender.sendMessage(Component.text("§cUsage: /sc setdebug <ALL|ERROR>"));
                    sender.sendMessage(Component.text("§7For more infos do §b/sc help"));
                    return true;
                }
                plugin.getConfigManager().getConfig().set("features.debug.level", args[1]);
                plugin.saveConfig();
                sender.sendMessage(Component.text("§aDebug level set to: §f" + args[1]));
            }
            case "stop" -> {
                // Confirm path: a player must still have a pending entry, which is used up so a
                // second confirm does nothing; a non-player sender stops the network at once with
                // no UUID.
                if (args.length > 1 && args[1].equalsIgnoreCase("confirm")) {
                    if (sender instanceof Player p) {
                        if (stopConfirmations.contains(p.getUniqueId())) {
                            stopConfirmations.remove(p.getUniqueId());
                            executeNetworkStop(p.getName(), p.getUniqueId());
                        } else sender.sendMessage(Component.text("§cConfirmation expired."));
                    } else executeNetworkStop(sender.getName(), null);
                    return true;
                }
                // First step for players: record the UUID and show a clickable line that runs the
                // confirm form of this command.
                if (sender instanceof Player p) {
                    stopConfirmations.add(p.getUniqueId());
                    p.sendMessage(Component.text("§8§m---------------------------------------"));
                    p.sendMessage(Component.text("§4§lDANGER! §cYou are about to stop the WHOLE network."));
                    p.sendMessage(Component.text(" "));
                    p.sendMessage(Component.text("§c[CLICK HERE TO CONFIRM]", NamedTextColor.RED, TextDecoration.BOLD)
                            .clickEvent(ClickEvent.runCommand("/sc stop confirm"))
                            .hoverEvent(HoverEvent.showText(Component.text("Stop all servers"))));
                    p.sendMessage(Component.text("§8§m---------------------------------------"));
                    // Bukkit delays are in ticks, so 300 ticks is about 15 seconds at the normal
                    // 20 ticks per second before the pending confirmation is dropped.
                    Bukkit.getScheduler().runTaskLater(plugin, () -> stopConfirmations.remove(p.getUniqueId()), 300L);
                } else executeNetworkStop(sender.getName(), null);
            }
            case "command" -> {
                if (args.length < 2) {
                    sender.sendMessage(Component.text("§cUsage: /sc command <command>"));
                    sender.sendMessage(Component.text("§7For more infos do §b/sc help"));
                    return true;
                }
                // Rebuilds the command from every argument after the subcommand: /sc command say
                // hi gives the parts say and hi, joined with trailing spaces and trimmed to "say
                // hi".
                StringBuilder cb = new StringBuilder();
                for (int i = 1; i < args.length; i++) cb.append(args[i]).append(" ");
                NetworkMessage cmdMsg = new NetworkMessage(NetworkMessage.Type.EXECUTE_COMMAND, plugin.getConfigManager().getConfig().getString("server-name"), cb.toString().trim(), sender.getName(), null);
                plugin.getNetworkManager().broadcast(cmdMsg);
                plugin.getNetworkManager().handleIncomingMessage(cmdMsg, true);
                sender.sendMessage(Component.text("§aCommand sent to all servers."));
            }
            case "debug" -> {
                // Both flags are set to the negation of the in-game flag alone, so if the two were
                // out of step this brings the console flag in line with it.
                boolean current = plugin.getConfigManager().getConfig().getBoolean("features.debug.ingame");
                plugin.getConfigManager().getConfig().set("features.debug.ingame", !current);
                plugin.getConfigManager().getConfig().set("features.debug.console", !current);
                plugin.saveConfig();
                sender.sendMessage(Component.text("Debug mode toggled to: " + (!current ? "§aENABLED" : "§cDISABLED")));
            }
            case "status", "servers" -> {
                // Local server first, with its player count taken from Bukkit's online list rather
                // than from network data; HUB is added to its label only when the configured mode
                // matches.
                sender.sendMessage(plugin.getConfigManager().parse(plugin.getConfigManager().getMessageRaw("status-header")));
                
                // Show local server
                String localName = plugin.getConfigManager().getConfig().getString("server-name", "local");
                String mode = plugin.getConfigManager().getConfig().getString("network.mode", "HUB");
                String localLine = plugin.getConfigManager().getMessageRaw("status-server")
                        .replace("%server%", localName + " <gray>(Local" + (mode.equalsIgnoreCase("HUB") ? ", HUB" : "") + ")</gray>")
                        .replace("%status%", "Online")
                        .replace("%players%", String.valueOf(Bukkit.getOnlinePlayers().size()));
                sender.sendMessage(plugin.getConfigManager().parse(localLine));

                // Show all other known servers
                for (Map.Entry<String, Integer> entry : plugin.getNetworkManager().getServerPlayerCounts().entrySet()) {
                    // Skips the entry whose key matches the local name ignoring case, so this
                    // server is not listed twice; every remote entry is shown as Online with its
                    // last known count.
                    if (entry.getKey().equalsIgnoreCase(localName)) continue;
                    
                    String line = plugin.getConfigManager().getMessageRaw("status-server")
                            .replace("%server%", entry.getKey())
                            .replace("%status%", "Online")
                            .replace("%players%", String.valueOf(entry.getValue()));
                    sender.sendMessage(plugin.getConfigManager().parse(line));
                }
            }
            default -> {
                sender.sendMessage(Component.text("§cUnknown subcommand."));
                sender.sendMessage(Component.text("§7For more infos do §b/sc help"));
            }
        }

        return true;
    }

    /**
     * Builds the info block from the plugin description, so the version and description shown
     * follow the plugin metadata rather than fixed text.
     */
    private void executeInfo(CommandSender sender) {
        sender.sendMessage(Component.text("§8§m---------------------------------------"));
        sender.sendMessage(Component.text("§b§lServerConnect §7- §fPlugin Information"));
        sender.sendMessage(Component.text(" "));
        sender.sendMessage(Component.text("§7Version: §b" + plugin.getDescription().getVersion()));
        sender.sendMessage(Component.text("§7Developer: §bExampleDev"));
        sender.sendMessage(Component.text("§7Description: §f" + plugin.getDescription().getDescription()));

        Component link = Component.text("modrinth.com/plugin/serverconnect", NamedTextColor.AQUA, TextDecoration.UNDERLINED)
                .clickEvent(ClickEvent.openUrl("https://modrinth.com/plugin/serverconnect"));
        sender.sendMessage(Component.text("§7Modrinth: ").append(link));
        sender.sendMessage(Component.text("§8§m---------------------------------------"));
    }

    /**
     * The stop message carries no payload, only the initiator's name and, for players, their UUID;
     * console stops pass null for it.
     */
    private void executeNetworkStop(String name, UUID uuid) {
        NetworkMessage msg = new NetworkMessage(NetworkMessage.Type.NETWORK_STOP, plugin.getConfigManager().getConfig().getString("server-name"), null, name, uuid);
        plugin.getNetworkManager().broadcast(msg);
        plugin.getNetworkManager().handleIncomingMessage(msg, true);
    }

    /**
     * A serverconnect.admin holder passes every check; otherwise each subcommand maps to its own
     * node, the settings commands require admin, info and any unlisted name return true.
     */
    private boolean hasPermission(CommandSender sender, String subCommand) {
        if (sender.hasPermission("serverconnect.admin")) return true;
        return switch (subCommand) {
            case "info" -> true;
            case "help" -> sender.hasPermission("serverconnect.help");
            case "stop" -> sender.hasPermission("serverconnect.stop");
            case "send" -> sender.hasPermission("serverconnect.send");
            case "command" -> sender.hasPermission("serverconnect.command");
            case "reload" -> sender.hasPermission("serverconnect.reload");
            case "language" -> sender.hasPermission("serverconnect.language");
            case "hidetab" -> sender.hasPermission("serverconnect.admin");
            case "sethubip", "setname", "setkey", "setmode", "setdebug", "debug" -> sender.hasPermission("serverconnect.admin");
            default -> true;
        };
    }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        List<String> completions = new ArrayList<>();
        // Subcommand suggestions reuse hasPermission, so status is offered to everyone through the
        // helper's default, while servers is never suggested.
        if (args.length == 1) {
            completions.add("info");
            if (hasPermission(sender, "help")) completions.add("help");
            if (hasPermission(sender, "reload")) completions.add("reload");
            if (hasPermission(sender, "status")) completions.add("status");
            if (hasPermission(sender, "stop")) completions.add("stop");
            if (hasPermission(sender, "send")) completions.add("send");
            if (hasPermission(sender, "language")) completions.add("language");
            if (hasPermission(sender, "hidetab")) completions.add("hidetab");
            if (hasPermission(sender, "sethubip")) completions.add("sethubip");
            if (hasPermission(sender, "command")) completions.add("command");
            if (hasPermission(sender, "debug")) completions.add("debug");
            if (hasPermission(sender, "setname")) completions.add("setname");
            if (hasPermission(sender, "setkey")) completions.add("setkey");
            if (hasPermission(sender, "setmode")) completions.add("setmode");
            if (hasPermission(sender, "setdebug")) completions.add("setdebug");
        } else if (args.length == 2 && args[0].equalsIgnoreCase("send")) {
            // For send's player argument, the keys of the network manager's player-name map are
            // offered, as it holds names known across the network.
            completions.addAll(plugin.getNetworkManager().getPlayerNameMap().keySet());
        } else if (args.length == 3 && args[0].equalsIgnoreCase("send")) {
            // For send's address the hub keyword is offered along with an example host:port form.
            completions.add("hub");
            completions.add("example.com:25565");
        } else if (args.length == 2 && args[0].equalsIgnoreCase("hidetab")) {
            // Offers every server known from the network counts plus this server's own name, the
            // same names hidetab stores in its list.
            completions.addAll(plugin.getNetworkManager().getServerPlayerCounts().keySet());
            completions.add(plugin.getConfigManager().getConfig().getString("server-name"));
        } else if (args.length == 2 && args[0].equalsIgnoreCase("language")) {
            completions.add("de"); completions.add("en");
        } else if (args.length == 2) {
            if (args[0].equalsIgnoreCase("setmode")) { completions.add("HUB"); completions.add("NODE"); }
            else if (args[0].equalsIgnoreCase("setdebug")) { completions.add("ALL"); completions.add("ERROR"); }
        }
        return completions;
    }
}
