// Stand-in for the Bukkit 1.7.9 API: only the members the plugins call.
package org.bukkit.command;

public abstract class Command {
    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
