/*
 * Loads configuration and colour-translated chat messages into static fields, restores stored
 * votings from cvote.db through SQLUtil, registers the commandvote executor, and starts a
 * background thread. The command handler and that thread share state through these static fields
 * and through Voting.votings. Once per second the thread counts down repeat delays and timeouts,
 * compares yes minus no votes with the required amount, and then runs the command or announces
 * failure. On shutdown the thread is stopped first, then the remaining counters are written back
 * and the connection is closed.
 */
package ru.sybera.stainycode.commandvote;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.plugin.java.JavaPlugin;

public class Core extends JavaPlugin {
    public static Core plugin;
    
    public static String backend;
    
    /**
     * Prefix and locale messages with & colour codes already translated; most chat lines from the
     * command handler and the loop start with prefix.
     */
    public static String prefix;
    public static String noPerm;
    public static String voteEndGood;
    public static String voteEndBad;
    public static String voteOpen;
    public static String voteConsider;
    
    public static SQLUtil sql;
    public static Random rand = new Random();
    
    /**
     * Bounds from the main section of the config; VoteCommand treats them as exclusive, so a
     * timeout t must satisfy minTimeout < t < maxTimeout and a repeat r must satisfy minRepeat < r
     * < maxRepeat.
     */
    public static int minTimeout;
    public static int maxTimeout;
    public static int minRepeat;
    public static int maxRepeat;
    
    /**
     * Disabled words; a new voting is refused if its command contains any of them as a
     * case-insensitive substring.
     */
    public static List<String> words;
    
    Thread thread;
    
    @Override
    public void onEnable() {
        plugin = this;
        // Writes the bundled default config only when none exists, so the reads below find their
        // keys on first start.
        saveDefaultConfig();
        
        prefix = ChatColor.translateAlternateColorCodes('&', getConfig().getString("prefix"));
        minTimeout = getConfig().getInt("main.min-timeout");
        maxTimeout = getConfig().getInt("main.max-timeout");
        minRepeat = getConfig().getInt("main.min-repeat");
        maxRepeat = getConfig().getInt("main.max-repeat");
        words = getConfig().getStringList("main.disabled-words");
        
        noPerm = ChatColor.translateAlternateColorCodes('&', getConfig().getString("locale.no-perm"));
        voteEndGood = ChatColor.translateAlternateColorCodes('&', getConfig().getString("locale.vote-end-good"));
        voteEndBad = ChatColor.translateAlternateColorCodes('&', getConfig().getString("locale.vote-end-bad"));
        // %nn in the vote-open text becomes a line break, so one message can span several chat
        // lines.
        voteOpen = ChatColor.translateAlternateColorCodes('&', getConfig().getString("locale.vote-open")).replace("%nn", "\n");
        voteConsider = ChatColor.translateAlternateColorCodes('&', getConfig().getString("locale.vote-consider"));
        
        backend = getConfig().getString("backend");
        // Runs before the loop starts, so stored votings are already in Voting.votings on the
        // first tick.
        connect();
        getCommand("commandvote").setExecutor(new VoteCommand());
        
        thread = new Thread(new Runnable() {
            public void run() {
                // Runs until interrupted; each pass handles every voting once and then sleeps a
                // second, so timeout and repeat values count seconds.
                while(true) {
                    for(Voting v : Voting.votings) {
                        // Repeating voting: repeatRemain counts down while it waits. At zero
                        // send() is called if the voting is not active, and the voting is then
                        // resolved like a one-off, except that it ends with disable() instead of
                        // delete().
                        if( v.repeat > 0) {
                            if(v.repeatRemain == 0) {
                                if( !v .active) {
                                    v .active = true;
                                    v .send();
                                }
                                // The check comes before the decrement, so a timeout of 3 resolves
                                // on the fourth tick: 3, 2, 1, then 0 triggers the result and the
                                // count drops to -1.
                                if( v.timeout > 0) {
                                    if( v.timeoutCount == 0) {
                                        // Net votes decide: 5 yes and 2 no give 3, which passes
                                        // needVotes 3; 4 yes and 2 no fail, and 2 is put into
                                        // %count%.
                                        if(v.yesVoters.size() - v.noVoters.size() >= v.needVotes) { // true
                                            v.performCmd();
                                            Bukkit.broadcastMessage( Core.prefix + Core.voteEndGood.replace("%name%", v.name));
                                            v.disable();
                                        }
                                        else { // false
                                            Bukkit.broadcastMessage( Core.prefix + Core.voteEndBad.replace("%name%", v.name).replace("%count%", String.valueOf(v.yesVoters.size() - v.noVoters.size())));
                                            v.disable();
                                        }
                                    }
                                    v.timeoutCount--;
                                } else {
                                    // Untimed: there is no failure path, and the voting stays open
                                    // until net votes reach needVotes.
                                    if(v.yesVoters.size() - v.noVoters.size() >= v.needVotes) { // true
                                        v.performCmd();
                                        Bukkit.broadcastMessage( Core.prefix + Core.voteEndGood.replace("%name%", v.name) );
                                        v.disable();
                                    }
                                }
                            } else v.repeatRemain--;
                        } else {
                            // One-off voting: same checks as above, but both outcomes end with
                            // delete().
                            if( v.timeout > 0) {
                                if(v.timeoutCount == 0) {
                                    if(v.yesVoters.size() - v.noVoters.size() >= v.needVotes) { // true
                                        v.performCmd();
                                        Bukkit.broadcastMessage( Core.prefix + Core.voteEndGood.replace("%name%", v.name));
                                        v.delete();
                                    } else { // false
                                        Bukkit.broadcastMessage( Core.prefix + Core.voteEndBad.replace("%name%", v.name).replace("%count%", String.valueOf(v.yesVoters.size() - v.noVoters.size())));
                                        v.delete();
                                    }
                                }
                                v.timeoutCount--;
                            } else {
                                if(v.yesVoters.size() - v.noVoters.size() >= v.needVotes) { // true
                                    v.performCmd();
                                    Bukkit.broadcastMessage( Core.prefix + Core.voteEndGood.replace("%name%", v.name));
                                    v.delete();
                                }
                            }
                        }
                    }
                    try {
                        Thread.sleep(1000);
                    } catch ( InterruptedException e) {
                        // onDisable interrupts the thread to stop it.
                        return;
                    }
                }
            }
        });
        thread.start();
    }
    
