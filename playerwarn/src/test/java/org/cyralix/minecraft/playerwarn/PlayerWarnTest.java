/*
 * Runs PlayerWarn alone from end to end. Before each test, a fresh Server on a temporary plugins
 * folder loads the compiled plug-in, enables it and joins Bob, and tests then feed console lines
 * through run and check the printed text. Player data files under PlayerWarn/userdata are named by
 * UUID and read back through dataFile, data and firstLogEntry to check counts and log entries.
 * Config changes made through config() are expected to act at the next command, and doWarn is
 * called directly to play the part of another plug-in.
 */
package org.cyralix.minecraft.playerwarn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * PlayerWarn, loaded from its build output into the stand-in server, driven by console lines.
 */
class PlayerWarnTest {

    /**
     * A new folder for each test, so config and player data never carry over from another test.
     */
    @TempDir
    File plugins;
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    Server server;

    @BeforeEach
    void start() throws IOException {
        server = new Server(plugins, new PrintStream(out, true));
        // Resolved against the working directory: this module's own compiled classes and
        // plugin.yml.
        server.loadPlugins(new File("target/classes"));
        server.enablePlugins();
        run("join Bob");
    }

    /**
     * Handles the lines, and gives what was printed since the last call.
     */
    String run(String... lines) {
        for (String line : lines) {
            server.handle(line);
        }
        String output = out.toString();
        out.reset();
        return output;
    }

    PlayerWarn playerWarn() {
        return (PlayerWarn) server.getPluginManager().getPlugin("PlayerWarn");
    }

    FileConfiguration config() {
        return playerWarn().getConfig();
    }

    File dataFile(String name) {
        // For a known name, getOfflinePlayer returns the stored Player, so the UUID, and with it
        // the file name, stays the same from call to call.
        return new File(plugins, "PlayerWarn/userdata/" + server.getOfflinePlayer(name).getUniqueId() + ".yml");
    }

    YamlConfiguration data(String name) {
        return YamlConfiguration.loadConfiguration(dataFile(name));
    }

    String firstLogEntry(String name, String field) {
        YamlConfiguration data = data(name);
        // Takes whichever key comes first under log, so the tests call it only where a single
        // warning was logged; a missing log section throws.
        return data.getString("log." + data.getConfigurationSection("log").getKeys(false).iterator().next() + "." + field);
    }

    static void assertHas(String output, String... expected) {
        for (String text : expected) {
            assertTrue(output.contains(text), "missing \"" + text + "\" in:\n" + output);
        }
    }

    static void assertLacks(String output, String... unexpected) {
        for (String text : unexpected) {
            assertFalse(output.contains(text), "unexpected \"" + text + "\" in:\n" + output);
        }
    }

    // The jobs, one test each

    @Test
    void enableWritesConfigAndTheCommandsAnswer() {
        assertTrue(new File(plugins, "PlayerWarn/config.yml").isFile());
        // From the console, warn needs a player and an infraction, and warnings without a name
        // would look up the sender, which the console cannot be.
        assertHas(run("warn"), "You must specify a player and a warning.");
        assertHas(run("warnings"), "You can't look up the warnings of the console.");
        assertHas(run("playerwarn"), "Help: PlayerWarn");
    }

    @Test
    void warnCountsTellsThePlayerAndLogsIt() {
        // The warned player is told the count, the maximum and the infraction, and the sender gets
        // a matching confirmation.
        assertHas(run("warn Bob spam"), "[Bob] WARNING: 1 of 3 for Infraction: spam.",
                "Player Bob has been warned. (1 of 3 for spam)");
        // Counts are kept per infraction, under warnings.<infraction>.warncount.
        assertEquals(1, data("Bob").getInt("warnings.spam.warncount", 0));
        assertEquals("spam", firstLogEntry("Bob", "infraction"));
        assertEquals("console", firstLogEntry("Bob", "warner"));
    }

