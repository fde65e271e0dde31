/*
 * Builds the plugin's chest-style help menus in English and German and opens them for a player.
 * Each public method creates a fresh 27- or 45-slot inventory with a plain-text title, fills fixed
 * slots with icon items, and shows it to the given player. The config and debug pages read their
 * feature flags from the live plugin configuration each time they open, so their ON/OFF lines show
 * the state at that moment and do not update while the menu stays open. Every item passes through
 * createItem, which turns the tagged name and lore strings into components through the plugin's
 * config manager.
 */
package de.lantevia.serverConnect.menus;

import de.lantevia.serverConnect.ServerConnect;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * All methods are static and keep no state, so any of them can be called on its own, in any order,
 * and each call builds a brand-new inventory.
 */
public class HelpMenu {

    /**
     * Entry page offering the two languages, with one banner for each.
     */
    public static void openLanguageSelection(Player player) {
        // A size of 27 gives three rows of nine slots; the holder is null, so the inventory is not
        // tied to any block or entity.
        Inventory inv = Bukkit.createInventory(null, 27, Component.text("Select Help Language"));
        // Slots 11 and 15 sit in the middle row, three slots either side of its centre, slot 13.
        inv.setItem(11, createItem(Material.WHITE_BANNER, "<blue>English Help", "<gray>Click to view help in English"));
        inv.setItem(15, createItem(Material.YELLOW_BANNER, "<gold>German Help (Deutsch)", "<gray>Klicke für die deutsche Hilfe"));
        player.openInventory(inv);
    }

    // --- ENGLISH MENUS ---

    public static void openEnglishMain(Player player) {
        Inventory inv = Bukkit.createInventory(null, 27, Component.text("SC - Main Help (EN)"));
        inv.setItem(10, createItem(Material.COMPASS, "<aqua>Network Settings", "<gray>Learn about HUB and NODE modes."));
        inv.setItem(12, createItem(Material.PAPER, "<green>Commands List", "<gray>View all available commands."));
        inv.setItem(14, createItem(Material.REDSTONE_TORCH, "<red>Debug & Logs", "<gray>Manage what you see in chat/console."));
        inv.setItem(16, createItem(Material.BOOK, "<gold>Config & Features", "<gray>Global chat, death messages, etc."));
        // Slot 22 is the centre of the bottom row (row index 2, column 4, so 2 * 9 + 4), which
        // every 27-slot page in this class uses for its Back arrow.
        inv.setItem(22, createItem(Material.ARROW, "<red>Back", "<gray>Return to language selection"));
        player.openInventory(inv);
    }

    public static void openEnglishConfig(Player player) {
        Inventory inv = Bukkit.createInventory(null, 27, Component.text("SC - Config & Features (EN)"));
        
        // Under Bukkit's getBoolean, a missing key reads as false unless a default is registered,
        // so an absent flag shows as OFF rather than failing.
        boolean chat = ServerConnect.getInstance().getConfigManager().getConfig().getBoolean("features.global-chat");
        boolean death = ServerConnect.getInstance().getConfigManager().getConfig().getBoolean("features.sync-death-messages");
        boolean adv = ServerConnect.getInstance().getConfigManager().getConfig().getBoolean("features.sync-advancements");
        boolean msg = ServerConnect.getInstance().getConfigManager().getConfig().getBoolean("features.global-messaging");

        // The status text is joined before parsing; for chat = true it becomes "<gray>Status:
        // <green>ON", so the label renders gray and the value green. Unlike the other pages, each
        // item here gets two lore lines.
        inv.setItem(10, createItem(Material.WRITABLE_BOOK, "<gold>Global Chat", "<gray>Status: " + (chat ? "<green>ON" : "<red>OFF"), "<gray>Share chat across all servers."));
        inv.setItem(12, createItem(Material.SKELETON_SKULL, "<gold>Death Messages", "<gray>Status: " + (death ? "<green>ON" : "<red>OFF"), "<gray>Sync deaths across the network."));
        inv.setItem(14, createItem(Material.NETHER_STAR, "<gold>Advancements", "<gray>Status: " + (adv ? "<green>ON" : "<red>OFF"), "<gray>Announce achievements to all."));
        inv.setItem(16, createItem(Material.ENCHANTED_BOOK, "<gold>Private MSGs", "<gray>Status: " + (msg ? "<green>ON" : "<red>OFF"), "<gray>Network-wide /msg and /tell."));

        inv.setItem(22, createItem(Material.ARROW, "<red>Back", "<gray>Return to main menu"));
        player.openInventory(inv);
    }

