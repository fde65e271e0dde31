/*
 * Drives the plug-in end to end through StandIn: each test starts it on a fresh temporary folder,
 * feeds console lines such as join, as, click, perm, tab and papi, and checks the lines printed in
 * reply or config.yml read back from disk. StandIn.run returns only what was printed while its own
 * lines ran, so each assertion sees just that step's output, while await searches the whole
 * printed log for up to 5 s. Settings given to StandIn are written into config.yml before the
 * plug-in loads. The server field belongs to one test at a time and is closed afterwards by stop.
 */
package de.lantevia.serverConnect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import de.lantevia.serverConnect.api.ServerConnectAPI;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One server's jobs: start, commands, menus, settings, permissions, placeholders and updates. */
class PluginTest {

    /**
     * JUnit supplies a new empty directory for each test, so config edits and message files never
     * reach the next test.
     */
    @TempDir
    Path folder;
    /**
     * Assigned by each test; stop() shuts it down even when an assertion failed midway.
     */
    StandIn server;

    @AfterEach
    void stop() throws InterruptedException {
        // Null when the StandIn constructor threw before the assignment, so nothing was started.
        if (server != null) server.close();
    }

    @Test
    void enablesWithItsFilesCommandsListenersApiAndPlaceholdersThenDisables() throws Exception {
        server = new StandIn(folder);
        // The plug-in's data folder, plugins/ServerConnect, where StandIn put config.yml.
        File data = server.configFile.getParentFile();
        // Both language files are expected in the data folder once the constructor has returned.
        assertTrue(new File(data, "messages_en.yml").exists() && new File(data, "messages_de.yml").exists());
        // Searches the whole printed log for up to 5 s instead of checking one step's output.
        server.await("ServerConnect has been enabled!");
        // One joined player chatting must get the formatted line back and count as one player
        // network-wide.
        assertTrue(server.run("join alice", "as alice hello").contains("[alice] [hub] alice: hello"));
        assertEquals(1, ServerConnectAPI.getGlobalPlayerCount());
        // The same count through the registered placeholder expansion; papi prints the resolved
        // text last.
        assertTrue(server.run("papi alice %serverconnect_global_online%").endsWith("[papi] 1"));
        // out keeps what was printed after close, so await can still find the disable message.
        server.close();
        server.await("ServerConnect has been disabled!");
    }

    @Test
    void infoShowsVersionAndDescriptionOfPluginYml() throws IOException {
        server = new StandIn(folder);
        // Bare sc must print the same info page as sc info.
        for (String line : new String[] {"sc", "sc info"}) {
            String info = server.run(line);
            // The second argument shows the whole printout when the check fails.
            assertTrue(info.contains("Version: 1.0.0") && info.contains("Description: Joins several Paper servers"), info);
        }
    }

    @Test
    void helpMenusAreReachedAndLeftByClicksInBothLanguages() throws IOException {
        server = new StandIn(folder);
        // op lets alice use everything; /sc help first opens the language choice.
        assertTrue(server.run("join alice op", "as alice /sc help").contains("[alice] opened Select Help Language"));
        // Per language: its slot in the language menu, then the titles of the main menu and of its
        // four submenus in button order.
        String[][] languages = {
                {"11", "Main Help (EN)", "Network Info (EN)", "Commands (EN)", "Debug & Logs (EN)", "Config & Features (EN)"},
                {"15", "Hauptmenü (DE)", "Netzwerk Info (DE)", "Befehle (DE)", "Debug & Logs (DE)", "Features (DE)"}};
        for (String[] menus : languages) {
            assertOpened(server.run("click alice " + menus[0]), "SC - " + menus[1]);
            for (int i = 0; i < 4; i++) {
                // Submenu buttons sit at slots 10, 12, 14 and 16; for i = 3, slot 16 must open
                // menus[5], Config & Features.
                assertOpened(server.run("click alice " + (10 + 2 * i)), "SC - " + menus[2 + i]);
                // The command list is 45 slots, with Back in 40.
                assertOpened(server.run("click alice " + (i == 1 ? 40 : 22)), "SC - " + menus[1]);
            }
            // Slot 22 of the main menu leads back to the language choice, where the next row's
            // language is picked.
            assertOpened(server.run("click alice 22"), "Select Help Language");
        }
    }

