/*
 * Runs CommandVote end to end in a CraftServer on a fresh temporary folder for each test, typing
 * /cvote as Ann, Bob and sometimes Cid, then checking the recorded output and the votings table.
 * start writes an optional config, loads the plugin and brings Ann and Bob online, and each test
 * grants permissions with console perm commands. got checks for a private message, rows reads the
 * table through a connection it closes, and await waits up to the given milliseconds for a line
 * containing the text. Timed tests rely on SHORT for small limits and sleep before reading the
 * table.
 */
package ru.sybera.stainycode.commandvote;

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
 * Drives CommandVote through the stand-in server: the plugin is loaded from target/classes by its
 * plugin.yml, Ann and Bob type /cvote, and the tests read what the server printed.
 */
class CommandVoteTest {
    /**
     * Starts every plugin message checked below.
     */
    static final String PREFIX = "§8[§6CommandVote§8] ";
    /**
     * Allows timeouts and repeats strictly between 0 and 100, so tests can use timeouts of a few
     * seconds; 100 itself is refused.
     */
    static final String SHORT = "main:\n  min-timeout: 0\n  max-timeout: 100\n  min-repeat: 0\n  max-repeat: 100\n";
    static final String MYSQL = "backend: mysql\nmysql:\n  host: " + mysql("host") + "\n  port: " + mysql("port")
            + "\n  database: " + mysql("database") + "\n  user: " + mysql("user") + "\n  password: '" + mysql("password") + "'\n";

    @TempDir
    File dir;
    CraftServer server;

