/*
 * Drives the help GUI. It recognises help inventories by their plain-text title, cancels clicks in
 * them, and maps the clicked item's material or slot to the next HelpMenu screen. Language is
 * carried only in the title, so each branch picks the German or English screen by checking for
 * "(DE)". Clicks on the config and debug screens flip a boolean in the shared configuration, save
 * it, and reopen the same screen so its items show the new value.
 */
package de.lantevia.serverConnect.listeners;

import de.lantevia.serverConnect.ServerConnect;
import de.lantevia.serverConnect.menus.HelpMenu;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;

public class MenuListener implements Listener {

    private final ServerConnect plugin;

    public MenuListener(ServerConnect plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Titles are flattened to plain text, so the substring checks ignore colours and
        // formatting. A title containing neither marker leaves the click untouched.
        String title = PlainTextComponentSerializer.plainText().serialize(event.getView().title());
        if (!title.contains("SC - ") && !title.contains("Select Help Language"))
            return;

        // Cancelling comes before the player and item checks, so even clicks on empty slots move
        // nothing in these menus.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player))
            return;
        if (event.getCurrentItem() == null)
            return;

        Material mat = event.getCurrentItem().getType();
        // German is inferred from the title: every German menu title carries "(DE)".
        boolean isGerman = title.contains("(DE)");

        // All screen checks are substring tests and the first matching branch wins. A title
        // carrying markers of several screens is therefore handled by the earliest branch, and the
        // language selector is tested first.
        if (title.contains("Select Help Language")) {
            if (mat == Material.WHITE_BANNER)
                HelpMenu.openEnglishMain(player);
            else if (mat == Material.YELLOW_BANNER)
                HelpMenu.openGermanMain(player);
        }

        else if (title.contains("Main Help") || title.contains("Hauptmenü")) {
            // On the main screen the arrow leads back to language selection. The other icons open
            // sub-screens in the language the title indicates.
            if (mat == Material.ARROW)
                HelpMenu.openLanguageSelection(player);
            else if (mat == Material.COMPASS) {
                if (isGerman)
                    HelpMenu.openGermanNetwork(player);
                else
                    HelpMenu.openEnglishNetwork(player);
            } else if (mat == Material.PAPER) {
                if (isGerman)
                    HelpMenu.openGermanCommands(player);
                else
                    HelpMenu.openEnglishCommands(player);
            } else if (mat == Material.REDSTONE_TORCH) {
                if (isGerman)
                    HelpMenu.openGermanDebug(player);
                else
                    HelpMenu.openEnglishDebug(player);
            } else if (mat == Material.BOOK) {
                if (isGerman)
                    HelpMenu.openGermanConfig(player);
                else
                    HelpMenu.openEnglishConfig(player);
            }
        }

        else if (title.contains("Network Info") || title.contains("Netzwerk Info")) {
            // On each sub-screen the arrow returns to the main screen of the same language. Other
            // items there are inert unless handled below.
            if (mat == Material.ARROW) {
                if (isGerman)
                    HelpMenu.openGermanMain(player);
                else
                    HelpMenu.openEnglishMain(player);
            }
        }

        else if (title.contains("Commands") || title.contains("Befehle")) {
            if (mat == Material.ARROW) {
                if (isGerman)
                    HelpMenu.openGermanMain(player);
                else
                    HelpMenu.openEnglishMain(player);
            }
        }

        else if (title.contains("Config & Features") || title.contains("Features (DE)")) {
            // "Config & Features" matches the English title and "Features (DE)" the German one.
            if (mat == Material.ARROW) {
                if (isGerman)
                    HelpMenu.openGermanMain(player);
                else
                    HelpMenu.openEnglishMain(player);
            } else {
                // Slots 10, 12, 14 and 16 must match where the config menu places its toggle
                // items; other slots, and those of the player's own inventory, are ignored.
                int slot = event.getRawSlot();
                if (slot == 10) {
                    toggle(player, "features.global-chat", isGerman);
                } else if (slot == 12) {
                    toggle(player, "features.sync-death-messages", isGerman);
                } else if (slot == 14) {
                    toggle(player, "features.sync-advancements", isGerman);
                } else if (slot == 16) {
                    toggle(player, "features.global-messaging", isGerman);
                }
            }
        }

        else if (title.contains("Debug & Logs")) {
            if (mat == Material.ARROW) {
                if (isGerman)
                    HelpMenu.openGermanMain(player);
                else
                    HelpMenu.openEnglishMain(player);
            } else {
                // Raw slots 11 and 15 toggle in-game and console debug output. The new value is
                // the negation of the stored one, and a missing key reads as false, so the first
                // click turns it on.
                int slot = event.getRawSlot();
                if (slot == 11) {
                    boolean val = !plugin.getConfigManager().getConfig().getBoolean("features.debug.ingame");
                    plugin.getConfigManager().getConfig().set("features.debug.ingame", val);
                    plugin.saveConfig();
                    // Reopening rebuilds the debug screen, so its items reflect the value just
                    // saved.
                    if (isGerman)
                        HelpMenu.openGermanDebug(player);
                    else
                        HelpMenu.openEnglishDebug(player);
                } else if (slot == 15) {
                    boolean val = !plugin.getConfigManager().getConfig().getBoolean("features.debug.console");
                    plugin.getConfigManager().getConfig().set("features.debug.console", val);
                    plugin.saveConfig();
                    if (isGerman)
                        HelpMenu.openGermanDebug(player);
                    else
                        HelpMenu.openEnglishDebug(player);
                }
            }
        }
    }

    /**
     * Shared by the four feature slots. It flips the boolean at path, saves it, and reopens the
     * config screen in the same language. For example, features.global-chat stored as false
     * becomes true, and the redrawn item shows that.
     */
    private void toggle(Player player, String path, boolean isGerman) {
        boolean val = !plugin.getConfigManager().getConfig().getBoolean(path);
        plugin.getConfigManager().getConfig().set(path, val);
        plugin.saveConfig();
        if (isGerman)
            HelpMenu.openGermanConfig(player);
        else
            HelpMenu.openEnglishConfig(player);
    }
}