    public static void openEnglishNetwork(Player player) {
        Inventory inv = Bukkit.createInventory(null, 27, Component.text("SC - Network Info (EN)"));
        inv.setItem(10, createItem(Material.BEACON, "<aqua>HUB Mode", "<gray>The central server. All nodes connect here."));
        // Slots 10, 11, 13 and 15 are spread unevenly across the middle row, so a new entry must
        // pick a slot that is still free.
        inv.setItem(11, createItem(Material.IRON_BARS, "<aqua>NODE Mode", "<gray>Secondary servers. They talk to the HUB."));
        inv.setItem(13, createItem(Material.TRIPWIRE_HOOK, "<aqua>Auth-Key", "<gray>Must be the SAME on every server!"));
        inv.setItem(15, createItem(Material.ENDER_EYE, "<aqua>Port-Sharing", "<gray>Use 'SHARE' to use the Minecraft port."));
        inv.setItem(22, createItem(Material.ARROW, "<red>Back", "<gray>Return to main menu"));
        player.openInventory(inv);
    }

    public static void openEnglishCommands(Player player) {
        // 45 slots give five rows of nine. The command entries fill the second row (slots 10 to
        // 16) and then start the third row at 19 to 22.
        Inventory inv = Bukkit.createInventory(null, 45, Component.text("SC - Commands (EN)"));
        inv.setItem(10, createItem(Material.PAPER, "<yellow>/sc help", "<gray>Opens this menu."));
        inv.setItem(11, createItem(Material.PAPER, "<yellow>/sc reload", "<gray>Reloads everything."));
        inv.setItem(12, createItem(Material.PAPER, "<yellow>/sc status", "<gray>Check server connections."));
        inv.setItem(13, createItem(Material.PAPER, "<yellow>/sc stop", "<gray>Shuts down the WHOLE network."));
        inv.setItem(14, createItem(Material.PAPER, "<yellow>/sc command <cmd>", "<gray>Run command on ALL servers."));
        inv.setItem(15, createItem(Material.PAPER, "<yellow>/sc debug", "<gray>Quick toggle for all logs."));
        inv.setItem(16, createItem(Material.PAPER, "<yellow>/sc setname <name>", "<gray>Change server-name in config."));
        inv.setItem(19, createItem(Material.PAPER, "<yellow>/sc setkey <key>", "<gray>Change auth-key in config."));
        inv.setItem(20, createItem(Material.PAPER, "<yellow>/sc setmode <mode>", "<gray>Change HUB/NODE mode."));
        inv.setItem(21, createItem(Material.PAPER, "<yellow>/sc setdebug <level>", "<gray>Change log-level (ALL/ERROR)."));
        inv.setItem(22, createItem(Material.PAPER, "<yellow>/msg <player>", "<gray>Private message across servers."));
        // Slot 40 is the centre of the fifth row (4 * 9 + 4), which keeps Back in the same
        // bottom-middle position as on the 27-slot pages.
        inv.setItem(40, createItem(Material.ARROW, "<red>Back", "<gray>Return to main menu"));
        player.openInventory(inv);
    }

    public static void openEnglishDebug(Player player) {
        Inventory inv = Bukkit.createInventory(null, 27, Component.text("SC - Debug & Logs (EN)"));
        // Both debug flags are read fresh on every open, so this page shows whatever the
        // configuration holds at that moment.
        boolean inGame = ServerConnect.getInstance().getConfigManager().getConfig().getBoolean("features.debug.ingame");
        boolean console = ServerConnect.getInstance().getConfigManager().getConfig().getBoolean("features.debug.console");

        // The flag picks both the icon and the text: true gives a lime dye with "<green>ON", and
        // false gives a gray dye with "<red>OFF".
        inv.setItem(11, createItem(inGame ? Material.LIME_DYE : Material.GRAY_DYE, "<blue>Chat Debug", "<gray>Status: " + (inGame ? "<green>ON" : "<red>OFF")));
        inv.setItem(15, createItem(console ? Material.LIME_DYE : Material.GRAY_DYE, "<blue>Console Debug", "<gray>Status: " + (console ? "<green>ON" : "<red>OFF")));
        
        inv.setItem(22, createItem(Material.ARROW, "<red>Back", "<gray>Return to main menu"));
        player.openInventory(inv);
    }

