// Stand-in for the Paper server API, written from ServerConnect's own calls; see README.
package org.bukkit.event.server;

import net.kyori.adventure.text.Component;

import org.bukkit.event.Event;

/** Takes setNumPlayers, as Paper's ping event does. */
public class ServerListPingEvent extends Event {
    private int numPlayers;
    private int maxPlayers;
    private Component motd;

    public ServerListPingEvent(int numPlayers, int maxPlayers, Component motd) {
        this.numPlayers = numPlayers;
        this.maxPlayers = maxPlayers;
        this.motd = motd;
    }

    public int getNumPlayers() { return numPlayers; }
    public void setNumPlayers(int numPlayers) { this.numPlayers = numPlayers; }
    public int getMaxPlayers() { return maxPlayers; }
    public void setMaxPlayers(int maxPlayers) { this.maxPlayers = maxPlayers; }
    public Component motd() { return motd; }
    public void motd(Component motd) { this.motd = motd; }
}
