package de.lantevia.serverConnect.network;

import com.google.gson.Gson;

import de.lantevia.serverConnect.ServerConnect;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Joins this server to the network. A HUB listens on network.port and passes every message a node
 * sends on to the other nodes; a NODE connects to the HUB, first sending network.auth-key.
 * Messages travel as JSON lines, and every server sends its players every few seconds so each
 * one knows the whole network.
 */
public class NetworkManager {

    /** How long a transferred player's quit and join stay quiet, in milliseconds. */
    private static final long TRANSFER_WINDOW = 10_000;

    private final ServerConnect plugin;
    private final Gson gson = new Gson();
    /**
     * Server name to the number of players in its latest status, this server included.
     */
    private final Map<String, Integer> serverPlayerCounts = new ConcurrentHashMap<>();
    /**
     * Player UUID to the name of the server whose latest status listed them.
     */
    private final Map<UUID, String> networkPlayers = new ConcurrentHashMap<>();
    /**
     * Keyed by the name exactly as the status sent it; callers that match case-insensitively must
     * scan the keys.
     */
    private final Map<String, UUID> playerNameMap = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> playerPingMap = new ConcurrentHashMap<>();
    /** Lowercased names of players being transferred, with the time their transfer window ends. */
    private final Map<String, Long> transfers = new ConcurrentHashMap<>();
    /** On a HUB the connected nodes, on a NODE its connection to the HUB. */
    private final List<Connection> connections = new CopyOnWriteArrayList<>();
    private ServerSocket serverSocket;
    private Thread acceptThread;
    private BukkitTask statusTask;
    /**
     * Set by init: any network.mode other than "HUB" (in any case) makes this server a NODE.
     */
    private boolean hub;

    public NetworkManager(ServerConnect plugin) {
        this.plugin = plugin;
    }

