// Stand-in for the 1.7 server internals: only the chat-packet path that plugins reach by reflection.
package net.minecraft.server.v1_7_R4;

public class PacketPlayOutChat extends Packet {
    private final IChatBaseComponent component;

    public PacketPlayOutChat(IChatBaseComponent component) {
        this.component = component;
    }

    @Override
    public String toString() {
        return component.toString();
    }
}
