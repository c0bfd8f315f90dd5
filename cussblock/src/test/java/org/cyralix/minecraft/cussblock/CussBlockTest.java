/*
 * Runs CussBlock together with PlayerWarn from end to end. Before each test, startBoth builds a
 * fresh Server on a temporary plugins folder, loads both compiled plug-ins, enables them and joins
 * Bob. Tests then feed console lines through run and check the printed text and the files written
 * under CussBlock. A cancelled chat is recognised by the missing "<Bob>" line, and a warning by
 * the text PlayerWarn prints. Changes made through config() are expected to act on the running
 * plug-in without a reload.
 */
package org.cyralix.minecraft.cussblock;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * CussBlock and PlayerWarn, loaded from their build output into the stand-in server, driven by
 * console lines.
 */
class CussBlockTest {

    /**
     * Relative paths are resolved against the working directory, so the sibling module's
     * PlayerWarn build output must already exist when these tests run.
     */
    static final File PLAYERWARN = new File("../playerwarn/target/classes");
    static final File CUSSBLOCK = new File("target/classes");

    /**
     * Each test gets a new empty folder, so files from one test never reach another; a test that
     * calls start again reuses the same folder.
     */
    @TempDir
    File plugins;
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    Server server;
    /**
     * Holds only what enabling printed, because it is captured before startBoth's join line runs.
     */
    String startLog;

    @BeforeEach
    void startBoth() throws IOException {
        // PlayerWarn is listed first, so enablePlugins enables it before CussBlock, which then
        // reports finding it.
        startLog = start(PLAYERWARN, CUSSBLOCK);
        run("join Bob");
    }

