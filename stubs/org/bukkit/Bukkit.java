// Stand-in for the Paper server API, written from ServerConnect's own calls; see README.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;

    private Bukkit() {}

    public static Server getServer() { return server; }
    /**
     * Replaces any earlier server, whereas Bukkit.setServer throws once a server is set.
     */
    public static void setServer(Server server) { Bukkit.server = server; }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
    public static Player getPlayer(UUID id) { return server.getPlayer(id); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static ConsoleCommandSender getConsoleSender() { return server.getConsoleSender(); }
    public static boolean dispatchCommand(CommandSender sender, String commandLine) { return server.dispatchCommand(sender, commandLine); }
    public static Inventory createInventory(InventoryHolder owner, int size, Component title) { return server.createInventory(owner, size, title); }
    public static void shutdown() { server.shutdown(); }
}
