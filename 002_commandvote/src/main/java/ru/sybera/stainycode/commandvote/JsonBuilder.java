/*
 * Assembles a chat component as JSON and delivers it by a console command. withText appends a
 * component body, withClickEvent and withHoverEvent splice an event into the body added last,
 * toString wraps all bodies in the extra array of an empty outer text, and quote escapes every
 * string. sendJson takes the finished text.
 */
package ru.sybera.stainycode.commandvote;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Builds 1.7 chat JSON from texts; a click or hover event acts on the last text.
 */
public class JsonBuilder {
    public enum ClickAction { RUN_COMMAND }
    public enum HoverAction { SHOW_TEXT }

    List<String> parts = new ArrayList<String>();

    public JsonBuilder withText(String text) {
        parts.add("\"text\":" + quote(text));
        return this;
    }

    public JsonBuilder withClickEvent(ClickAction action, String value) {
        return withEvent("clickEvent", action.name(), value);
    }

    public JsonBuilder withHoverEvent(HoverAction action, String value) {
        return withEvent("hoverEvent", action.name(), value);
    }

    JsonBuilder withEvent(String event, String action, String value) {
        // An event needs a prior withText; with no parts, last is -1 and get throws.
        int last = parts.size() - 1;
        parts.set(last, parts.get(last) + ",\"" + event + "\":{\"action\":\"" + action.toLowerCase() + "\",\"value\":" + quote(value) + "}");
        return this;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{\"text\":\"\",\"extra\":[");
        for(int i = 0; i < parts.size(); i++) {
            sb.append(i == 0 ? "{" : ",{").append(parts.get(i)).append("}");
        }
        return sb.append("]}").toString();
    }

    static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for(char c : s.toCharArray()) {
            if(c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if(c < ' ') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    /**
     * Sends the JSON to the player with the console command tellraw.
     */
    public static void sendJson(String json, Player player) {
        // The JSON goes in raw after the player name, and the console sender runs it, so the
        // player needs no permission for tellraw.
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "tellraw " + player.getName() + " " + json);
    }
}