    String start(File... sources) throws IOException {
        // Each call makes a new Server, which also becomes the one Bukkit.getServer gives; a
        // server made earlier in the same test keeps its plug-ins enabled.
        server = new Server(plugins, new PrintStream(out, true));
        server.loadPlugins(sources);
        server.enablePlugins();
        // An empty run only collects what loading and enabling printed, including the tasks that
        // enabling scheduled.
        return run();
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

    FileConfiguration config() {
        return ((CussBlock) server.getPluginManager().getPlugin("CussBlock")).getConfig();
    }

    String file(String name) throws IOException {
        return Files.readString(new File(plugins, "CussBlock/" + name).toPath());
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

    /**
     * Server.chat prints "<name> text" only when no listener cancelled the chat, so the absence of
     * this text means the chat was blocked.
     */
    static final String CANCELLED = "<Bob>";

    // The jobs, one test each

    @Test
    void bothPluginsEnableAndWriteTheirFiles() {
        assertHas(startLog, "[CussBlock] Found PlayerWarn, and enabled its use.");
        assertTrue(server.getPluginManager().getPlugin("PlayerWarn").isEnabled());
        assertTrue(server.getPluginManager().getPlugin("CussBlock").isEnabled());
        assertTrue(new File(plugins, "PlayerWarn/config.yml").isFile());
        assertTrue(new File(plugins, "CussBlock/config.yml").isFile());
        assertTrue(new File(plugins, "CussBlock/cusswords.yml").isFile());
    }

    @Test
    void chatWithACussIsCancelledAndWarnedThroughPlayerWarn() {
        assertHas(run("chat Bob hello"), "<Bob> hello");
        String output = run("chat Bob you damn fool");
        assertLacks(output, CANCELLED);
        // The first cuss gives warning 1 of 3. Two more in a row reach 3 of 3 and a kick, with no
        // cooldown refusal in between.
        assertHas(output, "[Bob] WARNING: 1 of 3 for Infraction: cussing.");
        assertHas(run("chat Bob damn", "chat Bob damn"), "Bob was kicked: [PlayerWarn] Infraction: cussing. 3 of 3");
        // The permission is given before Carl joins; with cussblock.bypass, his cuss is printed as
        // ordinary chat.
        assertHas(run("perm Carl cussblock.bypass", "join Carl", "chat Carl damn"), "<Carl> damn");
    }

    @Test
    void obfuscatedSpellingsAndAcceptablePrefixes() {
        assertLacks(run("chat Bob d4mn"), CANCELLED);
        assertHas(run("chat Bob a class"), "<Bob> a class");
        assertLacks(run("chat Bob ass"), CANCELLED);
        // Adds "cl" as an acceptable prefix of ass: class stays allowed, and "you ass" is still
        // blocked.
        run("cussblock cuss ass acc add cl");
        assertHas(run("chat Bob a class"), "<Bob> a class");
        assertLacks(run("chat Bob you ass"), CANCELLED);
    }

    @Test
    void commandsAreFilteredButTheExemptOnesAndCussblock() {
        // No plug-in here answers /msg, so an uncancelled command would print "Unknown command";
        // its absence shows the command event was cancelled.
        String output = run("cmd Bob /msg Al damn");
        assertHas(output, "[Bob] WARNING: 1 of 3 for Infraction: cussing.");
        assertLacks(output, "Unknown command");
        // /login is exempt, so the line reaches dispatch unfiltered and, with no plug-in answering
        // it, comes back as Unknown command.
        assertHas(run("cmd Bob /login damn"), "[Bob] Unknown command: login damn");
        // Bob needs op for /cussblock, and the cuss inside its arguments does not trigger the
        // filter.
        assertHas(run("op Bob", "cmd Bob /cussblock cuss delete damn"), "[Bob] Cuss deleted.");
    }

    @Test
    void signWithACussIsCancelledAndBroken() {
        // Server.sign splits at "|" into four lines: hello, da, mn and an empty one. A cuss split
        // across two lines is not caught, so the sign is written.
        assertHas(run("sign Bob hello|da|mn|"), "Bob wrote a sign: hello|da|mn|");
        // The lines are hi, damn and two empty ones; the sign is cancelled, reported broken and
        // never printed as written.
        String output = run("sign Bob hi|damn||");
        assertHas(output, "The sign of Bob broke", "[Bob] WARNING: 1 of 3 for Infraction: cussing.");
        assertLacks(output, "Bob wrote a sign");
    }

    @Test
    void aNameWithACussIsKickedAfterJoining() {
        String output = run("join DamnGuy");
        // join prints the joined line before firing the join event, so the kick line must come
        // after it; a missing kick line gives -1 and the check fails.
        assertTrue(output.indexOf("DamnGuy joined the game") < output.indexOf(
                "DamnGuy was kicked: [CussBlock] Sorry, your nick looks like it contains a bad word."), output);
    }

    @Test
    void monitorSwitchesTurnEachFilterOff() {
        for (String monitor : new String[] {"monitorChat", "monitorSigns", "monitorCommands", "monitorLogin"}) {
            // Only the in-memory config changes, and each switch is expected to be read at the
            // next event.
            config().set(monitor, false);
        }
        String output = run("chat Bob damn", "sign Bob damn|||", "cmd Bob /say damn", "join DamnGuy");
        assertHas(output, "<Bob> damn", "Bob wrote a sign: damn|||", "[Bob] Unknown command: say damn",
                "DamnGuy joined the game");
        assertLacks(output, "WARNING", "kicked");
    }

    @Test
    void reloadSaveAndSetdebug() throws IOException {
        assertHas(run("cussblock setdebug on"), "Debug now on.");
        // setdebug writes config.yml at once, so the file shows the change without a save.
        assertHas(file("config.yml"), "debug: true");
        assertHas(run("cussblock setdebug off"), "Debug now off.");
        // The cuss list on disk is replaced by heck alone. After the reload, heck is blocked and
        // damn, no longer listed, passes.
        Files.writeString(new File(plugins, "CussBlock/cusswords.yml").toPath(), "cusswords:\n  heck: {}\n");
        assertHas(run("cussblock reload"), "Configuration reloaded.");
        assertLacks(run("chat Bob heck"), CANCELLED);
        assertHas(run("chat Bob damn"), "<Bob> damn");
        config().set("monitorSigns", false);
        assertHas(run("cussblock save"), "Configuration saved.");
        // The monitorSigns change set in memory above reaches the file only through the save
        // command.
        assertHas(file("config.yml"), "monitorSigns: false");
    }

    @Test
    void cussListAddAndDeleteNeedTheirPermissions() throws IOException {
        // Bob lacks cussblock.cussword.add until the perm line gives it to him.
        assertHas(run("cmd Bob /cussblock cuss add heck"), "[Bob] You do not have permission");
        assertHas(run("perm Bob cussblock.cussword.add", "cmd Bob /cussblock cuss add heck"), "[Bob] Cuss added.");
        assertHas(file("cusswords.yml"), "heck: {}");
        assertHas(run("cussblock cuss list"), "Obfuscate: true  Cuss: heck", "Obfuscate: false Cuss: crap");
        assertLacks(run("chat Bob heck"), CANCELLED);
        assertHas(run("cussblock cuss delete heck"), "Cuss deleted.");
        assertHas(run("chat Bob heck"), "<Bob> heck");
    }

    @Test
    void acceptablePrefixesOfAQuotedCuss() throws IOException {
        // Server.dispatchCommand splits at every space, so each quoted phrase reaches the plug-in
        // as separate arguments; the test expects the plug-in to treat the quoted words as one
        // cuss or one prefix.
        assertHas(run("cussblock cuss add \"big word\""), "Cuss added.");
        assertHas(run("cussblock cuss \"big word\" acc add \"5:no a.\""), "Acceptable prefix added.");
        assertHas(run("cussblock cuss \"big word\" acc list"), "  - 5:no a.");
        assertHas(run("chat Bob no a big word"), "<Bob> no a big word");
        assertHas(run("cussblock cuss \"big word\" acc delete \"5:no a.\""), "Acceptable prefix deleted.");
        assertLacks(run("chat Bob no a big word"), CANCELLED);
        // crap gets two prefixes, so clear has to remove more than one; the file check shows both
        // gone from disk.
        run("cussblock cuss crap acc add 1:x", "cussblock cuss crap acc add 1:y");
        assertHas(run("cussblock cuss crap acc clear"), "Acceptable prefix cleared.");
        assertLacks(file("cusswords.yml"), "1:x", "1:y");
    }

    @Test
    void obfuscationListShowsTheReplacements() {
        assertHas(run("cussblock obfuscation list"), " a:[a@4]", " s:[s$5]");
    }

    @Test
    void disableSavesBothFiles() {
        File config = new File(plugins, "CussBlock/config.yml");
        File cusswords = new File(plugins, "CussBlock/cusswords.yml");
        // Both files are removed while the plug-ins run, so only the disable step can bring them
        // back; stop disables CussBlock first, then PlayerWarn.
        assertTrue(config.delete() && cusswords.delete());
        run("stop");
        assertTrue(config.isFile() && cusswords.isFile());
    }

    // The rules the jobs rest on

    @Test
    void withoutPlayerWarnItDisablesItselfUnlessToldToRunAlone() throws IOException {
        // A second server in the same folder loads CussBlock alone and reuses the config.yml the
        // first server wrote.
        assertHas(start(CUSSBLOCK), "Disabled since we cannot locate PlayerWarn");
        assertHas(run("cussblock cuss list"), "CussBlock is disabled.");
        File config = new File(plugins, "CussBlock/config.yml");
        // With usePlayerWarn off in the file, the next start runs CussBlock alone, and it warns in
        // its own words. The new server knows no players, so Bob joins again.
        Files.writeString(config.toPath(), Files.readString(config.toPath()).replace("usePlayerWarn: true", "usePlayerWarn: false"));
        start(CUSSBLOCK);
        assertHas(run("join Bob", "chat Bob damn"), "[Bob] [CussBlock] Do not use cuss words on this server!");
    }

    @Test
    void obfuscationOffGloballyOrPerWord() {
        assertHas(run("chat Bob cr4p"), "<Bob> cr4p");
        assertLacks(run("chat Bob crap"), CANCELLED);
        config().set("UseObfuscation", false);
        assertHas(run("chat Bob d4mn"), "<Bob> d4mn");
    }

    @Test
    void everyUnexcusedMatchCounts() {
        // class is excused by its prefix, but the separate ass still cancels the chat.
        assertLacks(run("chat Bob you ass, go to class"), CANCELLED);
    }

    @Test
    void onlyListedCommandsAreFilteredWhenNotMonitoringAll() {
        // /say is no longer filtered, while /msg still is, being among the commands that are
        // listed.
        config().set("monitorAllCommands", false);
        assertHas(run("cmd Bob /say damn"), "[Bob] Unknown command: say damn");
        assertHas(run("cmd Bob /msg Al damn"), "[Bob] WARNING: 1 of 3 for Infraction: cussing.");
    }
}
