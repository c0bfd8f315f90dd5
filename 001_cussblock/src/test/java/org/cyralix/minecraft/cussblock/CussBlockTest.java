package org.cyralix.minecraft.cussblock;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * CussBlock and PlayerWarn, loaded from their build output into the stand-in server.
 */
class CussBlockTest {

    static final File PLAYERWARN = new File("../002_playerwarn/target/classes");
    static final File CUSSBLOCK = new File("target/classes");

    @TempDir
    File plugins;
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    Server server;

    String start(File... sources) throws IOException {
        server = new Server(plugins, new PrintStream(out, true));
        server.loadPlugins(sources);
        server.enablePlugins();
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

    @Test
    void bothPluginsEnableAndWriteTheirFiles() throws IOException {
        String log = start(PLAYERWARN, CUSSBLOCK);
        assertTrue(log.contains("[CussBlock] Found PlayerWarn, and enabled its use."), log);
        assertTrue(server.getPluginManager().getPlugin("PlayerWarn").isEnabled());
        assertTrue(server.getPluginManager().getPlugin("CussBlock").isEnabled());
        assertTrue(new File(plugins, "PlayerWarn/config.yml").isFile());
        assertTrue(new File(plugins, "CussBlock/config.yml").isFile());
        assertTrue(new File(plugins, "CussBlock/cusswords.yml").isFile());
    }
}
