// Stand-in for the Paper server API, written from ServerConnect's own calls; see README.
package io.papermc.paper.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;

public class AsyncChatEvent extends PlayerEvent {
    private final Component message;
    private boolean cancelled;

    public AsyncChatEvent(Player player, Component message) {
        super(player);
        this.message = message;
    }

    public Component message() { return message; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
