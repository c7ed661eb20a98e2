/*
 * Runs ChatArcade end to end inside a CraftServer built on a fresh temporary folder for each test,
 * then checks the lines the server recorded in out and the rows of the chat table. start writes an
 * optional config, loads the plugin and brings Bob online, while chat and console inject input.
 * await returns a recorded line containing the given text, waiting up to the given milliseconds,
 * and rows reads the table through a connection it closes. Most tests use a one-word config whose
 * delay either repeats rounds quickly (1) or keeps one question (60).
 */
package ru.sybera.stainycode.chatarcade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.craftbukkit.v1_7_R4.CraftServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives ChatArcade through the stand-in server: the plugin is loaded from target/classes by its
 * plugin.yml, players chat and type commands, and the tests read what the server printed.
 */
class ChatArcadeTest {
    /**
     * One word, Cat, with its clue after the semicolon; each test appends the delay value.
     */
    static final String CAT = "words:\n- Cat;A pet that purrs\ndelay: ";
    /**
     * What a round broadcasts; tests append the mask, where an unguessed letter shows as an
     * underscore and a guessed one in upper case (___, then C__ after c).
     */
    static final String SHOWQ = "[broadcast] §6Question: §eA pet that purrs\n§6Word: §e";
    /**
     * Switches the backend to mysql with the settings from mysql(key), single-quoting the password
     * so YAML reads it as a string.
     */
    static final String MYSQL = "backend: mysql\nmysql:\n  host: " + mysql("host") + "\n  port: " + mysql("port")
            + "\n  database: " + mysql("database") + "\n  user: " + mysql("user") + "\n  password: '" + mysql("password") + "'\n";

    @TempDir
    File dir;
    CraftServer server;