    @Test
    void reachingMaxWarningPunishes() {
        // Without this, the second and third warns would be refused as too soon, as in
        // cooldownPerInfractionOrShared.
        config().set("WarningCooldownSec", 0);
        String output = run("warn Bob spam", "warn Bob spam", "warn Bob spam");
        assertHas(output, "[Bob] WARNING: 3 of 3", "Player Bob has been kicked.",
                "Player Kicked: [PlayerWarn] Infraction: spam. 3 of 3", "Bob was kicked");
        // getPlayer searches only online players, so a kicked Bob gives null.
        assertEquals(null, server.getPlayer("Bob"));
    }

    @Test
    void warningsShowsCountsAndTotals() {
        run("warn Bob spam", "perm Carl playerwarn.warnings", "join Carl");
        // Every configured infraction is listed, even one with no warnings, such as cussing at 0
        // of 3.
        assertHas(run("warnings Bob"), "Warnings for player Bob", "(1 of 3) spam", "(0 of 3) cussing",
                "1 total warnings in history.", "Total punishments: 0");
        // With playerwarn.warnings, Carl may see his own warnings but not Bob's.
        assertHas(run("cmd Carl /warnings"), "[Carl]   Warnings for player Carl");
        assertHas(run("cmd Carl /warnings Bob"), "[Carl] You do not have permission");
    }

    @Test
    void logListsEveryWarningWithoutTheUsageLine() throws IOException {
        // An earlier log entry written by hand, keyed by its time, so the log must also show
        // entries the plug-in did not write in this run.
        Files.writeString(dataFile("Bob").toPath(), "log:\n  Mon Dec 14 10:00:00 UTC 2026:\n    infraction: cussing\n"
                + "    warner: Alice\n    count: 1\n    maxwarning: 3\n");
        // With maxwarning 1, the single spam warning reaches the limit and brings the level 1
        // punishment, a kick.
        config().set("infractions.spam.maxwarning", 1);
        run("warn Bob spam");
        String output = run("playerwarn log Bob");
        assertHas(output, "Log for player Bob", "Mon Dec 14 10:00:00 UTC 2026 (1 of 3) cussing by Alice",
                "(1 of 1) spam by console", "Player received punishment:  kick");
        assertLacks(output, "/playerwarn <");
    }

    @Test
    void helpShowsWhatTheSenderMayUseAndSubcommandsAlias() {
        run("perm Carl playerwarn.warn", "join Carl");
        // Help lists only the subcommands Carl has permission for.
        String help = run("cmd Carl /playerwarn");
        assertHas(help, "[Carl] /playerwarn warn:");
        assertLacks(help, "/playerwarn log", "/playerwarn reload");
        // /playerwarn warn does what /warn does, and the log records Carl as the warner.
        assertHas(run("cmd Carl /playerwarn warn Bob spam"), "[Bob] WARNING: 1 of 3 for Infraction: spam.");
        assertEquals("Carl", firstLogEntry("Bob", "warner"));
        assertHas(run("playerwarn warnings Bob"), "(1 of 3) spam");
    }

    @Test
    void reloadReadsTheFileAndSaveWritesIt() throws IOException {
        config().set("infractions.spam.maxwarning", 7);
        assertHas(run("playerwarn save"), "Configuration saved.");
        File file = new File(plugins, "PlayerWarn/config.yml");
        String saved = Files.readString(file.toPath());
        assertHas(saved, "maxwarning: 7");
        // A change made directly to the file appears only after reload.
        Files.writeString(file.toPath(), saved.replace("maxwarning: 7", "maxwarning: 9"));
        assertHas(run("playerwarn reload"), "Configuration reloaded.");
        assertHas(run("playerwarn infraction list"), "spam(maxwarning: 9)");
    }

    @Test
    void infractionListSetAndDelete() {
        assertHas(run("playerwarn infraction set griefing 2"), "Infraction 'griefing' set with maxwarning 2");
        // A maxwarning that is not a whole number is refused with the usage line.
        assertHas(run("playerwarn infraction set griefing x"), "Use: /playerwarn infraction set <infraction> <maxwarning>");
        assertHas(run("playerwarn infraction del cussing"), "Infraction 'cussing' deleted.");
        String list = run("playerwarn infraction list");
        assertHas(list, "spam(maxwarning: 3)", "griefing(maxwarning: 2)");
        assertLacks(list, "cussing");
        // set and del write config.yml themselves, since the file is read here without any save
        // command.
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(new File(plugins, "PlayerWarn/config.yml"));
        assertEquals(2, saved.getInt("infractions.griefing.maxwarning", 0));
        assertFalse(saved.isConfigurationSection("infractions.cussing"));
    }

