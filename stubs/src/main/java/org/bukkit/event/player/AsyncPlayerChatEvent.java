// Stand-in for the Bukkit 1.7.9 API: only the members the plugins call.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class AsyncPlayerChatEvent implements Cancellable {
    private final Player player;
    /**
     * Fixed at construction here, while Bukkit lets listeners change the message with setMessage.
     */
    private final String message;
    private boolean cancel;

    public AsyncPlayerChatEvent(Player who, String message) {
        player = who;
        this.message = message;
    }

    public Player getPlayer() {
        return player;
    }

    public String getMessage() {
        return message;
    }

    public boolean isCancelled() {
        return cancel;
    }

    public void setCancelled(boolean cancel) {
        this.cancel = cancel;
    }
}
