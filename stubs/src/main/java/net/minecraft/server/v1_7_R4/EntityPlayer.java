// Stand-in for the 1.7 server internals: only the chat-packet path that plugins reach by reflection.
package net.minecraft.server.v1_7_R4;

import org.bukkit.craftbukkit.v1_7_R4.CraftServer;

public class EntityPlayer {
    public final PlayerConnection playerConnection;

    public EntityPlayer(CraftServer server, String name) {
        playerConnection = new PlayerConnection(server, name);
    }
}
