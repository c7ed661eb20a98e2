// Stand-in for the 1.7 server internals: only the chat-packet path that plugins reach by reflection.
package net.minecraft.server.v1_7_R4;

public class ChatSerializer {
    /** A chat component holding the JSON text as it is. */
    public static IChatBaseComponent a(final String json) {
        return new IChatBaseComponent() {
            @Override
            public String toString() {
                return json;
            }
        };
    }
}
