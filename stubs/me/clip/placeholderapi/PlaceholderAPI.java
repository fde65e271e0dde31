// Stand-in for PlaceholderAPI, written from ServerConnect's own calls; see README.
package me.clip.placeholderapi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

public final class PlaceholderAPI {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_\\s]+)_([^%\\s]+)%");
    private static final Map<String, PlaceholderExpansion> EXPANSIONS = new ConcurrentHashMap<>();

    private PlaceholderAPI() {}

    /**
     * Always returns true and replaces any expansion with the same identifier; PlaceholderAPI
     * itself can refuse a registration.
     */
    public static boolean register(PlaceholderExpansion expansion) {
        EXPANSIONS.put(expansion.getIdentifier().toLowerCase(), expansion);
        return true;
    }

    /** Replaces each %identifier_params% that a registered expansion answers; others stay as they are. */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            PlaceholderExpansion expansion = EXPANSIONS.get(matcher.group(1).toLowerCase());
            String value = expansion == null ? null : expansion.onRequest(player, matcher.group(2));
            matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