    @Test
    void setdebugSwitchesDebugLines() {
        assertHas(run("playerwarn sd on"), "Debug now on.");
        assertHas(run("warnings Bob"), "[Debug]");
        assertHas(run("playerwarn setdebug off"), "Debug now off.");
        assertLacks(run("warnings Bob"), "[Debug]");
    }

    @Test
    void spiesGetCopiesOfWarnings() {
        run("perm Alice playerwarn.spy", "join Alice", "join Carl");
        String output = run("warn Bob spam");
        // Only players holding playerwarn.spy get the copy, which is tagged with the command's
        // sender.
        assertHas(output, "[Alice] (spy:CONSOLE) [PlayerWarn] Player Bob has been warned. (1 of 3 for spam)");
        assertLacks(output, "[Carl]");
    }

    @Test
    void joinAndQuitAreLoggedAndTheDataFileIsMadeAtJoin() {
        assertHas(run("join Carl"), "Player Logged On: Carl IP Address: 127.0.0.1");
        // Joining creates the data file, which already holds the name and a punish count of zero.
        YamlConfiguration data = data("Carl");
        assertEquals("Carl", data.getString("playername"));
        assertEquals("0", data.getString("warnings.punishcount"));
        // The count is stored under punishcount, and no punishmentcount key is made.
        assertEquals(null, data.get("warnings.punishmentcount"));
        assertHas(run("quit Carl"), "Player Logged Off: Carl");
    }

    @Test
    void doWarnFromAnotherPluginSkipsTheCooldownAndCanBan() {
        config().set("punishments.1.punishment", "ban");
        for (int count = 1; count <= 3; count++) {
            // Three direct calls with the default cooldown all count, reaching 3 of 3, so calls
            // from another plug-in are not held back by the cooldown.
            playerWarn().doWarn(null, "CussBlock", "Bob", "spam", true);
        }
        // A blank line matches no verb and dispatches nothing; it only runs pending tasks and
        // collects what doWarn printed.
        String output = run("");
        // punishments.1 now bans, and BanList prints a ban with no expiry as "for ever".
        assertHas(output, "Banned Bob for ever by CussBlock: [PlayerWarn] (3 of 3 for spam)", "Bob was kicked");
        // Besides the per-infraction counts, warnings.warncount keeps a total across infractions.
        assertEquals(3, data("Bob").getInt("warnings.warncount", 0));
        assertHas(run("join Bob"), "Bob can't join: banned");
    }

    // The rules the jobs rest on

    @Test
    void warnRefusals() {
        // Dan is made op, which is expected to make him immune to warnings.
        run("join Carl", "op Dan", "join Dan");
        assertHas(run("cmd Carl /warn Bob spam"), "[Carl] You do not have permission");
        assertHas(run("warn Bob"), "You must specify a player and a warning.");
        // No online name starts with Nobody, so the player lookup finds no one.
        assertHas(run("warn Nobody spam"), "Can't find and online player matching \"Nobody\"!");
        assertHas(run("warn Dan spam"), "Sorry, Dan is immune to warnings.");
        assertHas(run("warn Bob nothing"), "nothing is not a configured infraction.");
        assertEquals(0, data("Bob").getInt("warnings.warncount", 0));
    }

    @Test
    void cooldownPerInfractionOrShared() {
        run("warn Bob spam");
        // By default the cooldown is per infraction: a second spam is refused, but cussing goes
        // through.
        assertHas(run("warn Bob spam"), "It is too soon to warn Bob again for spam.");
        assertHas(run("warn Bob cussing"), "[Bob] WARNING: 1 of 3 for Infraction: cussing.");
        // With a shared cooldown, the warnings just given also block griefing, a newly added
        // infraction.
        config().set("WarningCooldownPerInfraction", false);
        config().set("infractions.griefing.maxwarning", 3);
        String output = run("warn Bob griefing");
        assertHas(output, "It is too soon to warn Bob again.");
        assertLacks(output, "WARNING");
    }

