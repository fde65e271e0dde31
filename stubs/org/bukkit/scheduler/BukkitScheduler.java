// Stand-in for the Paper server API, written from ServerConnect's own calls; see README.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Delays and periods are in ticks of 50 ms. */
public interface BukkitScheduler {
    BukkitTask runTask(Plugin plugin, Runnable task);
    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);
    BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period);
}