    /** Starts the server with Ann and Bob online; config, unless null, is written as config.yml first. */
    void start(String config) throws Exception {
        if(config != null) {
            new File(dir, "plugins/CommandVote").mkdirs();
            Files.write(new File(dir, "plugins/CommandVote/config.yml").toPath(), config.getBytes("UTF-8"));
        }
        server = new CraftServer(dir, true);
        server.load(new File("target/classes"));
        server.start();
        server.console("join Ann");
        server.console("join Bob");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    void type(String player, String command) throws Exception {
        server.console("chat " + player + " /" + command);
    }

    /**
     * True when the player was sent exactly this text.
     */
    boolean got(String player, String message) {
        return server.out.contains("[to " + player + "] " + message);
    }

    /** The stored votings, as "name cmd timeoutCount timesplayed". */
    List<String> rows(Connection c) throws Exception {
        List<String> rows = new ArrayList<String>();
        try(Connection con = c) {
            ResultSet set = con.createStatement().executeQuery("SELECT * FROM votings");
            while(set.next()) {
                rows.add(set.getString("name") + " " + set.getString("cmd") + " " + set.getInt("timeoutCount") + " " + set.getInt("timesplayed"));
            }
        }
        return rows;
    }

    /**
     * Reads the sqlite file cvote.db in the plugin's data folder.
     */
    List<String> rows() throws Exception {
        return rows(DriverManager.getConnection("jdbc:sqlite:" + new File(dir, "plugins/CommandVote/cvote.db")));
    }

    /** A setting for the mysql test: the system property mysql.KEY, or the local server that .ci/run sets up. */
    static String mysql(String key) {
        // Example: with no properties set, host is localhost, port is 3306, and any other key
        // gives plugins.
        return System.getProperty("mysql." + key, key.equals("host") ? "localhost" : key.equals("port") ? "3306" : "plugins");
    }

    @Test
    void enableWritesTheConfigAndTheTable() throws Exception {
        start(null);
        assertTrue(new File(dir, "plugins/CommandVote/config.yml").exists());
        assertEquals(0, rows().size());
    }

    @Test
    void aloneItShowsTheHelp() throws Exception {
        start(null);
        type("Bob", "cvote");
        assertTrue(got("Bob", "§c§lCommandVote"));
        assertTrue(got("Bob", "§c/cvote <Name> <VotesAmount> <Command> [Timeout] [Repeat] §7- Create voting"));
        assertTrue(got("Bob", "§c/cvote cancelall §7- Cancel all votings"));
    }

    @Test
    void createStoresTheVotingAndSendsItToEveryoneOrRefuses() throws Exception {
        start(null);
        server.console("perm Ann cvote.create.notimed");
        // Underscores in the command stand for spaces: weather_clear is shown and run as /weather
        // clear.
        type("Ann", "cvote Sun 2 weather_clear");
        assertTrue(got("Ann", PREFIX + "§7Voting §eSun §7was successfully created!"));
        for(String p : new String[] {"Ann", "Bob"}) {
            assertTrue(got(p, PREFIX + "§eAnn §7opened voting §eSun§7!\n§7Command: §c/weather clear"));
            // A zero timeout reads the tellraw line already printed for this player, which holds
            // the yes and no buttons.
            String buttons = server.await("[console] /tellraw " + p + " {\"text\":\"\",\"extra\":[", 0);
            assertTrue(buttons.contains("\"clickEvent\":{\"action\":\"run_command\",\"value\":\"/cvote yes Sun\"}"));
            assertTrue(buttons.contains("\"clickEvent\":{\"action\":\"run_command\",\"value\":\"/cvote no Sun\"}"));
        }
        // An untimed voting is stored with timeoutCount -1 and timesplayed 0.
        assertEquals("[Sun weather_clear -1 0]", rows().toString());
        type("Ann", "cvote Moon x say_hi");
        type("Ann", "cvote Moon 0 say_hi");
        // Both a non-number and 0 are refused as vote amounts.
        assertEquals(2, server.out.stream().filter(l -> l.equals("[to Ann] " + PREFIX + "§7Wrong amount of votes!")).count());
        type("Ann", "cvote sun 1 say_hi");
        // Names match regardless of case, so sun collides with Sun.
        assertTrue(got("Ann", PREFIX + "§7This voting already exists!"));
        type("Ann", "cvote Moon 1 deOP_Bob");
        // deOP_Bob is refused for a disabled word, and nothing is stored.
        assertTrue(got("Ann", PREFIX + "§7Your command contains disabled words!"));
        type("Bob", "cvote Moon 1 say_hi");
        assertTrue(got("Bob", PREFIX + "§cYou have no permission!"));
        // Only Sun was stored; each refused create left the table unchanged.
        assertEquals(1, rows().size());
    }

    @Test
    void aVoteCountsOnceAndNotForTheOfferorOrAnUnknownVoting() throws Exception {
        start(null);
        server.console("perm Ann *");
        server.console("perm Bob cvote.vote.yes");
        server.console("join Cid");
        server.console("perm Cid cvote.vote.no");
        type("Ann", "cvote Vote 3 weather_clear");
        type("Bob", "cvote yes Vote");
        // Cid names the voting in lower case, and the vote still counts.
        type("Cid", "cvote no vote");
        assertTrue(got("Bob", PREFIX + "§7Your vote is counted!") && got("Cid", PREFIX + "§7Your vote is counted!"));
        type("Bob", "cvote yes Vote");
        assertTrue(got("Bob", PREFIX + "§7You had already voted!"));
        type("Ann", "cvote no Vote");
        // The offeror cannot vote in their own voting, even holding every permission.
        assertTrue(got("Ann", PREFIX + "§7You can't vote in your voting!"));
        type("Bob", "cvote yes Other");
        assertTrue(got("Bob", PREFIX + "§7This voting doesn't exist!"));
        type("Bob", "cvote no Vote");
        // Voting no needs its own permission, separate from yes.
        assertTrue(got("Bob", PREFIX + "§cYou have no permission!"));
        type("Ann", "cvote info Vote");
        // After one yes and one no, the info line shows 1, 1, 2 and a result of 0.
        assertTrue(got("Ann", " §7– For/Against/All/Result: §a1§8/§c1§8/§72§8/§20"));
    }

    @Test
    void aVotingThatReachesItsVotesRunsItsCommandAndIsDeleted() throws Exception {
        start(null);
        server.console("perm Ann cvote.create.notimed");
        server.console("perm Bob cvote.vote.yes");
        // Each placeholder in braces is replaced when the command runs, and underscores become
        // spaces.
        type("Ann", "cvote Gift 1 say_{LastVoted}_{Votes}_{YesVotes}_{NoVotes}_{RandVoted}_{NextTime}_{Offeror}_{TimesPlayed}_{RandUser}_{RandBlockID}_{RandItemID}");
        type("Bob", "cvote yes Gift");
        String line = server.await("[console] /say ", 3000);
        // Traced: Bob voted last, 1 vote, 1 yes, 0 no, Bob as the random voter, NextTime -1 for an
        // untimed voting, Ann as offeror, 0 times played, then a random online player and two
        // random numbers in the ranges shown.
        assertTrue(line.matches("\\[console\\] /say Bob 1 1 0 Bob -1 Ann 0 (Ann|Bob) [0-4] 2[56]\\d"), line);
        assertNotNull(server.await("[broadcast] " + PREFIX + "§7Voting §eGift §7passed!", 1000));
        // Waits for the deletion to reach the table before reading it.
        Thread.sleep(200);
        assertEquals(0, rows().size());
    }

    @Test
    void aTimedVotingEndsGoodOrBadAtItsTimeout() throws Exception {
        start(SHORT);
        server.console("perm Ann cvote.create.timed");
        server.console("perm Bob cvote.vote.yes");
        type("Ann", "cvote Long 1 say_long 100");
        // 100 is refused because SHORT's max-timeout is 100 and the bound is exclusive.
        assertTrue(got("Ann", PREFIX + "§7Timeout time must be greater than §e0 §7and lower than §e100§7!"));
        type("Ann", "cvote Good 1 say_good 2");
        type("Ann", "cvote Bad 1 say_bad 2");
        type("Bob", "cvote yes Good");
        // Bad gets no votes and fails at its two-second timeout; Good reached its one vote, so
        // only its command ran.
        assertNotNull(server.await("[broadcast] " + PREFIX + "§7Voting §eBad §7failed with §c0 §7votes!", 5000));
        assertTrue(server.out.contains("[console] /say good"));
        assertTrue(server.out.contains("[broadcast] " + PREFIX + "§7Voting §eGood §7passed!"));
        assertFalse(server.out.contains("[console] /say bad"));
        Thread.sleep(200);
        assertEquals(0, rows().size());
    }

    @Test
    void aRepeatingVotingOpensAfterItsRepeatEndsAtItsTimeoutAndWaits() throws Exception {
        start(SHORT);
        server.console("perm Ann cvote.create.timed.timer");
        server.console("perm Bob cvote.vote.yes");
        // Repeat 2 is below timeout 3, so the voting is refused.
        type("Ann", "cvote Rain 1 say_rain_{TimesPlayed} 3 2");
        assertTrue(got("Ann", PREFIX + "§7Repeat time can't be lower than timeout time!"));
        type("Ann", "cvote Rain 1 say_rain_{TimesPlayed} 2 100");
        assertTrue(got("Ann", PREFIX + "§7Repeat time must be greater than §e0 §7and lower than §e100§7!"));
        type("Ann", "cvote Rain 1 say_rain_{TimesPlayed} 2 2");
        type("Bob", "cvote yes Rain");
        // A repeating voting starts disabled and opens only after its repeat time, so earlier
        // votes are refused.
        assertTrue(got("Bob", PREFIX + "§7Voting is disabled at this moment!"));
        assertNotNull(server.await("[to Bob] " + PREFIX + "§eAnn §7opened voting §eRain", 5000));
        type("Bob", "cvote yes Rain");
        // TimesPlayed is still 0 when the first run's command is built.
        assertNotNull(server.await("[console] /say rain 0", 5000));
        assertTrue(server.out.contains("[broadcast] " + PREFIX + "§7Voting §eRain §7passed!"));
        Thread.sleep(200);
        // The row keeps the raw command with its placeholder, timeout 2 and 1 time played.
        assertEquals("[Rain say_rain_{TimesPlayed} 2 1]", rows().toString());
        server.out.clear();
        type("Bob", "cvote yes Rain");
        // After passing, the voting is disabled again until the next repeat.
        assertTrue(got("Bob", PREFIX + "§7Voting is disabled at this moment!"));
    }

    @Test
    void infoShowsTheDetails() throws Exception {
        start(null);
        server.console("perm Ann *");
        type("Ann", "cvote Sky 2 weather_clear");
        type("Bob", "cvote info Sky");
        assertTrue(got("Bob", PREFIX + "§cYou have no permission!"));
        type("Ann", "cvote info sky");
        assertTrue(got("Ann", PREFIX + "§7Info about voting §eSky"));
        // Enabled shows YES for a fresh untimed voting, and the need and played counts come from
        // the create.
        assertTrue(got("Ann", " §7– Command: §e/weather clear") && got("Ann", " §7– Offeror: §eAnn") && got("Ann", " §7– Enabled: §aYES"));
        assertTrue(got("Ann", " §7– Need Votes: §e2") && got("Ann", " §7– Times Played: §e0"));
    }

    @Test
    void cancelAndCancelallStopVotingsAndKeepThem() throws Exception {
        start(null);
        server.console("perm Ann *");
        server.console("perm Bob cvote.vote.yes");
        type("Ann", "cvote Sun 2 weather_clear");
        type("Ann", "cvote Moon 2 time_set_night");
        type("Bob", "cvote cancel Sun");
        assertTrue(got("Bob", PREFIX + "§cYou have no permission!"));
        type("Ann", "cvote cancel Sun");
        assertTrue(got("Ann", PREFIX + "§7Voting was successfully stopped!"));
        type("Ann", "cvote cancelall");
        assertTrue(got("Ann", PREFIX + "§7All votings were successfully stopped!"));
        type("Bob", "cvote yes Sun");
        type("Bob", "cvote yes Moon");
        assertEquals(2, server.out.stream().filter(l -> l.equals("[to Bob] " + PREFIX + "§7Voting is disabled at this moment!")).count());
        // Cancelled votings stay in the table, and both rows show 1 in the timesplayed column.
        assertEquals("[Sun weather_clear -1 1, Moon time_set_night -1 1]", rows().toString());
    }

    @Test
    void deleteAndDeleteallRemoveVotings() throws Exception {
        start(null);
        server.console("perm Ann *");
        type("Ann", "cvote Sun 2 weather_clear");
        type("Ann", "cvote Moon 2 time_set_night");
        type("Ann", "cvote Star 2 say_star");
        type("Ann", "cvote delete Sun");
        assertTrue(got("Ann", PREFIX + "§7Voting was successfully stopped and deleted!"));
        type("Ann", "cvote info Sun");
        assertTrue(got("Ann", PREFIX + "§7This voting doesn't exist!"));
        // Delete removes the row, leaving Moon and Star.
        assertEquals(2, rows().size());
        type("Ann", "cvote deleteall");
        assertTrue(got("Ann", PREFIX + "§7All votings were successfully stopped and deleted!"));
        assertEquals(0, rows().size());
    }

    @Test
    void stopWritesCountdownsBackAndTheVotingsComeBack() throws Exception {
        start(SHORT);
        server.console("perm Ann *");
        type("Ann", "cvote Back 2 weather_clear");
        type("Ann", "cvote Tide 2 say_tide 90");
        type("Ann", "cvote Ebb 2 say_ebb 3");
        // Lets the countdowns run for about a second and a half before shutting down.
        Thread.sleep(1500);
        server.stop();
        // Waits past Ebb's 3-second timeout to show that no timer fires after stop.
        Thread.sleep(2500);
        assertFalse(server.out.contains("[broadcast] " + PREFIX + "§7Voting §eEbb §7failed with §c0 §7votes!"));
        List<String> rows = rows();
        assertEquals("Back weather_clear -1 0", rows.get(0));
        // Tide's 90 is written back reduced into the 80s, and Ebb's 3 is reduced to 1 or 2.
        assertTrue(rows.get(1).matches("Tide say_tide 8\\d 0"), rows.get(1));
        assertTrue(rows.get(2).matches("Ebb say_ebb [12] 0"), rows.get(2));
        // Restarting on the same folder reloads the votings from the table; start(null) leaves the
        // config as it was.
        start(null);
        server.console("perm Ann *");
        type("Ann", "cvote info Back");
        type("Ann", "cvote info Tide");
        // Info shows Tide's timeout as 90 again, not the remaining countdown.
        assertTrue(got("Ann", " §7– Command: §e/weather clear") && got("Ann", " §7– Timeout: §e90с"));
    }

    @Test
    void onMysqlAVotingComesBackAfterARestart() throws Exception {
        try(Connection c = DriverManager.getConnection("jdbc:mysql://" + mysql("host") + ":" + mysql("port") + "/"
                + mysql("database"), mysql("user"), mysql("password"))) {
            // Dropping the table lets the plugin create it afresh on mysql.
            c.createStatement().execute("DROP TABLE IF EXISTS votings");
        }
        start(MYSQL);
        server.console("perm Ann *");
        type("Ann", "cvote Base 2 weather_clear");
        server.stop();
        // The config.yml from the first start still selects mysql, so Base must come back from the
        // mysql table.
        start(null);
        server.console("perm Ann *");
        type("Ann", "cvote info Base");
        assertTrue(got("Ann", " §7– Command: §e/weather clear"));
    }
}
