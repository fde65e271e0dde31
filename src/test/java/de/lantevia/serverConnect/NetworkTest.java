/*
 * Checks that chat, deaths, advancements, joins, quits, transfers, commands, stops, statuses,
 * placeholders, API calls and private messages cross the network as configured. The test talks to
 * the plug-in through a Peer, which speaks the JSON-line protocol over a socket. Each test starts
 * a fresh server in its own temporary folder, and @AfterEach closes it. Config flags are changed
 * in memory with set, and the plug-in reads them again for each message. Incoming messages are
 * handled on a later main-thread tick, so tests wait with await or until rather than reading
 * output at once.
 */
package de.lantevia.serverConnect;

import static de.lantevia.serverConnect.network.NetworkMessage.Type.ADVANCEMENT;
import static de.lantevia.serverConnect.network.NetworkMessage.Type.BROADCAST;
import static de.lantevia.serverConnect.network.NetworkMessage.Type.CHAT;
import static de.lantevia.serverConnect.network.NetworkMessage.Type.DEATH;
import static de.lantevia.serverConnect.network.NetworkMessage.Type.EXECUTE_COMMAND;
import static de.lantevia.serverConnect.network.NetworkMessage.Type.NETWORK_STOP;
import static de.lantevia.serverConnect.network.NetworkMessage.Type.PLAYER_JOIN;
import static de.lantevia.serverConnect.network.NetworkMessage.Type.PLAYER_QUIT;
import static de.lantevia.serverConnect.network.NetworkMessage.Type.PLAYER_TRANSFER;
import static de.lantevia.serverConnect.network.NetworkMessage.Type.PRIVATE_MESSAGE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lantevia.serverConnect.api.ServerConnectAPI;
import de.lantevia.serverConnect.network.NetworkMessage;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The plug-in as HUB (or NODE) of a network whose other server the test plays over the socket. */
class NetworkTest {

    @TempDir
    Path folder;
    StandIn server;

    @AfterEach
    void stop() throws InterruptedException {
        if (server != null) server.close();
    }

    /**
     * The change is made only in memory and is not saved. It still takes effect at once, because
     * the plug-in reads flags such as features.sync-death-messages each time it handles a message.
     */
    private static void set(String path, Object value) {
        ServerConnect.getInstance().getConfigManager().getConfig().set(path, value);
    }

    /**
     * Builds a transfer as if the node had sent it, with the address as payload and the player to
     * move as target. handle splits the address at its last colon and uses port 25565 when there
     * is none.
     */
    private static NetworkMessage transfer(String player, String address) {
        NetworkMessage transfer = new NetworkMessage(PLAYER_TRANSFER, "node", address, "admin", null);
        transfer.setTargetName(player);
        return transfer;
    }

    @Test
    void chatReachesThePlayersOfBothServersAsPlainText() throws IOException {
        server = new StandIn(folder);
        server.run("join alice", "join carol");
        Peer node = Peer.node(server.port);
        // The chat text keeps "<red>" literally: format inserts %message% as an unparsed
        // placeholder, so a player's markup is never applied.
        assertTrue(server.run("as alice hi <red>all").contains("[alice] [hub] alice: hi <red>all"));
        assertEquals("hi <red>all", node.next().getPayload());
        node.send(CHAT, "bob", "from node");
        server.await("[alice] [node] bob: from node");
        // MuteCarol listens at LOWEST priority, so it cancels carol's chat before the plug-in's
        // own chat handling sees it.
        Bukkit.getPluginManager().registerEvents(new MuteCarol(), ServerConnect.getInstance());
        assertFalse(server.run("as carol muted", "as alice after").contains("muted"));
        // "after" being the node's next message shows that carol's cancelled "muted" was never
        // sent to the network.
        assertEquals("after", node.next().getPayload());
    }

