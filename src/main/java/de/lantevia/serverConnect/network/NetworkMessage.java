package de.lantevia.serverConnect.network;

import com.google.gson.Gson;

import java.util.UUID;

/**
 * One message between the servers of the network. On the wire each message is one JSON line.
 */
public class NetworkMessage {

    private static final Gson GSON = new Gson();

    public enum Type {
        CHAT, DEATH, ADVANCEMENT, PLAYER_JOIN, PLAYER_QUIT, PLAYER_TRANSFER, EXECUTE_COMMAND, NETWORK_STOP, BROADCAST,
        /** A /msg: the payload is the text, the player the sender and the target the receiver. */
        PRIVATE_MESSAGE,
        /** A server's players as a JSON list in the payload; a null payload means the server left. */
        SERVER_STATUS
    }

    private final Type type;
    private final String serverName;
    private final String payload;
    private final String playerName;
    private final UUID playerUUID;
    /**
     * Set after construction and only used by PRIVATE_MESSAGE and PLAYER_TRANSFER. It stays null
     * for the other types.
     */
    private String targetName;

    public NetworkMessage(Type type, String serverName, String payload, String playerName, UUID playerUUID) {
        this.type = type;
        this.serverName = serverName;
        this.payload = payload;
        this.playerName = playerName;
        this.playerUUID = playerUUID;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    public Type getType() {
        return type;
    }

    public String getServerName() {
        return serverName;
    }

    public String getPayload() {
        return payload;
    }

    public String getPlayerName() {
        return playerName;
    }

    public String getTargetName() {
        return targetName;
    }

    public String toJson() {
        // All fields go out, playerUUID and targetName included. Gson leaves null fields out of
        // the line by default.
        return GSON.toJson(this);
    }

    public static NetworkMessage fromJson(String json) {
        // Fields missing from the line stay null. A line that is not valid JSON throws, and read()
        // then closes that connection.
        return GSON.fromJson(json, NetworkMessage.class);
    }
}