    private static void assertOpened(String printed, String title) {
        // The newline makes the title match in full, so a longer title that starts the same way
        // fails.
        assertTrue(printed.startsWith("[alice] opened " + title + "\n"), printed);
    }

    @Test
    void menuTogglesFlipSaveAndReopenInTheirLanguage() throws IOException {
        server = new StandIn(folder);
        // Reaches Config & Features (EN): English at slot 11, then the main menu's fourth button
        // at 16.
        server.run("join alice op", "as alice /sc help", "click alice 11", "click alice 16");
        // Feature keys in the order of their buttons at slots 10, 12, 14 and 16.
        String[] keys = {"features.global-chat", "features.sync-death-messages", "features.sync-advancements", "features.global-messaging"};
        for (int i = 0; i < 4; i++) {
            String menu = server.run("click alice " + (10 + 2 * i));
            assertOpened(menu, "SC - Config & Features (EN)");
            // After the n-th click exactly n entries read OFF; for example, the third click leaves
            // three.
            assertEquals(i + 1, menu.split("Status: OFF").length - 1, menu);
            // config() rereads the file, so this checks the change was saved, not just shown.
            assertFalse(server.config().getBoolean(keys[i]));
        }
        server.run("click alice 28");
        assertFalse(server.config().getBoolean(keys[0]));
        // Slot 22 returns from the features menu to Main Help (EN).
        assertOpened(server.run("click alice 22"), "SC - Main Help (EN)");
        // Slot 14 is the third button, Debug & Logs (EN).
        server.run("click alice 14");
        // Each printed slot line reads slot, material and name; after the clicks on 11 and 15 both
        // debug entries show ON.
        assertTrue(server.run("click alice 11").contains("11 LIME_DYE Chat Debug | Status: ON"));
        assertTrue(server.run("click alice 15").contains("15 LIME_DYE Console Debug | Status: ON"));
        server.run("click alice 29", "click alice 33");
        // Reread from disk, so both debug switches must have been saved as true.
        assertTrue(server.config().getBoolean("features.debug.ingame") && server.config().getBoolean("features.debug.console"));
    }

    @Test
    void settersSaveToConfigOrShowTheirUsage() throws IOException {
        server = new StandIn(folder);
        // Each row holds the subcommand, its config path and the value expected there as
        // String.valueOf prints it.
        String[][] setters = {{"hidetab", "tab.hide-tab-servers", "[node]"}, {"sethubip", "network.hub-ip", "play.test:25570"},
                {"setname", "server-name", "lobby"}, {"setkey", "network.auth-key", "k2"}, {"setmode", "network.mode", "NODE"},
                {"setdebug", "features.debug.level", "ERROR"}};
        for (String[] setter : setters) {
            // Without an argument each setter prints its usage to the console sender.
            assertTrue(server.run("sc " + setter[0]).contains("[CONSOLE] Usage: /sc " + setter[0] + " <"));
            // Brackets are stripped before sending: hidetab is sent node, yet its stored value
            // must print as [node]; the other values go through unchanged.
            server.run("sc " + setter[0] + " " + setter[2].replaceAll("[\\[\\]]", ""));
            assertEquals(setter[2], String.valueOf(server.config().get(setter[1])));
        }
    }

    @Test
    void languageSwitchesMessagesAndReloadReadsTheEditedConfig() throws IOException {
        server = new StandIn(folder);
        // Switching language answers with the reload message in the newly chosen language.
        assertTrue(server.run("sc language de").contains("Konfiguration neu geladen."));
        assertTrue(server.run("sc language en").contains("Configuration reloaded."));
        YamlConfiguration config = server.config();
        // Edits made on disk; the German reply to sc reload shows the new default language was
        // read from the file.
        config.set("languages.default", "de");
        config.set("server-name", "edited");
        config.save(server.configFile);
        assertTrue(server.run("sc reload").contains("Konfiguration neu geladen."));
        // The status line shows the reloaded server name.
        assertTrue(server.run("sc status").contains("edited (Local, HUB)"));
    }