    /** Another plug-in, which cancels carol's chat before ServerConnect sees it. */
    public static class MuteCarol implements Listener {
        @EventHandler(priority = EventPriority.LOWEST)
        public void onChat(AsyncChatEvent event) {
            if (event.getPlayer().getName().equals("carol")) event.setCancelled(true);
        }
    }

    @Test
    void hubPassesANodesMessageOnToTheOtherNodesOnly() throws IOException {
        server = new StandIn(folder);
        server.run("join alice");
        Peer first = Peer.node(server.port);
        Peer second = Peer.node(server.port);
        first.send(CHAT, "bob", "to all");
        // read sends a node's line on to every connection except the one it came from. So the
        // second node gets it, and the hub shows it to its own players.
        assertEquals("to all", second.next().getPayload());
        server.await("[alice] [node] bob: to all");
        server.run("as alice back");
        // "back" is the first thing the first node receives, which shows that its own "to all" was
        // not echoed back to it.
        assertEquals("back", first.next().getPayload());
    }

    @Test
    void deathAndAdvancementLinesAreSharedWhileTheirFlagsAreOn() throws IOException {
        server = new StandIn(folder);
        server.run("join alice");
        Peer node = Peer.node(server.port);
        server.run("death alice alice drowned");
        assertEquals("alice drowned", node.next().getPayload());
        assertTrue(server.run("advancement alice Stone Age", "advancement alice").contains("[alice] [hub] alice has made the advancement [Stone Age]"));
        assertEquals(ADVANCEMENT, node.next().getType());
        node.send(DEATH, "bob", "bob fell");
        server.await("[alice] [node] bob fell");

        set("features.sync-death-messages", false);
        set("features.sync-advancements", false);
        // The node sends these in order, and each is queued for the main thread in that order. So
        // once the chat line below appears, the death and advancement lines have already been
        // handled and dropped.
        node.send(DEATH, "bob", "bob burned");
        node.send(ADVANCEMENT, "bob", "Hot Stuff");
        node.send(CHAT, "bob", "after");
        server.await("[node] bob: after");
        assertTrue(server.run("death alice alice fell", "advancement alice Ice Bucket", "as alice marker").contains("[hub] alice: marker"));
        // The local death and advancement were not sent while their flags are off, so the next
        // message the node gets is the marker chat.
        assertEquals(CHAT, node.next().getType());
        assertFalse(String.join("\n", server.out).matches("(?s).*(burned|Hot Stuff|Ice Bucket).*"));
    }

    @Test
    void joinAndQuitLinesAreSharedButNotForATransfer() throws IOException {
        server = new StandIn(folder);
        Peer node = Peer.node(server.port);
        assertTrue(server.run("join alice").contains("[alice] [hub] alice joined the network"));
        assertEquals(PLAYER_JOIN, node.next().getType());
        node.send(PLAYER_QUIT, "bob", null);
        server.await("[alice] [node] bob left the network");

        // No carol is online here, so handle only opens her transfer window of TRANSFER_WINDOW
        // (10,000 ms). Awaiting the chat that follows makes sure the window is open before carol
        // joins.
        node.send(transfer("carol", "hub.test"));
        node.send(CHAT, "bob", "transfer sent");
        server.await("bob: transfer sent");
        // Carol's join and quit fall inside the window, so isTransferring is true and neither
        // shows a line.
        assertFalse(server.run("join carol", "quit carol").contains("carol"));
        server.run("quit alice");
        // The node's next message is alice's quit, which shows that carol's join and quit were not
        // sent either.
        NetworkMessage quit = node.next();
        assertEquals(PLAYER_QUIT, quit.getType());
        assertEquals("alice", quit.getPlayerName());
    }

