// Stand-in for the Bukkit API's scheduler: a task runs once the current console line is handled.
package org.bukkit.scheduler;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {

    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private int lastId;

    public int scheduleSyncDelayedTask(Plugin plugin, Runnable task) {
        // A task scheduled for a disabled plug-in is queued and then dropped, where Bukkit throws
        // IllegalPluginAccessException at once.
        tasks.add(() -> {
            if (plugin.isEnabled()) {
                task.run();
            }
        });
        return ++lastId;
    }

    public void runPending() {
        for (Runnable task; (task = tasks.poll()) != null;) {
            try {
                task.run();
            } catch (RuntimeException e) {
                Logger.getLogger("Minecraft").log(Level.SEVERE, "A scheduled task failed", e);
            }
        }
    }
}