    /**
     * Sets the network up from the loaded config, first closing what an earlier call opened. A
     * failure to listen or connect is logged and leaves the plugin running.
     */
    public void init() {
        // This runs first so a reload never leaves the old port bound or old connections reading.
        shutdown();
        FileConfiguration config = plugin.getConfigManager().getConfig();
        hub = config.getString("network.mode", "HUB").equalsIgnoreCase("HUB");
        int port = config.getInt("network.port", 25577);
        String key = config.getString("network.auth-key", "");
        if (hub) {
            try {
                // The accept thread gets this local socket rather than the field, so a later init
                // cannot change which socket that loop watches.
                ServerSocket socket = new ServerSocket(port);
                serverSocket = socket;
                acceptThread = thread(() -> accept(socket, key));
                plugin.getLogger().info("HUB listening on port " + port + ".");
            } catch (IOException e) {
                plugin.getLogger().warning("Could not listen on port " + port + ": " + e.getMessage());
            }
        } else {
            String host = config.getString("network.host", "localhost");
            try {
                Socket socket = new Socket();
                // The connect waits at most 5000 ms; reads afterwards have no timeout.
                socket.connect(new InetSocketAddress(host, port), 5000);
                Connection connection = new Connection(socket);
                // The key must be the very first line, because the HUB checks it before treating
                // the connection as a node.
                connection.send(key);
                // The connection is added before reading starts, so read() finds and removes it
                // when the stream ends.
                connections.add(connection);
                thread(() -> read(connection));
                plugin.getLogger().info("Connected to the HUB at " + host + ":" + port + ".");
            } catch (IOException e) {
                plugin.getLogger().warning("Could not connect to the HUB at " + host + ":" + port + ": " + e.getMessage());
            }
        }
        // Every 3 seconds, the first right away, so a node's players are known as soon as it connects.
        statusTask = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::sendStatus, 0L, 60L);
    }

    /** Closes the listener and every connection and forgets the network's state. */
    public void shutdown() {
        if (statusTask != null) statusTask.cancel();
        try {
            if (serverSocket != null) serverSocket.close();
            // The port is only free again once the accept thread has left accept().
            if (acceptThread != null) acceptThread.join(1000);
        } catch (IOException | InterruptedException ignored) {
            // Nothing was left to close, or the wait for the accept thread was cut short.
        }
        serverSocket = null;
        // The list is copied and cleared before closing, so each read loop finds its connection
        // already gone and neither reports an error nor announces a departure.
        List<Connection> open = new ArrayList<>(connections);
        connections.clear();
        open.forEach(Connection::close);
        // The maps are rebuilt from the status messages that arrive after the next init.
        serverPlayerCounts.clear();
        networkPlayers.clear();
        playerNameMap.clear();
        playerPingMap.clear();
    }

    /** Sends a message from the HUB to every node, or from a NODE to the HUB, which passes it on. */
    public void broadcast(NetworkMessage message) {
        String line = message.toJson();
        // Status lines go out every 3 seconds and are kept out of debug output.
        if (message.getType() != NetworkMessage.Type.SERVER_STATUS) debug("Sent: " + line, false);
        connections.forEach(connection -> connection.send(line));
    }

    /**
     * Acts on a message; local is true for a server's own copy of what it sent. Everything that
     * touches the server or its players runs on the main thread.
     */
    public void handleIncomingMessage(NetworkMessage message, boolean local) {
        // A status is applied on the calling thread, which is a network thread or the scheduler.
        // updateStatus is synchronized and the maps are concurrent.
        if (message.getType() == NetworkMessage.Type.SERVER_STATUS) {
            updateStatus(message);
            return;
        }
        if (!local) debug("Received: " + message.toJson(), false);
        // Everything else runs later on the main thread, so messages from one connection are
        // handled in the order they arrived.
        Bukkit.getScheduler().runTask(plugin, () -> handle(message));
    }

    private void handle(NetworkMessage message) {
        switch (message.getType()) {
            case CHAT -> show("features.global-chat", "chat-format", message);
            case DEATH -> show("features.sync-death-messages", "death-format", message);
            case ADVANCEMENT -> show("features.sync-advancements", "advancement-format", message);
            case PLAYER_JOIN -> show("features.network-messages.show-join", "join-format", message);
            case PLAYER_QUIT -> show("features.network-messages.show-quit", "quit-format", message);
            case PLAYER_TRANSFER -> {
                // The window is recorded on every server that gets the transfer, with the player
                // here or not. The server they land on then keeps their join quiet as well. The
                // key is lowercased to match isTransferring.
                transfers.put(message.getTargetName().toLowerCase(), System.currentTimeMillis() + TRANSFER_WINDOW);
                Player player = Bukkit.getPlayerExact(message.getTargetName());
                if (player != null) {
                    String address = message.getPayload();
                    // The address splits at its last colon: "other.test:25570" gives other.test
                    // and port 25570, while "hub.test" gets port 25565.
                    int colon = address.lastIndexOf(':');
                    if (colon < 0) player.transfer(address, 25565);
                    else player.transfer(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
                }
            }
            // The payload runs as a console command on every server that receives it.
            case EXECUTE_COMMAND -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), message.getPayload());
            case NETWORK_STOP -> {
                // The stop line is shown before the server shuts down.
                show(format("network-stop", message.getServerName(), message.getPlayerName(), null));
                Bukkit.shutdown();
            }
            // Unlike %message%, a broadcast payload goes through the config manager's parse, so
            // its markup is applied: "<green>news" shows as green "news".
            case BROADCAST -> show(plugin.getConfigManager().parse(message.getPayload()));
            case PRIVATE_MESSAGE -> {
                // Only the server where the target is online shows it; every other server drops
                // it.
                Player target = Bukkit.getPlayerExact(message.getTargetName());
                if (target != null) target.sendMessage(format("msg-received", message.getServerName(), message.getPlayerName(), message.getPayload()));
            }
        }
    }

    private void show(String flag, String key, NetworkMessage message) {
        if (plugin.getConfigManager().getConfig().getBoolean(flag)) {
            show(format(key, message.getServerName(), message.getPlayerName(), message.getPayload()));
        }
    }

    private void show(Component line) {
        Bukkit.getOnlinePlayers().forEach(player -> player.sendMessage(line));
        Bukkit.getConsoleSender().sendMessage(line);
    }

    /**
     * A line of the current language file with %server% and %player% filled in; the text for
     * %message% is a player's own and is inserted as plain text, never parsed as markup.
     */
    public Component format(String key, String server, String player, String text) {
        // A null server or player becomes the text "null". For example, "[%server%] %player%:
        // %message%" with hub, alice and "hi <red>all" shows "[hub] alice: hi <red>all", with the
        // tag kept as literal text.
        String raw = plugin.getConfigManager().getMessageRaw(key)
                .replace("%server%", String.valueOf(server))
                .replace("%player%", String.valueOf(player))
                .replace("%message%", "<message>");
        // A null text fills %message% with nothing.
        return MiniMessage.miniMessage().deserialize(raw, Placeholder.unparsed("message", text == null ? "" : text));
    }

    private void sendStatus() {
        List<PlayerEntry> players = new ArrayList<>();
        Bukkit.getOnlinePlayers().forEach(p -> players.add(new PlayerEntry(p.getName(), p.getUniqueId(), p.getPing())));
        String serverName = plugin.getConfigManager().getConfig().getString("server-name", "local");
        NetworkMessage status = new NetworkMessage(NetworkMessage.Type.SERVER_STATUS, serverName, gson.toJson(players), null, null);
        // The status is sent to the network and also applied here, so this server's own players
        // appear in the maps too.
        broadcast(status);
        handleIncomingMessage(status, true);
    }

    /** Replaces what is known of the status's server with its players, or forgets the server. */
    private synchronized void updateStatus(NetworkMessage status) {
        String server = status.getServerName();
        // Every entry of this server goes before the new list is added, so players who left drop
        // out; a server that left loses all of its entries.
        networkPlayers.entrySet().removeIf(entry -> {
            if (!entry.getValue().equals(server)) return false;
            playerNameMap.values().remove(entry.getKey());
            playerPingMap.remove(entry.getKey());
            return true;
        });
        serverPlayerCounts.remove(server);
        // A null payload means the server left, and its entries stay removed.
        if (status.getPayload() == null) return;
        PlayerEntry[] players = gson.fromJson(status.getPayload(), PlayerEntry[].class);
        for (PlayerEntry player : players) {
            networkPlayers.put(player.uuid(), server);
            playerNameMap.put(player.name(), player.uuid());
            playerPingMap.put(player.uuid(), player.ping());
        }
        serverPlayerCounts.put(server, players.length);
    }

    private void accept(ServerSocket socket, String key) {
        // The loop ends once shutdown closes the socket; the accept() that throws then is not
        // reported.
        while (!socket.isClosed()) {
            try {
                Connection node = new Connection(socket.accept());
                // Each node gets its own thread for the key check and reading, so a node that
                // never sends its key cannot hold up further accepts.
                thread(() -> {
                    try {
                        // A node that closes before sending a line yields null, which never equals
                        // the key, so it is refused.
                        if (!key.equals(node.in.readLine())) {
                            plugin.getLogger().warning("Refused a node from " + node.socket.getRemoteSocketAddress() + ": wrong auth-key.");
                            node.close();
                            return;
                        }
                    } catch (IOException e) {
                        node.close();
                        return;
                    }
                    // A node joins the relay list only after passing the check, so it gets no
                    // traffic before that.
                    connections.add(node);
                    // The new node learns this HUB's players at once instead of within the next 3
                    // seconds.
                    sendStatus();
                    read(node);
                });
            } catch (IOException e) {
                if (!socket.isClosed()) debug("Connection error: " + e.getMessage(), true);
            }
        }
    }

    /** Handles a connection's messages until it closes; a HUB passes each on to the other nodes. */
    private void read(Connection connection) {
        try {
            for (String line = connection.in.readLine(); line != null; line = connection.in.readLine()) {
                NetworkMessage message = NetworkMessage.fromJson(line);
                // The server name is taken from the connection's status so its departure can be
                // announced later.
                if (message.getType() == NetworkMessage.Type.SERVER_STATUS) connection.serverName = message.getServerName();
                if (hub) {
                    for (Connection other : connections) {
                        // The raw line goes to every other node but never back to its sender.
                        if (other != connection) other.send(line);
                    }
                }
                handleIncomingMessage(message, false);
            }
        } catch (IOException | RuntimeException e) {
            // A connection that shutdown dropped ends with a closed-socket error, which is not
            // reported.
            if (connections.contains(connection)) debug("Connection error: " + e.getMessage(), true);
        }
        connection.close();
        // A connection that shutdown already dropped is not reported.
        if (!connections.remove(connection)) return;
        if (hub) {
            // A node that never sent a status has no name, so there is nothing to announce.
            if (connection.serverName == null) return;
            // The null payload tells the nodes and this HUB to forget that server.
            NetworkMessage gone = new NetworkMessage(NetworkMessage.Type.SERVER_STATUS, connection.serverName, null, null, null);
            broadcast(gone);
            handleIncomingMessage(gone, true);
        } else {
            plugin.getLogger().warning("Lost the connection to the HUB.");
            String local = plugin.getConfigManager().getConfig().getString("server-name", "local");
            // A NODE cut off from the HUB forgets every server but its own. The keys are copied
            // because updateStatus removes from the map.
            new ArrayList<>(serverPlayerCounts.keySet()).stream().filter(server -> !server.equalsIgnoreCase(local))
                    .forEach(server -> updateStatus(new NetworkMessage(NetworkMessage.Type.SERVER_STATUS, server, null, null, null)));
        }
    }

    /**
     * Shows debug output on the console (features.debug.console) and to online admins
     * (features.debug.ingame); at features.debug.level ERROR only errors are shown.
     */
    private void debug(String text, boolean error) {
        FileConfiguration config = plugin.getConfigManager().getConfig();
        // Only the level "ERROR" (in any case) hides non-error output; any other value shows
        // everything.
        if (!error && config.getString("features.debug.level", "ALL").equalsIgnoreCase("ERROR")) return;
        if (config.getBoolean("features.debug.console")) plugin.getLogger().info("[Debug] " + text);
        if (config.getBoolean("features.debug.ingame")) {
            Component line = Component.text("[SC Debug] " + text, error ? NamedTextColor.RED : NamedTextColor.GRAY);
            // In-game lines are sent on the main thread, since debug is called from network
            // threads.
            Bukkit.getScheduler().runTask(plugin, () -> Bukkit.getOnlinePlayers().stream()
                    .filter(player -> player.hasPermission("serverconnect.admin"))
                    .forEach(player -> player.sendMessage(line)));
        }
    }

    public int getGlobalPlayerCount() {
        // Players of other servers plus this server's live list, each UUID counted once.
        String local = plugin.getConfigManager().getConfig().getString("server-name", "local");
        Set<UUID> players = new HashSet<>();
        networkPlayers.forEach((uuid, server) -> {
            // This server's own entries are skipped, because they can be up to 3 seconds old; the
            // live list below counts its players instead.
            if (!server.equalsIgnoreCase(local)) players.add(uuid);
        });
        Bukkit.getOnlinePlayers().forEach(player -> players.add(player.getUniqueId()));
        return players.size();
    }

    /** True while the player's transfer window is open, on the server they leave and the one they join. */
    public boolean isTransferring(UUID uuid) {
        // The name comes from the online player, so a player not on this server is never reported
        // as transferring.
        Player player = Bukkit.getPlayer(uuid);
        // A missing entry counts as 0 and reads as expired. Entries are not removed here; they
        // simply run out.
        return player != null && transfers.getOrDefault(player.getName().toLowerCase(), 0L) > System.currentTimeMillis();
    }

    public Map<String, Integer> getServerPlayerCounts() {
        // This returns the live map, so what a caller changes here changes this manager's state;
        // the same holds for the getters below.
        return serverPlayerCounts;
    }

    public Map<UUID, String> getNetworkPlayers() {
        return networkPlayers;
    }

    public Map<String, UUID> getPlayerNameMap() {
        return playerNameMap;
    }

    public Map<UUID, Integer> getPlayerPingMap() {
        return playerPingMap;
    }

    private static Thread thread(Runnable task) {
        Thread thread = new Thread(task, "ServerConnect-Network");
        // As daemon threads, the network threads never keep the JVM alive on their own.
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private record PlayerEntry(String name, UUID uuid, int ping) {}

    private static final class Connection {
        private final Socket socket;
        private final BufferedReader in;
        private final PrintWriter out;
        /**
         * Null until the connection's first status arrives.
         */
        private volatile String serverName;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            this.in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            // With autoflush on, each println leaves at once, one JSON line per message.
            this.out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
        }

        /**
         * Relaying read threads and broadcast can send on the same connection at once; the lock
         * keeps their lines from interleaving.
         */
        synchronized void send(String line) {
            out.println(line);
        }

        void close() {
            try {
                // Closing the socket also ends a readLine blocked on it with an exception, which
                // stops that connection's read loop.
                socket.close();
            } catch (IOException ignored) {
                // Already closed.
            }
        }
    }
}