    // --- GERMAN MENUS ---

    public static void openGermanMain(Player player) {
        // The German pages repeat the English layouts slot for slot, with only the texts and
        // titles translated, so a layout change must be made in both languages.
        Inventory inv = Bukkit.createInventory(null, 27, Component.text("SC - Hauptmenü (DE)"));
        inv.setItem(10, createItem(Material.COMPASS, "<aqua>Netzwerk-Einstellungen", "<gray>Erfahre mehr über HUB und NODE Modi."));
        inv.setItem(12, createItem(Material.PAPER, "<green>Befehlsliste", "<gray>Zeige alle verfügbaren Befehle an."));
        inv.setItem(14, createItem(Material.REDSTONE_TORCH, "<red>Debug & Logs", "<gray>Verwalte Chat- und Konsolen-Logs."));
        inv.setItem(16, createItem(Material.BOOK, "<gold>Konfiguration", "<gray>Globaler Chat, Todesnachrichten, etc."));
        inv.setItem(22, createItem(Material.ARROW, "<red>Zurück", "<gray>Zurück zur Sprachauswahl"));
        player.openInventory(inv);
    }

    public static void openGermanConfig(Player player) {
        // This title reads "Features" rather than a direct translation of the English "Config &
        // Features".
        Inventory inv = Bukkit.createInventory(null, 27, Component.text("SC - Features (DE)"));
        
        // The same four keys as the English config page; a renamed key must be changed in both
        // places, or the two languages will show different states.
        boolean chat = ServerConnect.getInstance().getConfigManager().getConfig().getBoolean("features.global-chat");
        boolean death = ServerConnect.getInstance().getConfigManager().getConfig().getBoolean("features.sync-death-messages");
        boolean adv = ServerConnect.getInstance().getConfigManager().getConfig().getBoolean("features.sync-advancements");
        boolean msg = ServerConnect.getInstance().getConfigManager().getConfig().getBoolean("features.global-messaging");

        // A true flag renders "AN" in green and a false one "AUS" in red, the German counterparts
        // of ON and OFF.
        inv.setItem(10, createItem(Material.WRITABLE_BOOK, "<gold>Globaler Chat", "<gray>Status: " + (chat ? "<green>AN" : "<red>AUS"), "<gray>Chat über alle Server teilen."));
        inv.setItem(12, createItem(Material.SKELETON_SKULL, "<gold>Todesnachrichten", "<gray>Status: " + (death ? "<green>AN" : "<red>AUS"), "<gray>Tode netzwerkweit anzeigen."));
        inv.setItem(14, createItem(Material.NETHER_STAR, "<gold>Erfolge", "<gray>Status: " + (adv ? "<green>AN" : "<red>AUS"), "<gray>Achievements an alle senden."));
        inv.setItem(16, createItem(Material.ENCHANTED_BOOK, "<gold>Private Nachrichten", "<gray>Status: " + (msg ? "<green>AN" : "<red>AUS"), "<gray>Serverübergreifendes /msg."));

        inv.setItem(22, createItem(Material.ARROW, "<red>Zurück", "<gray>Zurück zum Hauptmenü"));
        player.openInventory(inv);
    }

    public static void openGermanNetwork(Player player) {
        Inventory inv = Bukkit.createInventory(null, 27, Component.text("SC - Netzwerk Info (DE)"));
        inv.setItem(10, createItem(Material.BEACON, "<aqua>HUB Modus", "<gray>Der Hauptserver. Alle Nodes verbinden hier."));
        inv.setItem(11, createItem(Material.IRON_BARS, "<aqua>NODE Modus", "<gray>Unterserver. Sie senden Daten zum HUB."));
        inv.setItem(13, createItem(Material.TRIPWIRE_HOOK, "<aqua>Auth-Key", "<gray>Muss auf JEDEM Server GLEICH sein!"));
        inv.setItem(15, createItem(Material.ENDER_EYE, "<aqua>Port-Sharing", "<gray>Nutze 'SHARE' um den MC-Port zu teilen."));
        inv.setItem(22, createItem(Material.ARROW, "<red>Zurück", "<gray>Zurück zum Hauptmenü"));
        player.openInventory(inv);
    }

