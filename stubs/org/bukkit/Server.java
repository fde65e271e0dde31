// Stand-in for the Paper server API, written from ServerConnect's own calls; see README.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayerExact(String name);
    Player getPlayer(UUID id);
    BukkitScheduler getScheduler();
    PluginManager getPluginManager();
    PluginCommand getPluginCommand(String name);
    ConsoleCommandSender getConsoleSender();
    boolean dispatchCommand(CommandSender sender, String commandLine);
    Inventory createInventory(InventoryHolder owner, int size, Component title);
    void shutdown();
}
