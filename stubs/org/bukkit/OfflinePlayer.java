// Stand-in for the Paper server API, written from ServerConnect's own calls; see README.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    String getName();
    UUID getUniqueId();
}
