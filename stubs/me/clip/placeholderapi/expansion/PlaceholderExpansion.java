// Stand-in for PlaceholderAPI, written from ServerConnect's own calls; see README.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();
    public abstract String getAuthor();
    public abstract String getVersion();

    public boolean persist() { return false; }

    /** The text for %identifier_params%, or null when params is unknown. */
    public String onRequest(OfflinePlayer player, String params) { return null; }

    public boolean register() { return PlaceholderAPI.register(this); }
}