    @Test
    void playersGetOnlyTheSubcommandsTheyMayUse() throws IOException {
        server = new StandIn(folder);
        // bob holds no permissions; alice holds only serverconnect.reload.
        server.run("join bob", "join alice", "perm alice serverconnect.reload");
        for (String sub : new String[] {"help", "reload", "stop", "send a b", "command x", "language de", "hidetab x",
                "sethubip x", "setname x", "setkey x", "setmode x", "setdebug x", "debug"}) {
            // Every listed subcommand, with or without arguments, is refused to bob with the same
            // message.
            assertTrue(server.run("as bob /sc " + sub).endsWith("[bob] [ServerConnect] You don't have permission to do that."), sub);
        }
        // Completion after sc lists only subcommands the sender may run; reload appears once its
        // permission is held.
        assertEquals("[tab] [info, status]", server.run("tab bob sc"));
        assertEquals("[tab] [info, reload, status]", server.run("tab alice sc"));
        assertTrue(server.run("as alice /sc reload").contains("[alice] [ServerConnect] Configuration reloaded."));
    }

    @Test
    void placeholdersListThisServersPlayers() throws IOException {
        // A custom tab.format, so the numbered placeholders show their formatting.
        server = new StandIn(folder, "tab.format", "%player% @ %server%");
        String printed = server.run("join bob 30", "join alice 12", "papi alice %serverconnect_global_online%|%serverconnect_p1%"
                + "|%serverconnect_p2_ping%|%serverconnect_p2_skin%|%serverconnect_p3%|%serverconnect_p3_ping%|%serverconnect_p0%");
        // Traced: 2 players online; p1 is alice through tab.format; p2_ping is bob's 30 from his
        // join line; p2_skin is empty; p3 and p0 fall outside the two-player list, giving empty
        // text and a ping of 0.
        assertTrue(printed.endsWith("[papi] 2|alice @ hub|30|bob||0|"), printed);
    }

    @Test
    void updateNoticeGoesToConsoleAndStaffOnlyWhenTheListedVersionDiffers() throws Exception {
        // A one-element array lets the handler lambda read the version the test sets later.
        String[] newest = {"9.9.9"};
        // Counts answered requests, so the second half can wait for its own server's check.
        AtomicInteger checks = new AtomicInteger();
        // Port 0 lets the system choose a free local port.
        HttpServer versions = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        versions.createContext("/", exchange -> {
            // The answer is a JSON list whose first entry carries version_number.
            byte[] body = ("[{\"version_number\":\"" + newest[0] + "\"}]").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            // Counted only after the response is closed, so a count of 2 means both servers'
            // checks were answered.
            checks.incrementAndGet();
        });
        versions.start();
        String url = "http://localhost:" + versions.getAddress().getPort() + "/";
        try {
            // Subfolders a and b give each server its own fresh config inside the shared temporary
            // folder.
            server = new StandIn(folder.resolve("a"), "update-checker.url", url);
            // staff may use help; guest holds no permissions.
            server.run("join staff", "perm staff serverconnect.help", "join guest");
            // 9.9.9 differs from the running 1.0.0, so the notice reaches staff and the console.
            server.await("[staff] [ServerConnect] A new version (9.9.9) is available! Your version: 1.0.0");
            server.await("[CONSOLE] [ServerConnect] A new version (9.9.9)");
            // No line addressed to guest mentions a new version.
            assertFalse(server.out.stream().anyMatch(line -> line.startsWith("[guest]") && line.contains("new version")));
            server.close();

            // Now the listed version equals the running 1.0.0.
            newest[0] = "1.0.0";
            server = new StandIn(folder.resolve("b"), "update-checker.url", url);
            server.run("join staff", "perm staff serverconnect.admin");
            while (checks.get() < 2) StandIn.sleep(20);
            // An extra 300 ms, so a notice printed after the check would already be in out.
            StandIn.sleep(300);
            assertFalse(server.out.stream().anyMatch(line -> line.contains("new version")));
        } finally {
            // Stops the HTTP server even when an assertion fails.
            versions.stop(0);
        }
    }
}
