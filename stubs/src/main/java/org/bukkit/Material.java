// Stand-in for the Bukkit 1.7.9 API: only the members the plugins call.
package org.bukkit;

/** A few blocks and items with their 1.7 ids; ids below 256 are blocks. */
public enum Material {
    AIR(0), STONE(1), GRASS(2), DIRT(3), COBBLESTONE(4),
    IRON_SPADE(256), APPLE(260), DIAMOND(264), IRON_INGOT(265);

    private final int id;

    Material(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public boolean isBlock() {
        return id < 256;
    }
}