    @Test
    void nodeWithOnlyHubJoinAnnouncesQuitsButNoJoins() throws IOException {
        // Port 0 lets the system pick a free port. The plug-in runs as NODE and connects to that
        // port, where the Peer takes the HUB's part.
        try (ServerSocket listener = new ServerSocket(0)) {
            server = new StandIn(folder, "network.mode", "NODE", "network.port", listener.getLocalPort(), "server-name", "node",
                    "features.network-messages.only-hub-join", true);
            Peer hub = Peer.hub(listener, "change-me");
            // With only-hub-join on, the node shows no join line for bob, but his quit still goes
            // to the HUB.
            assertFalse(server.run("join bob", "quit bob").contains("joined"));
            assertEquals(PLAYER_QUIT, hub.next().getType());
        }
    }

    @Test
    void statusListsConnectedServersUntilTheyLeave() throws IOException {
        server = new StandIn(folder);
        Peer node = Peer.node(server.port);
        node.status("bob", "carol");
        server.run("join alice");
        // The polling is needed because statuses are applied as they arrive and the hub's own
        // status repeats every 60 ticks. The hub counts alice, and the node's status gives it bob
        // and carol.
        server.until("sc servers", printed -> printed.contains("hub (Local, HUB) - Online (1 players)")
                && printed.contains("node - Online (2 players)"));
        // Closing the peer ends its read loop on the hub. The hub then broadcasts and applies a
        // status with a null payload for "node", a name it took from the node's status message,
        // and updateStatus forgets that server.
        node.close();
        server.until("sc status", printed -> !printed.contains("node"));
    }

    @Test
    void placeholdersListThePlayersOfBothServersInOrderUnlessHidden() throws IOException {
        server = new StandIn(folder);
        Peer node = Peer.node(server.port);
        node.status("bob");
        server.run("join alice", "join carol");
        server.until("papi alice %serverconnect_global_online% %serverconnect_p1% %serverconnect_p2% %serverconnect_p3% %serverconnect_p2_ping%",
                printed -> printed.endsWith("[papi] 3 alice (hub) bob (node) carol (hub) 7"));
        server.run("sc hidetab node");
        // Once node is hidden, bob drops out of the list: carol moves up to p2 and p3 is empty,
        // which leaves nothing after the bar.
        assertTrue(server.run("papi alice %serverconnect_p2%|%serverconnect_p3%").endsWith("[papi] carol (hub)|"));
    }

    @Test
    void serverListPingShowsTheNetworksCountAndMotd() throws IOException {
        server = new StandIn(folder, "server-list.sync-player-count", true, "server-list.max-players", 100, "server-list.sync-motd", true);
        Peer node = Peer.node(server.port);
        node.status("bob");
        server.run("join alice");
        // The count 2 is alice on the hub plus bob from the node's status; 100 is the configured
        // server-list.max-players.
        server.until("ping", printed -> printed.endsWith("[ping] 2/100 ServerConnect Network\nOnline: 2"));
    }

    @Test
    void sendTransfersAPlayerOnEitherServer() throws IOException {
        server = new StandIn(folder, "network.hub-ip", "hub.test");
        Peer node = Peer.node(server.port);
        // alice is sent to the configured network.hub-ip with the default port 25565. The node
        // first gets alice's join, then a message naming alice as target.
        assertTrue(server.run("join alice", "sc send alice hub").contains("[alice] transferred to hub.test:25565"));
        assertEquals(PLAYER_JOIN, node.next().getType());
        assertEquals("alice", node.next().getTargetName());
        // bob is not on the hub, so the transfer goes to the node with the full address as
        // payload.
        server.run("sc send bob other.test:25570");
        NetworkMessage transfer = node.next();
        assertEquals("bob", transfer.getTargetName());
        assertEquals("other.test:25570", transfer.getPayload());
        server.run("join dave");
        // This skips dave's join so that the transfer below is tested on its own.
        node.next();
        node.send(transfer("dave", "third.test:1234"));
        // The address is split at its last colon, giving host third.test and port 1234.
        server.await("[dave] transferred to third.test:1234");
    }