    public static void openGermanCommands(Player player) {
        // Same 45-slot grid as the English command list, with Back again in slot 40.
        Inventory inv = Bukkit.createInventory(null, 45, Component.text("SC - Befehle (DE)"));
        inv.setItem(10, createItem(Material.PAPER, "<yellow>/sc help", "<gray>Öffnet dieses Menü."));
        inv.setItem(11, createItem(Material.PAPER, "<yellow>/sc reload", "<gray>Lädt alles neu."));
        inv.setItem(12, createItem(Material.PAPER, "<yellow>/sc status", "<gray>Prüft Verbindungen."));
        inv.setItem(13, createItem(Material.PAPER, "<yellow>/sc stop", "<gray>Schaltet das NETZWERK ab."));
        inv.setItem(14, createItem(Material.PAPER, "<yellow>/sc command <cmd>", "<gray>Befehl auf ALLEN Servern ausführen."));
        inv.setItem(15, createItem(Material.PAPER, "<yellow>/sc debug", "<gray>Logs schnell an/aus schalten."));
        inv.setItem(16, createItem(Material.PAPER, "<yellow>/sc setname <name>", "<gray>Servername in der Config ändern."));
        inv.setItem(19, createItem(Material.PAPER, "<yellow>/sc setkey <key>", "<gray>Auth-Key in der Config ändern."));
        inv.setItem(20, createItem(Material.PAPER, "<yellow>/sc setmode <mode>", "<gray>HUB/NODE Modus ändern."));
        inv.setItem(21, createItem(Material.PAPER, "<yellow>/sc setdebug <level>", "<gray>Log-Level ändern (ALL/ERROR)."));
        inv.setItem(22, createItem(Material.PAPER, "<yellow>/msg <player>", "<gray>Private Nachricht an andere Server."));
        inv.setItem(40, createItem(Material.ARROW, "<red>Zurück", "<gray>Zurück zum Hauptmenü"));
        player.openInventory(inv);
    }

    public static void openGermanDebug(Player player) {
        Inventory inv = Bukkit.createInventory(null, 27, Component.text("SC - Debug & Logs (DE)"));
        // Same debug keys as the English page, giving the same dye and status choice with German
        // wording.
        boolean inGame = ServerConnect.getInstance().getConfigManager().getConfig().getBoolean("features.debug.ingame");
        boolean console = ServerConnect.getInstance().getConfigManager().getConfig().getBoolean("features.debug.console");

        inv.setItem(11, createItem(inGame ? Material.LIME_DYE : Material.GRAY_DYE, "<blue>Chat Debug", "<gray>Status: " + (inGame ? "<green>AN" : "<red>AUS")));
        inv.setItem(15, createItem(console ? Material.LIME_DYE : Material.GRAY_DYE, "<blue>Konsolen Debug", "<gray>Status: " + (console ? "<green>AN" : "<red>AUS")));
        
        inv.setItem(22, createItem(Material.ARROW, "<red>Zurück", "<gray>Zurück zum Hauptmenü"));
        player.openInventory(inv);
    }

    /**
     * Creates one menu icon. The name and each lore string may carry colour tags, which the config
     * manager's parse resolves into components. With no lore arguments, loreLines is an empty
     * array, and the item gets an empty lore list.
     */
    private static ItemStack createItem(Material material, String name, String... loreLines) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // Some materials, such as air, have no item meta; the item then comes back unnamed and
        // without lore rather than failing.
        if (meta == null) return item;
        // Minecraft shows custom item names and lore in italics by default, so italic is switched
        // off on each parsed component to keep the menu text upright.
        meta.displayName(ServerConnect.getInstance().getConfigManager().parse(name).decoration(TextDecoration.ITALIC, false));
        List<Component> lore = new ArrayList<>();
        // Lore keeps the order of the arguments, so the first string becomes the top line under
        // the name.
        for (String line : loreLines) lore.add(ServerConnect.getInstance().getConfigManager().parse(line).decoration(TextDecoration.ITALIC, false));
        meta.lore(lore);
        // Bukkit's getItemMeta hands back a copy, so the edited meta has no effect on the item
        // until it is written back here.
        item.setItemMeta(meta);
        return item;
    }
}
