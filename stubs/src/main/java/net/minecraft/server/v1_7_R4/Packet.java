// Stand-in for the 1.7 server internals: only the chat-packet path that plugins reach by reflection.
package net.minecraft.server.v1_7_R4;

public abstract class Packet {
}
