// Stand-in for the 1.7 server internals: only the chat-packet path that plugins reach by reflection.
package net.minecraft.server.v1_7_R4;

import org.bukkit.craftbukkit.v1_7_R4.CraftServer;

public class PlayerConnection {
    private final CraftServer server;
    private final String name;

    public PlayerConnection(CraftServer server, String name) {
        this.server = server;
        this.name = name;
    }

    public void sendPacket(Packet packet) {
        server.print("[json to " + name + "] " + packet);
    }
}
