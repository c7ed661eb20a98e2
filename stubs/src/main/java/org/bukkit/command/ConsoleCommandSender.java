// Stand-in for the Bukkit 1.7.9 API: only the members the plugins call.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