    public void connect() {
        // Creates the table on first run, then builds one Voting per stored row with its saved
        // counters.
        sql = new SQLUtil(this, "cvote.db");
        
        try {
            sql.execute("CREATE TABLE IF NOT EXISTS votings (name VARCHAR(255) NOT NULL UNIQUE, cmd VARCHAR(255) NOT NULL, offeror VARCHAR(255) NOT NULL, need INT NOT NULL, timeout INT NOT NULL, timeoutCount INT NOT NULL, `repeat` INT NOT NULL, repeatRemain INT NOT NULL, timesplayed INT NOT NULL)");
            ResultSet set = sql.executeQuery("SELECT * FROM votings");
            if( set != null) {
                while( set.next()) {
                    new Voting(set.getString("name"), set.getString("cmd"), set.getString("offeror"), set.getInt("need"), set.getInt("timeout"), set.getInt("timeoutCount"), set.getInt("repeat"), set.getInt("repeatRemain"), set.getInt("timesplayed"));
                }
            }
        } catch ( Exception e) {
            // A failure here is only printed, so the plugin still enables with whatever votings
            // were loaded before it.
            e.printStackTrace();
        }
    }
    
    @Override
    public void onDisable() {
        // The interrupt makes the loop return from its sleep handler; join waits for it, so the
        // counters saved below no longer change.
        thread.interrupt();
        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        for(Voting v : Voting.votings) {
            // Only timed votings have their countdown saved; repeating ones also save
            // repeatRemain, so the wait resumes where it stopped.
            if( v.timeout > 0) {
                if( v.repeat <= 0) { 
                    sql.execute("UPDATE votings SET timeoutCount = ? WHERE name = ?", v.timeoutCount, v.name);
                } else {
                    sql.execute("UPDATE votings SET timeoutCount = ?, repeatRemain = ? WHERE name = ?", v.timeoutCount, v.repeatRemain, v.name);
                }
            }
        }
        try {
            sql.connection.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        sql = null;
    }
}
