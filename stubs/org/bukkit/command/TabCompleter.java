// Stand-in for the Paper server API, written from ServerConnect's own calls; see README.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