    @Test
    void levelFollowsTheTotalPunishCountElseDefault() {
        config().set("WarningCooldownSec", 0);
        config().set("infractions.spam.maxwarning", 1);
        config().set("infractions.cussing.maxwarning", 1);
        // Removes the level for two punishments, so the second punishment falls back to a default
        // that the test expects to be a permanent ban; Bob, kicked by the first, joins again.
        config().set("punishments.2", null);
        assertHas(run("warn Bob spam"), "Player Bob has been kicked.");
        assertHas(run("join Bob", "warn Bob cussing"), "Banned Bob for ever by console", "banned after 2 punishments");
    }

    @Test
    void tempbanDaysCountAsTwentyFourHours() {
        config().set("infractions.spam.maxwarning", 1);
        config().set("punishments.1.punishment", "tempban");
        config().set("punishments.1.time", "2d");
        playerWarn().doWarn(null, "CussBlock", "Bob", "spam", true);
        // BanList prints the expiry through Date.toInstant, in the ISO-8601 form that
        // Instant.parse reads back.
        Matcher until = Pattern.compile("until (\\S+) by CussBlock").matcher(run(""));
        assertTrue(until.find());
        Duration length = Duration.between(Instant.now(), Instant.parse(until.group(1)));
        // 2d must come out as 48 hours from now, within a minute to allow for the time the call
        // takes.
        assertTrue(Math.abs(length.minusHours(48).toMinutes()) < 1, length.toString());
    }

    @Test
    void commandsGetThePlaceholdersAndRunAsTheConsole() {
        config().set("WarningCooldownSec", 0);
        config().set("infractions.spam.maxwarning", 2);
        config().set("punishments.1.punishment", "commands");
        // One command uses the angle-bracket placeholders and the other the percent-sign form.
        config().set("punishments.1.commands", List.of("say <PLAYER> <INFRACTION> <PUNISHMENTS> <WARNINGS> <MAXWARNINGS>",
                "say %PLAYER% %INFRACTION% %PUNISHMENTS% %WARNINGS% %MAXWARNINGS%"));
        String output = run("warn Bob spam", "warn Bob spam");
        // Two warnings at maxwarning 2 punish once, so each command runs once. say is not
        // registered, so the console is told "Unknown command" with the values filled in: Bob,
        // spam, 1 punishment, 2 warnings, 2 maximum. Both forms give the same line, hence exactly
        // two matches.
        assertEquals(2, Pattern.compile("(?m)^Unknown command: say Bob spam 1 2 2$").matcher(output).results().count(), output);
    }

    @Test
    void withoutResetEveryLaterWarningPunishesAgain() {
        config().set("WarningCooldownSec", 0);
        // Counts are not reset on punishment, so after the rejoin the next spam makes 2 of 1 and
        // punishes again.
        config().set("resetInfractionOnPunish", false);
        config().set("infractions.spam.maxwarning", 1);
        run("warn Bob spam", "join Bob");
        assertHas(run("warn Bob spam"), "WARNING: 2 of 1", "Bob has been punished 2 time(s).");
    }

    @Test
    void withNoPunishmentConfiguredEveryoneIsTold() {
        // With no punishments at all, level 1 has nothing to carry out: the player, the console
        // and spies are told, and the punish count still rises.
        config().set("punishments", null);
        config().set("infractions.spam.maxwarning", 1);
        run("perm Alice playerwarn.spy", "join Alice");
        String output = run("warn Bob spam");
        assertHas(output, "No punishment set for spam.", "[Bob] [PlayerWarn] Consider yourself punished.",
                "[Alice] (spy:Bob) [PlayerWarn] Bob was not punished at level 1 because");
        assertEquals(1, data("Bob").getInt("warnings.punishcount", 0));
        // Recreates punishments with a level 2 that has a time but no punishment, which is still
        // reported as having none.
        config().set("punishments.2.time", "1h");
        config().set("infractions.cussing.maxwarning", 1);
        assertHas(run("warn Bob cussing"), "No punishment set for cussing.");
        assertEquals(2, data("Bob").getInt("warnings.punishcount", 0));
    }
}
