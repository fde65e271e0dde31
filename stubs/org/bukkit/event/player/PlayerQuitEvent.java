// Stand-in for the Paper server API, written from ServerConnect's own calls; see README.
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

public class PlayerQuitEvent extends PlayerEvent {
    private Component quitMessage;

    public PlayerQuitEvent(Player player, Component quitMessage) {
        super(player);
        this.quitMessage = quitMessage;
    }

    public Component quitMessage() { return quitMessage; }
    public void quitMessage(Component quitMessage) { this.quitMessage = quitMessage; }
}
