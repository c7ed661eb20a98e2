// Stand-in for the Bukkit 1.7.9 API: only the members the plugins call.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    /** Delay and period are in ticks of 50 ms; the task runs on a background thread. */
    int scheduleAsyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period);
}
