// Stand-in for the plug-in statistics client: the statistics service it reported to can't be had,
// so nothing is collected or sent.
package hidden.org.mcstats;

import java.io.IOException;

import org.bukkit.plugin.Plugin;

public class Metrics {

    public Metrics(Plugin plugin) throws IOException {
    }

    public void start() {
    }
}
