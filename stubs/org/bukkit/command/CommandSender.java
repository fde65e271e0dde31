// Stand-in for the Paper server API, written from ServerConnect's own calls; see README.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    String getName();
    boolean hasPermission(String name);
}
