// Stand-in for the Paper server API, written from ServerConnect's own calls; see README.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    int getPing();
    void transfer(String host, int port);
}
