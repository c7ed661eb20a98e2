/*
 * A Bukkit plugin that runs a chat guessing game. A repeating async task picks a random
 * "word;question" entry from the config, masks the word with underscores and broadcasts the clue
 * and the mask. Players reveal letters with "letter X", show a clickable letter grid with
 * "letters", or type the whole word. The finisher is paid through Vault and gets a win counted in
 * a SQL table, which the "top" command ranks. The round state is shared between the task and
 * onChat under the plugin's monitor, and onEnable must find an economy before it connects, loads
 * the config and schedules.
 */
package ru.sybera.stainycode.chatarcade;

import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public class Core extends JavaPlugin implements Listener {
    /**
     * These are base package prefixes, which onEnable extends with the running server's version
     * segment when the class names carry one.
     */
    public static String preClassB = "org.bukkit.craftbukkit";
    public static String preClassM = "net.minecraft.server";
    SQLUtil sql; Random rand = new Random(); Economy econ;
    /**
     * delay is in seconds between broadcasts; letterWin is paid for revealing the last letter and
     * wordWin for typing the whole word.
     */
    int delay; double letterWin, wordWin;
    List<String> list = new ArrayList<String>();
    /**
     * question is the clue, wordF the full answer and wordQ its mask of equal length; all three
     * are null between rounds.
     */
    String question, wordF, wordQ, query, backend;
    String localeWord, localeLetter, localeNoLetter, localeNoQ, localeShowQ;
    /**
     * These are the guessed letters, both hits and misses, kept upper-case because guesses are
     * upper-cased before being stored.
     */
    Set<Character> chars = new HashSet<>();

    public void onEnable() {
        if(!setupEconomy()) {
            getLogger().info("Vault or economy plugins not found! Disabling!...");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        connect();
        // load must run before the query is built, because it sets backend; any backend other than
        // sqlite or mysql gets a plain INSERT.
        load();
        // Insert a player row only if it does not exist yet, in the dialect of the configured backend
        query = "INSERT "+ (backend.equals("sqlite")?"OR IGNORE ":"") +
                "INTO chat (name, letter, words) VALUES (?, ?, ?) "
                + (backend.equals("mysql")?"ON DUPLICATE KEY UPDATE name = name":"");
        Bukkit.getPluginManager().registerEvents(this, this);
        // Detect the versioned CraftBukkit and NMS package names from the running server classes
        Server server = Bukkit.getServer();
        Class<?> bukkitServerClass = server.getClass();
        // A versioned class name splits into five parts, with the version package at index 3;
        // otherwise the prefix stays unchanged.
        String[] parts = bukkitServerClass.getName().split("\\.");
        if (parts.length == 5){
            preClassB = preClassB + "." + parts[3];
        }
        try {
            Method getHandle = bukkitServerClass.getDeclaredMethod("getHandle");
            Object handle = getHandle.invoke(server);
            Class handleServerClass = handle.getClass();
            parts = handleServerClass.getName().split("\\.");
            if (parts.length == 5){
                preClassM = preClassM + "." + parts[3];
            }
        } catch (Exception ignored){}
        // The initial delay is 0 and the period is 20 * delay ticks, so a delay of 30 gives 600
        // ticks, or 30 seconds at 20 ticks per second; the same clue is rebroadcast each period
        // until someone solves it.
        Bukkit.getScheduler().scheduleAsyncRepeatingTask(this, new Runnable() {
            @Override
            public void run() {
                // The lock of onChat, so a solve cannot clear the question mid-broadcast.
                synchronized(Core.this) {
                    if (question == null || wordQ == null) {
                        // Each entry must hold a ';', since split[1] is read, and the list must
                        // not be empty, since nextInt(0) throws.
                        String[] split = list.get(rand.nextInt(list.size())).split(";");
                        question = split[1];
                        wordF = split[0];
                        wordQ = getWord(split[0]);
                    }
                    Bukkit.broadcastMessage(localeShowQ.replace("%question", question)
                            .replace("%word", wordQ));
                }
            }
        }, 0, 20 * delay);
    }

    // Chat events come on the players' own threads; one at a time, so an answer pays only once.
    @EventHandler
    public synchronized void onChat(AsyncPlayerChatEvent e) {
        if(e.getMessage().toLowerCase().startsWith("letters")) {
            e.setCancelled(true);
            // i takes A, G, M, S and Y, giving rows A–F, G–L, M–R, S–X and Y–Z; the n <= 'Z' test
            // trims the last row to two letters.
            for(char i = 'A'; i < 'Z'; i += 6) {
                JsonBuilder jb = new JsonBuilder();
                for(char n = i; n < i + 6;n++) {
                    if(n <= 'Z') {
                        if(!chars.contains(n)) {
                            // The click text "Letter n" is matched by the letter branch below once
                            // lower-cased.
                            jb.withText(" ").withText("§6§l" + n)
                                    .withClickEvent(JsonBuilder.ClickAction.RUN_COMMAND, "Letter " + n)
                                    .withHoverEvent(JsonBuilder.HoverAction.SHOW_TEXT, "§aClick to guess!").withText("  ");
                        } else {
                            jb.withText(" ").withText("§7§l_").withText("  ");
                        }
                    }
                }
                JsonBuilder.sendJson(jb.toString(), e.getPlayer());
            }
        }
        // The trailing space keeps "letters" out of this branch, since its seventh character is
        // 's'.
        if(e.getMessage().toLowerCase().startsWith("letter ")) {
            e.setCancelled(true);
            if(question == null || wordQ == null) {
                e.getPlayer().sendMessage(localeNoQ);
                return;
            }
            // For "letter p", the message becomes "LETTER P" and c is 'P'; only the first
            // character of the second word counts.
            String[] parts = e.getMessage().toUpperCase().split(" ");
            if(parts.length < 2 || parts[1].isEmpty()) return;
            char c = parts[1].charAt(0);
            // A letter already tried, hit or miss, is ignored without any reply.
            if(chars.contains(c)) return;
            if(wordF.toLowerCase().contains(String.valueOf(c).toLowerCase())) {
                // With wordF "Apple" and wordQ "_____", 'P' gives "_PP__"; revealed letters appear
                // upper-case whatever the answer's case.
                replaceChars(c);
                chars.add(c);
                e.getPlayer().sendMessage(localeLetter);
                if(!wordQ.contains("_")) {
                    Bukkit.broadcastMessage(localeWord.replace("%player", e.getPlayer().getName()));
                    econ.depositPlayer(e.getPlayer(), letterWin);
                    e.getPlayer().sendMessage("§6+" + letterWin + " coins!");
                    // The insert runs first, so the counter row exists before it is incremented;
                    // the unique name keeps it to one row per player.
                    sql.execute(query, e.getPlayer().getName(), 0, 0);
                    sql.execute("UPDATE chat SET letter = letter + 1 WHERE name = ?", e.getPlayer().getName());
                    // Clearing the state lets the next task tick pick a new entry.
                    chars.clear();
                    wordQ = null;
                    wordF = null;
                    question = null;
                }
            } else {
                // Misses are recorded too, so the grid greys them out and repeats are ignored.
                chars.add(c);
                e.getPlayer().sendMessage(localeNoLetter);
            }
        }
        if(e.getMessage().equalsIgnoreCase("word")) {
            e.setCancelled(true);
            if(question == null || wordQ == null) {
                e.getPlayer().sendMessage(localeNoQ);
                return;
            }
            e.getPlayer().sendMessage(localeShowQ.replace("%question", question)
                    .replace("%word", wordQ));
        }
        // After a win by letters, wordF is already null, so the same message cannot pay a second
        // time here.
        if(wordF != null && e.getMessage().equalsIgnoreCase(wordF)) {
            e.setCancelled(true);
            Bukkit.broadcastMessage(localeWord.replace("%player", e.getPlayer().getName()));
            econ.depositPlayer(e.getPlayer(), wordWin);
            e.getPlayer().sendMessage("§6+" + wordWin + " coins!");
            sql.execute(query, e.getPlayer().getName(), 0, 0);
            sql.execute("UPDATE chat SET words = words + 1 WHERE name = ?", e.getPlayer().getName());
            chars.clear();
            wordQ = null;
            wordF = null;
            question = null;
        }
    }
    /**
     * This returns one underscore per character, so "Apple" gives "_____".
     */
    String getWord(String s) {
        String f = "";
        for(int i = 0; i < s.length(); i++) {
            f += "_";
        }
        return f;
    }
    /**
     * The new mask is built position by position: already revealed characters are kept, and a
     * hidden one is replaced by c where the upper-cased answer has c there.
     */
    void replaceChars(char c) {
        String fin = "";
        for(int i = 0; i < wordF.length();i++) {
            if(wordQ.charAt(i) == '_') {
                if(wordF.toUpperCase().charAt(i) == c) {
                    fin += c;
                } else {
                    fin += "_";
                }
            } else {
                fin += wordQ.charAt(i);
            }
        }
        wordQ = fin;
    }
    private boolean setupEconomy()
    {
        // Both the Vault plugin and a registered Economy provider are required; a false result
        // makes onEnable disable the plugin.
        if (getServer().getPluginManager().getPlugin("Vault") == null) {
            return false;
        }
        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp == null) {
            return false;
        }
        econ = rsp.getProvider();
        return econ != null;
    }
    public void connect() {
        // sql is assigned first, so a failed open leaves it to reopen on the next statement.
        sql = new SQLUtil(this, "chat.db");
        try {
            sql.openConnection();
            // The UNIQUE name column is what lets INSERT OR IGNORE and ON DUPLICATE KEY skip
            // existing players.
            sql.execute("CREATE TABLE IF NOT EXISTS chat (name VARCHAR(16) NOT NULL UNIQUE, letter INT NOT NULL, words INT NOT NULL)");
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    public void load() {
        // saveDefaultConfig writes the bundled config only when none exists, and reloadConfig
        // rereads the file so careload picks up edits.
        saveDefaultConfig();
        reloadConfig();
        list = getConfig().getStringList("words");
        delay = getConfig().getInt("delay");
        letterWin = getConfig().getDouble("letter");
        wordWin = getConfig().getDouble("word");
        // '&' colour codes are translated and "%n" becomes a line break in every message.
        localeWord = ChatColor.translateAlternateColorCodes('&',getConfig().getString("msgs.word")).replace("%n","\n");
        localeLetter = ChatColor.translateAlternateColorCodes('&',getConfig().getString("msgs.letter")).replace("%n","\n");
        localeNoLetter = ChatColor.translateAlternateColorCodes('&',getConfig().getString("msgs.noletter")).replace("%n","\n");
        localeNoQ = ChatColor.translateAlternateColorCodes('&',getConfig().getString("msgs.noq")).replace("%n","\n");
        localeShowQ = ChatColor.translateAlternateColorCodes('&',getConfig().getString("msgs.showq")).replace("%n","\n");
        // A reload changes backend, but query is only rebuilt in onEnable; a new words list is
        // used from the next round.
        backend = getConfig().getString("backend");
    }
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Without the permission the reload is skipped silently; a console reload still runs, then
        // gets the refusal below.
        if(cmd.getName().equalsIgnoreCase("careload") && sender.hasPermission("chatarcade.reload")) {
            load();
            sender.sendMessage("Plugin successfully reloaded!");
        }
        if(!(sender instanceof Player)) {
            sender.sendMessage("Console is not allowed!");
            return false;
        }
        Player p = (Player) sender;
        if(cmd.getName().equalsIgnoreCase("top")) {
            p.sendMessage(ChatColor.translateAlternateColorCodes('&',getConfig().getString("top-header")));
            p.sendMessage(ChatColor.translateAlternateColorCodes('&',getConfig().getString("top")));
            // The widths include the two colour-code characters, so a name is padded only up to 14
            // visible characters.
            String format = "     %1$2s %2$16s          %3$6s          %4$6s";
            int i = 1;
            // Players are ranked by letter wins, with word wins breaking ties, and at most ten
            // rows are shown.
            ResultSet set = sql.executeQuery("SELECT * FROM chat ORDER BY letter DESC, words DESC LIMIT 10");
            try {
                while(set.next()) {
                    p.sendMessage(String.format(format, "§e"+i, "§4"+set.getString("name"), "§c"+set.getInt("letter"), "§c"+set.getInt("words")));
                    i++;
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        // Every player command returns true, so no usage message is shown.
        return true;
    }
}
