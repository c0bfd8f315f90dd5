// Stand-in for the Bukkit API's PluginLoader: disabling goes through the plug-in manager.
package org.bukkit.plugin;

import org.bukkit.Bukkit;

public class PluginLoader {

    public void disablePlugin(Plugin plugin) {
        Bukkit.getServer().getPluginManager().disablePlugin(plugin);
    }
}
