// Stand-in for a CraftBukkit 1.7 player: a name with permissions, whose messages are printed.
package org.bukkit.craftbukkit.v1_7_R4.entity;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.v1_7_R4.EntityPlayer;

import org.bukkit.craftbukkit.v1_7_R4.CraftServer;
import org.bukkit.entity.Player;

public class CraftPlayer implements Player {
    /** The granted permission nodes; "*" grants all. */
    public final Set<String> permissions = ConcurrentHashMap.newKeySet();
    private final CraftServer server;
    private final String name;
    private final EntityPlayer handle;

    public CraftPlayer(CraftServer server, String name) {
        this.server = server;
        this.name = name;
        handle = new EntityPlayer(server, name);
    }

    public EntityPlayer getHandle() {
        return handle;
    }

    public String getName() {
        return name;
    }

    public void sendMessage(String message) {
        server.print("[to " + name + "] " + message);
    }

    public boolean hasPermission(String name) {
        // Grants only listed nodes or "*", while CraftBukkit has no "*" wildcard and also applies
        // permission defaults.
        return permissions.contains(name) || permissions.contains("*");
    }
}
