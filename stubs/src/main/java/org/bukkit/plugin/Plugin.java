// Stand-in for the Bukkit 1.7.9 API: only the members the plugins call.
package org.bukkit.plugin;

import org.bukkit.command.CommandExecutor;

public interface Plugin extends CommandExecutor {
    String getName();
}
