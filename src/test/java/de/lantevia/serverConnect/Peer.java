package de.lantevia.serverConnect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import de.lantevia.serverConnect.network.NetworkMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** The other server of the network, played over the socket with NetworkMessage. */
final class Peer implements AutoCloseable {

    final BufferedReader in;
    private final Socket socket;
    private final PrintWriter out;

    private Peer(Socket socket) throws IOException {
        this.socket = socket;
        // A read that waits over 5 s throws SocketTimeoutException, so a silent plug-in fails the
        // test instead of hanging it.
        socket.setSoTimeout(5000);
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        // Autoflush is on, so each println reaches the plug-in at once.
        out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
    }

    /** A node that sends key to the plug-in's HUB; it has not been let in yet. */
    static Peer connect(int port, String key) throws IOException {
        Peer peer = new Peer(new Socket("localhost", port));
        // The key must be the first line the plug-in receives.
        peer.out.println(key);
        return peer;
    }

    /** A node let in by the plug-in's HUB, which sends its status first. */
    static Peer node(int port) throws IOException {
        Peer peer = connect(port, "change-me");
        // Drops the status line the HUB sends on admission, so later reads start after it.
        peer.in.readLine();
        return peer;
    }

    /** The HUB for the plug-in's NODE, which must send key first. */
    static Peer hub(ServerSocket listener, String key) throws IOException {
        // accept() also gives up after 5 s with SocketTimeoutException.
        listener.setSoTimeout(5000);
        Peer peer = new Peer(listener.accept());
        assertEquals(key, peer.in.readLine());
        return peer;
    }

    void send(NetworkMessage.Type type, String player, String payload) {
        send(new NetworkMessage(type, "node", payload, player, null));
    }

    void send(NetworkMessage message) {
        out.println(message.toJson());
    }

    /** Reports this server, "node", with these players. */
    void status(String... players) {
        // A name-based UUID, so the same name always gets the same uuid across calls and tests.
        send(NetworkMessage.Type.SERVER_STATUS, null, Stream.of(players)
                .map(name -> "{\"name\":\"" + name + "\",\"uuid\":\"" + UUID.nameUUIDFromBytes(name.getBytes()) + "\",\"ping\":7}")
                .collect(Collectors.joining(",", "[", "]")));
    }

    /** The next message other than a status, within 5 s. */
    NetworkMessage next() throws IOException {
        // Each readLine may block up to the 5 s socket timeout and then throws, so the deadline is
        // checked only between lines.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            NetworkMessage message = NetworkMessage.fromJson(in.readLine());
            if (message.getType() != NetworkMessage.Type.SERVER_STATUS) return message;
        }
        return fail("No message within 5 s");
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
