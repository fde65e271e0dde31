// Stand-in for the Paper server API, written from ServerConnect's own calls; see README.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
