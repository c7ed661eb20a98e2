// Stand-in for the Bukkit 1.7.9 API: only the members the plugins call.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    boolean hasPermission(String name);

    String getName();
}