    /** Starts the server with Bob online; config, unless null, is written as config.yml first. */
    void start(boolean vault, String config) throws Exception {
        // With null no config is written, so the plugin starts from the config it writes itself.
        if(config != null) {
            new File(dir, "plugins/ChatArcade").mkdirs();
            Files.write(new File(dir, "plugins/ChatArcade/config.yml").toPath(), config.getBytes("UTF-8"));
        }
        server = new CraftServer(dir, vault);
        server.load(new File("target/classes"));
        server.start();
        server.console("join Bob");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    void chat(String line) throws Exception {
        server.console("chat Bob " + line);
    }

    /** The rows of the chat table, as "name letter words". */
    List<String> rows(Connection c) throws Exception {
        List<String> rows = new ArrayList<String>();
        // Closes the connection handed in, so each caller passes a new one.
        try(Connection con = c) {
            ResultSet set = con.createStatement().executeQuery("SELECT * FROM chat");
            while(set.next()) {
                rows.add(set.getString("name") + " " + set.getInt("letter") + " " + set.getInt("words"));
            }
        }
        return rows;
    }

    /** A setting for the mysql test: the system property mysql.KEY, or the local server that .ci/run sets up. */
    static String mysql(String key) {
        // Example: with no properties set, mysql("host") is localhost, mysql("port") is 3306, and
        // any other key, such as user, gives plugins.
        return System.getProperty("mysql." + key, key.equals("host") ? "localhost" : key.equals("port") ? "3306" : "plugins");
    }

    Connection mysql() throws Exception {
        return DriverManager.getConnection("jdbc:mysql://" + mysql("host") + ":" + mysql("port") + "/"
                + mysql("database"), mysql("user"), mysql("password"));
    }

    Connection sqlite() throws Exception {
        return DriverManager.getConnection("jdbc:sqlite:" + new File(dir, "plugins/ChatArcade/chat.db"));
    }

    @Test
    void enableWritesTheConfigAndTheTable() throws Exception {
        start(true, null);
        assertTrue(new File(dir, "plugins/ChatArcade/config.yml").exists());
        // The table exists right after enable and holds no rows.
        assertEquals(0, rows(sqlite()).size());
    }

    @Test
    void withoutVaultItDisablesItselfAndSetsUpNothing() throws Exception {
        start(false, null);
        assertTrue(server.out.contains("[ChatArcade] Vault or economy plugins not found! Disabling!..."));
        chat("word");
        assertTrue(server.out.contains("[broadcast] <Bob> word"));
        // Disabled early, the plugin leaves chat untouched and creates no data folder.
        assertFalse(new File(dir, "plugins/ChatArcade").exists());
    }

    @Test
    void theSameQuestionIsBroadcastEachDelayWithItsMask() throws Exception {
        start(true, CAT + 1);
        assertNotNull(server.await(SHOWQ + "___", 3000));
        chat("letter c");
        // Clears out so the masked question awaited next comes from a later broadcast, showing the
        // same question repeats with C revealed.
        server.out.clear();
        assertNotNull(server.await(SHOWQ + "C__", 3000));
    }

    @Test
    void lettersSendsTheClickableGridWithGuessedLettersHidden() throws Exception {
        start(true, CAT + 60);
        server.await(SHOWQ, 3000);
        chat("letter x");
        chat("letters");
        List<String> grid = new ArrayList<String>();
        for(String line : server.out) {
            if(line.startsWith("[json to Bob] ")) {
                grid.add(line);
            }
        }
        // The grid arrives as five JSON lines; each hidden letter is a button running Letter with
        // that letter, while x, already tried, shows as an underscore with no button.
        assertEquals(5, grid.size());
        assertTrue(grid.get(0).startsWith("[json to Bob] {\"text\":\"\",\"extra\":[{\"text\":\" \"},{\"text\":\"§6§lA\",\"clickEvent\":"
                + "{\"action\":\"run_command\",\"value\":\"Letter A\"},\"hoverEvent\":{\"action\":\"show_text\",\"value\":\"§aClick to guess!\"}},{\"text\":\"  \"},"));
        assertTrue(grid.get(3).contains("{\"text\":\"§7§l_\"}") && !grid.get(3).contains("Letter X"));
        assertTrue(grid.get(4).contains("Letter Z"));
        // The letters command is consumed rather than echoed to chat.
        assertFalse(server.out.contains("[broadcast] <Bob> letters"));
    }

    @Test
    void letterRevealsRefusesAndTheLastOnePays() throws Exception {
        start(true, CAT + 60);
        server.await(SHOWQ, 3000);
        chat("letter c");
        assertTrue(server.out.contains("[to Bob] §aThere is such a letter!"));
        chat("letter x");
        assertTrue(server.out.contains("[to Bob] §cThere is no such letter!"));
        int printed = server.out.size();
        chat("letter C");
        // Repeating c in upper case prints nothing at all, so revealed letters match regardless of
        // case.
        assertEquals(printed, server.out.size());
        chat("letter a");
        chat("Letter t");
        assertTrue(server.out.contains("[broadcast] §eBob §aguessed the word!"));
        assertTrue(server.out.contains("[economy] Bob +5.0, balance 5.0"));
        assertTrue(server.out.contains("[to Bob] §6+5.0 coins!"));
        // The winner by letters gets one row counting 1 letter win and 0 word wins; that win paid
        // 5.0.
        assertEquals("[Bob 1 0]", rows(sqlite()).toString());
        chat("letter z");
        // The last letter ended the round, so further guesses are refused.
        assertTrue(server.out.contains("[to Bob] §cThere is no question now!"));
    }

    @Test
    void wordShowsTheQuestionOrThatThereIsNone() throws Exception {
        start(true, CAT + 60);
        server.await(SHOWQ, 3000);
        chat("word");
        assertTrue(server.out.contains(SHOWQ.replace("[broadcast]", "[to Bob]") + "___"));
        chat("cat");
        // After cat ends the round, word is answered in the same way whatever its case.
        chat("WORD");
        assertTrue(server.out.contains("[to Bob] §cThere is no question now!"));
    }

    @Test
    void theAnswerInAnyCaseWinsAndANewRoundFollows() throws Exception {
        start(true, CAT + 1);
        server.await(SHOWQ, 3000);
        chat("letter a");
        chat("cAT");
        assertTrue(server.out.contains("[broadcast] §eBob §aguessed the word!"));
        assertTrue(server.out.contains("[economy] Bob +10.0, balance 10.0"));
        // The winning answer is consumed instead of broadcast; a word win pays 10.0 and counts in
        // the words column.
        assertFalse(server.out.contains("[broadcast] <Bob> cAT"));
        assertEquals("[Bob 0 1]", rows(sqlite()).toString());
        server.out.clear();
        // With delay 1 a fresh round with a full mask follows.
        assertNotNull(server.await(SHOWQ + "___", 3000));
    }

    @Test
    void ofTwoAnswersAtOnceOnlyOneWins() throws Exception {
        start(true, CAT + 60);
        server.await(SHOWQ, 3000);
        server.console("join Ann");
        // Ann answers from a second thread while Bob answers on this one, so both answers race for
        // the same round.
        Thread ann = new Thread(() -> {
            try {
                server.console("chat Ann cat");
            } catch(Exception e) {
                throw new RuntimeException(e);
            }
        });
        ann.start();
        chat("cat");
        ann.join();
        assertEquals(1, server.out.stream().filter(l -> l.endsWith("§aguessed the word!")).count());
    }

    @Test
    void topRanksByLetterWinsThenWordWinsAndRefusesTheConsole() throws Exception {
        start(true, CAT + 60);
        try(Connection c = sqlite()) {
            // Ranking is by letter wins, then word wins: Dan (1, 5) beats Ann (1, 0), who beats
            // Cid (0, 9) despite his 9 word wins; eight zero rows bring the table to 11 players.
            c.createStatement().execute("INSERT INTO chat VALUES ('Ann', 1, 0), ('Cid', 0, 9), ('Dan', 1, 5)");
            for(int i = 0; i < 8; i++) {
                c.createStatement().execute("INSERT INTO chat VALUES ('p" + i + "', 0, 0)");
            }
        }
        server.await(SHOWQ, 3000);
        server.out.clear();
        chat("/top");
        // Twelve lines for 11 stored players: the header, one more line, then rank 1 at index 2.
        assertEquals(12, server.out.size());
        assertEquals("[to Bob] §6§l     Top players", server.out.get(0));
        assertTrue(server.out.get(2).contains("§e1") && server.out.get(2).contains("§4Dan") && server.out.get(2).endsWith("§c5"));
        assertTrue(server.out.get(3).contains("§4Ann") && server.out.get(4).contains("§4Cid"));
        server.console("top");
        assertTrue(server.out.contains("[console] Console is not allowed!"));
    }

    @Test
    void careloadTakesAnEditOnDiskOnlyWithItsPermission() throws Exception {
        start(true, CAT + 60);
        // The edited config on disk replaces the noletter message; it must not take effect until a
        // permitted /careload.
        Files.write(new File(dir, "plugins/ChatArcade/config.yml").toPath(), (CAT + "60\nmsgs:\n  noletter: '&cNope'\n").getBytes("UTF-8"));
        server.await(SHOWQ, 3000);
        chat("/careload");
        chat("letter x");
        // Without chatarcade.reload the reload is not applied, so the old message still shows.
        assertTrue(server.out.contains("[to Bob] §cThere is no such letter!"));
        server.console("perm Bob chatarcade.reload");
        chat("/careload");
        assertTrue(server.out.contains("[to Bob] Plugin successfully reloaded!"));
        chat("letter y");
        assertTrue(server.out.contains("[to Bob] §cNope"));
    }

    @Test
    void onMysqlTwoWinsOfOnePlayerShareOneRow() throws Exception {
        try(Connection c = mysql()) {
            // Dropping the table makes the plugin create an empty one on enable.
            c.createStatement().execute("DROP TABLE IF EXISTS chat");
        }
        // Delay 1 so a second round follows, then the mysql settings.
        start(true, CAT + 1 + "\n" + MYSQL);
        server.await(SHOWQ, 3000);
        chat("cat");
        server.out.clear();
        server.await(SHOWQ, 3000);
        chat("letter c");
        chat("letter a");
        chat("letter t");
        // A word win and a letter win by Bob update one row rather than adding a second.
        assertEquals("[Bob 1 1]", rows(mysql()).toString());
        chat("/top");
        // Bob's top line shows both counts as 1.
        assertTrue(server.await("§4Bob", 0).matches(".*§4Bob +§c1 +§c1"));
    }
}