    @Test
    void commandRunsOnEveryServer() throws IOException {
        server = new StandIn(folder);
        Peer node = Peer.node(server.port);
        // The command runs on the hub's console. The node gets it as EXECUTE_COMMAND with the
        // whole command line as payload.
        assertTrue(server.run("sc command say hello all").contains("[CONSOLE] hello all"));
        assertEquals("say hello all", node.next().getPayload());
        node.send(EXECUTE_COMMAND, "bob", "say from node");
        server.await("[CONSOLE] from node");
    }

    @Test
    void stopNeedsAPlayersConfirmationButNotTheConsoles() throws Exception {
        // Each server in this test gets its own subfolder, because the second one starts after the
        // first has shut down.
        server = new StandIn(folder.resolve("a"));
        server.run("join op1 op");
        Peer node = Peer.node(server.port);
        // A confirm with no /sc stop before it has nothing to confirm.
        assertTrue(server.run("as op1 /sc stop confirm").contains("[op1] Confirmation expired."));
        assertTrue(server.run("as op1 /sc stop").contains("DANGER!"));
        server.run("as op1 /sc stop confirm");
        assertEquals("op1", node.next().getPlayerName());
        // handle shows the network-stop line and then calls Bukkit.shutdown, which disables the
        // plug-in.
        server.await("[op1] The network is being stopped by op1.");
        server.await("ServerConnect has been disabled!");

        server = new StandIn(folder.resolve("b"));
        node = Peer.node(server.port);
        // From the console, /sc stop sends NETWORK_STOP at once, with no confirmation step.
        server.run("sc stop");
        assertEquals(NETWORK_STOP, node.next().getType());
        server.await("ServerConnect has been disabled!");
    }

    @Test
    void reloadAppliesANewKeyAndModeAndTheHubRefusesOtherKeys() throws IOException {
        server = new StandIn(folder);
        // The hub reads only the first line as the key. On a mismatch it logs the refusal and
        // closes the socket, so the peer reads null.
        assertNull(Peer.connect(server.port, "wrong").in.readLine());
        server.await("Refused a node from");
        // init begins with shutdown, so the reload reopens the port with the new key, and the old
        // key is refused.
        server.run("sc setkey secret", "sc reload");
        assertNull(Peer.connect(server.port, "change-me").in.readLine());
        // An accepted node is added first and then sent a status at once, so this read returns a
        // line instead of blocking.
        Peer.connect(server.port, "secret").in.readLine();
        try (ServerSocket listener = new ServerSocket(0)) {
            server.run("sc setmode NODE", "sc setname node");
            set("network.port", listener.getLocalPort());
            // The port is set in memory and then saved, so that the reload, which switches this
            // server to NODE, connects to the listener's port.
            ServerConnect.getInstance().saveConfig();
            server.run("sc reload");
            Peer.hub(listener, "secret");
        }
    }

    @Test
    void debugOutputFollowsTheSwitchAndLevel() throws IOException {
        server = new StandIn(folder);
        Peer node = Peer.node(server.port);
        // Only admin is an operator, and in-game debug lines go only to players with
        // serverconnect.admin.
        server.run("join admin op", "join guest", "sc debug");
        node.send(CHAT, "bob", "one");
        // The debug line is written before the chat is queued for the main thread, so it shows up
        // before the chat line.
        server.await("[INFO] [ServerConnect] [Debug] Received: {\"type\":\"CHAT\"");
        server.await("[admin] [SC Debug] Received:");
        // At level ERROR, debug returns early for anything that is not an error, so "two" gets no
        // Received line.
        server.run("sc setdebug ERROR");
        node.send(CHAT, "bob", "two");
        server.await("bob: two");
        // The second /sc debug turns output off again, so "three" gets no Received line even at
        // level ALL.
        server.run("sc setdebug ALL", "sc debug");
        node.send(CHAT, "bob", "three");
        server.await("bob: three");
        assertFalse(server.out.stream().anyMatch(line -> line.contains("Debug") && line.matches("(?s).*(two|three).*")
                || line.startsWith("[guest] [SC Debug]")));
    }

