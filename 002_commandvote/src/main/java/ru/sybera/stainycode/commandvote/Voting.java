/*
 * Holds one command vote: a console command with its offeror, vote threshold, timeout and repeat
 * counters, and the players who voted yes, no or at all. Each constructed instance is inserted
 * into the votings table and added to the shared static list votings, which getByName searches.
 * send announces the vote with clickable buttons, performCmd fills placeholders from the voter
 * lists and runs the command from the console, disable resets a round, and delete drops the row
 * and the list entry.
 */
package ru.sybera.stainycode.commandvote;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;

public class Voting {

    String name;
    String cmd;
    String offeror;
    int needVotes;
    int timeout;
    int timeoutCount;
    int repeat;
    int repeatRemain;
    int timesplayed;
    List<String> yesVoters = new CopyOnWriteArrayList<String>(), noVoters = new CopyOnWriteArrayList<String>(), allVoters = new CopyOnWriteArrayList<String>();
    boolean active;
    static List<Integer> blocks = new ArrayList<Integer>();
    static List<Integer> items = new ArrayList<Integer>();
    static List<Voting> votings;

    // Collect block and item IDs for the {RandBlockID} and {RandItemID} placeholders
    static {
        for(Material m : Material.values()) {
            if(m.isBlock()) {
                blocks.add(m.getId());
            } else {
                items.add(m.getId());
            }
        }
        votings = new CopyOnWriteArrayList<Voting>();
    }

    public Voting(String name, String cmd, String offeror, int needVotes, int timeout, int timeoutCount, int repeat, int repeatRemain, int timesplayed) {
        this.name = name;
        // Underscores become spaces only in memory; the insert below binds the constructor
        // parameter, so the stored cmd keeps its underscores.
        this.cmd = cmd.replace("_", " ");
        this.offeror = offeror;
        this.needVotes = needVotes;
        this.timeout = timeout;
        this.timeoutCount = timeoutCount;
        this.repeat = repeat;
        this.repeatRemain = repeatRemain;
        this.timesplayed = timesplayed;
        // Only a negative repeat starts the vote active: repeat -1 gives true, while 0 or 5 gives
        // false.
        active = repeat < 0;
        // Store the voting, keeping an already existing row with the same name
        Core.sql.execute("INSERT " + (Core.backend.equalsIgnoreCase("sqlite") ? "OR IGNORE " : "") +
                "INTO votings (name, cmd, offeror, need, timeout, timeoutCount, `repeat`, repeatRemain, timesplayed) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)" +
                (Core.backend.equalsIgnoreCase("mysql") ? " ON DUPLICATE KEY UPDATE name = name" : ""),
                name, cmd, offeror, needVotes, timeout, timeoutCount, repeat, repeatRemain, timesplayed);
        // The instance is listed even when the row already existed, so two votings may share a
        // name and getByName returns the earlier one.
        votings.add(this);
    }

    /**
     * Linear case-insensitive scan over the shared list; returns the first match, or null when
     * none matches.
     */
    public static Voting getByName(String name) {
        for(Voting v : votings) {
            if(v.name.equalsIgnoreCase(name)) {
                return v;
            }
        }
        return null;
    }

    public void performCmd() {
        // Every placeholder value is computed whether or not cmd contains it, so this needs at
        // least one entry in allVoters and one online player: with no voters, get(-1) and
        // nextInt(0) throw. For cmd "give {RandVoted} 1" and voters [a, b], either a or b is
        // substituted.
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(),
                cmd.replace("{LastVoted}", allVoters.get(allVoters.size() - 1))
                   .replace("{Votes}", String.valueOf(allVoters.size()))
                   .replace("{YesVotes}", String.valueOf(yesVoters.size()))
                   .replace("{NoVotes}", String.valueOf(noVoters.size()))
                   .replace("{RandVoted}", allVoters.get(Core.rand.nextInt(allVoters.size())))
                   .replace("{RandUser}", Bukkit.getOnlinePlayers()[Core.rand.nextInt(Bukkit.getOnlinePlayers().length)].getName())
                   .replace("{RandBlockID}", String.valueOf(blocks.get(Core.rand.nextInt(blocks.size()))))
                   .replace("{RandItemID}", String.valueOf(items.get(Core.rand.nextInt(items.size()))))
                   .replace("{NextTime}", String.valueOf(repeatRemain))
                   .replace("{Offeror}", offeror)
                   .replace("{TimesPlayed}", String.valueOf(timesplayed))
        );
    }

    public void disable() {
        // Returns early on an inactive vote, so a repeated call does not count an extra play.
        if(!this.active) return;
        this.timesplayed++;
        // Counters return to their configured values, readying the next round.
        this.repeatRemain = repeat;
        this.timeoutCount = timeout;
        this.yesVoters.clear();
        this.noVoters.clear();
        this.allVoters.clear();
        this.active = false;
        // The database increments its own column rather than writing this field, so each effective
        // call adds exactly one there.
        Core.sql.execute("UPDATE votings SET timesplayed = timesplayed + 1 WHERE name = ?", name);
    }

    public void send() {
        // One JSON message is built once and sent to every player; its buttons run /cvote yes or
        // /cvote no with this vote's name.
        String json = new JsonBuilder()
                .withText(Core.prefix).withText("§7Vote: ")
                .withText("§a§l[FOR]").withHoverEvent(JsonBuilder.HoverAction.SHOW_TEXT, "§7Click to vote FOR!").withClickEvent(JsonBuilder.ClickAction.RUN_COMMAND, "/cvote yes " + name)
                .withText(" ")
                .withText("§c§l[AGAINST]").withHoverEvent(JsonBuilder.HoverAction.SHOW_TEXT, "§7Click to vote AGAINST!").withClickEvent(JsonBuilder.ClickAction.RUN_COMMAND, "/cvote no " + name)
                .toString();
        for(Player p : Bukkit.getOnlinePlayers()) {
            p.sendMessage(Core.prefix + Core.voteOpen.replace("%name%", name).replace("%player%", offeror).replace("%cmd%", cmd));
            JsonBuilder.sendJson(json, p);
        }
    }

    public void delete() {
        // The row is deleted while name still holds its value; the fields below are nulled
        // afterwards, leaving the object unusable.
        Core.sql.execute("DELETE FROM votings WHERE name = ?", name);
        votings.remove(this);
        name = null;
        cmd = null;
        offeror = null;
        needVotes = 0;
        timeout = 0;
        repeat = 0;
        repeatRemain = 0;
        yesVoters = null;
        noVoters = null;
        allVoters = null;
    }

}