    @Test
    void apiCountsPlayersAndSendsTextToEveryServer() throws IOException {
        server = new StandIn(folder);
        server.run("join alice");
        Peer node = Peer.node(server.port);
        node.status("bob", "carol");
        // The API map fills only as statuses arrive, so this polls up to 50 times at 100 ms, about
        // five seconds.
        for (int tries = 0; tries < 50 && !Map.of("hub", 1, "node", 2).equals(ServerConnectAPI.getAllServerCounts()); tries++) StandIn.sleep(100);
        assertEquals(Map.of("hub", 1, "node", 2), ServerConnectAPI.getAllServerCounts());
        assertEquals(2, ServerConnectAPI.getPlayersOnServer("node"));
        // Three is the two node players plus alice on the hub, each UUID counted once.
        assertEquals(3, ServerConnectAPI.getGlobalPlayerCount());
        ServerConnectAPI.sendNetworkMessage("<green>news");
        NetworkMessage broadcast = node.next();
        assertEquals(BROADCAST, broadcast.getType());
        assertEquals("<green>news", broadcast.getPayload());
        // Unlike chat, broadcast text is parsed, so the hub's players see "news" without the tag.
        server.await("[alice] news");
    }

    @Test
    void msgReachesAPlayerOnThisServer() throws IOException {
        server = new StandIn(folder);
        assertTrue(server.run("join alice", "join bob", "as alice /tell bob hi <red>you").contains("[alice] [You -> bob] hi <red>you"));
        // Bob's line is delivered on a later tick than alice's confirmation, so the test waits for
        // it.
        server.await("[bob] [alice -> You] hi <red>you");
    }

    @Test
    void msgReachesAPlayerOnTheOtherServerOnlyWithGlobalMessaging() throws IOException {
        server = new StandIn(folder);
        server.run("join alice");
        Peer node = Peer.node(server.port);
        node.status("bob");
        // This polls because bob is only in the player-name map once the node's status has been
        // applied. Until then /msg answers with not-found.
        server.until("as alice /msg bob psst", printed -> printed.contains("[alice] [You -> bob] psst"));
        NetworkMessage msg = node.next();
        assertEquals(PRIVATE_MESSAGE, msg.getType());
        assertEquals("bob", msg.getTargetName());
        NetworkMessage reply = new NetworkMessage(PRIVATE_MESSAGE, "node", "back", "bob", null);
        reply.setTargetName("alice");
        node.send(reply);
        server.await("[alice] [bob -> You] back");

        set("features.global-messaging", false);
        // With global-messaging off, a player who is only on the node counts as not found.
        assertTrue(server.run("as alice /msg bob again", "as alice marker").contains("[alice] Player bob was not found."));
        // The node's next message is the marker chat, which shows that the refused /msg was not
        // sent.
        assertEquals(CHAT, node.next().getType());
    }

    @Test
    void msgTellsOfAnUnknownPlayerAndAMissingMessage() throws IOException {
        server = new StandIn(folder);
        assertTrue(server.run("join alice", "as alice /msg nobody hi").endsWith("[alice] Player nobody was not found."));
        // The usage line uses the label that was typed, here msg.
        assertTrue(server.run("as alice /msg nobody").endsWith("[alice] Usage: /msg <Player> <Message>"));
    }

    @Test
    void msgCompletesThePlayersOfBothServers() throws IOException {
        server = new StandIn(folder);
        Peer node = Peer.node(server.port);
        node.status("bob");
        server.run("join alice");
        // The key order of the concurrent player-name map is not fixed, so both orders pass. alice
        // is only listed once the hub's own status has been applied.
        server.until("tab alice msg", printed -> printed.equals("[tab] [bob, alice]") || printed.equals("[tab] [alice, bob]"));
    }
}
