/*
 * Loads and saves a YAML word list kept in the plugin's data folder. The constructor makes sure
 * the folder and file exist, fills a new file from the bundled resource of the same name when one
 * is packaged, and then loads it into cfg. The getters and set all put "cusswords." in front of
 * the path, so callers pass keys relative to that section. If file access fails, cfg stays null
 * and the plugin's loaderror flag is set.
 */
package org.cyralix.minecraft.cussblock;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;

import org.bukkit.configuration.file.YamlConfiguration;

public class CussWords {
    private final CussBlock plugin;

    static final String cfgFileName = "cusswords.yml";

    private File handle;
    private YamlConfiguration cfg;

    public CussWords(CussBlock mainclass) {
        this.plugin = mainclass;

        // Check to see if plugin directory exists. If not, create it.
        File dataDir = plugin.getDataFolder();
        if (!dataDir.exists()) {
            dataDir.mkdir();
        }
        // make sure handle exists before doing something with it
        if (handle == null) {
            handle = new File(plugin.getDataFolder(), cfgFileName);
        }
        try {
            // create it if it doesn't exist.
            if (handle.createNewFile()) {
                plugin.logwrite("Creating a new " + cfgFileName + "...");
                InputStream cussDefaultStream = plugin.getResource(cfgFileName);
                // Without a bundled resource, the empty file is loaded and gives an empty config.
                if (cussDefaultStream != null) {
                    YamlConfiguration cussDefault = YamlConfiguration.loadConfiguration(cussDefaultStream);
                    cussDefault.save(handle);
                }
                cfg = YamlConfiguration.loadConfiguration(handle);
            }
            // Otherwise, load in the file.
            else {
                cfg = YamlConfiguration.loadConfiguration(handle);
            }
        } catch (IOException e) {
            plugin.loaderror = true;
            e.printStackTrace();
            plugin.logwrite(CussBlock.ANSI_RED + "ERROR! " + CussBlock.ANSI_WHITE + "Unable to access " + plugin.getDataFolder() + "/" + cfgFileName + ". Check file permissions.");
        }

    }

    public YamlConfiguration getCussConfig() {
        return cfg;
    }

    public void saveCussConfig() {
        try {
            cfg.save(handle);
        } catch (IOException e) {
            e.printStackTrace();
            plugin.logwrite(CussBlock.ANSI_RED + "ERROR! Unable to access " + plugin.getDataFolder() + "/" + cfgFileName + ". Check file permissions.");
        }
    }

    public void createCussDefaults() {
        handle.length();
    }

    public int getInt(String path, int value) {
        // For example, getInt("max", 3) reads "cusswords.max" and returns 3 when that key is
        // absent.
        return cfg.getInt("cusswords." + path, value);
    }

    public String getString(String path, String value) {
        return cfg.getString("cusswords." + path, value);
    }

    public String getString(String path) {
        return cfg.getString("cusswords." + path);
    }

    public List<String> getStringList(String path) {
        return cfg.getStringList("cusswords." + path);
    }

    public Boolean getBoolean(String path, Boolean value) {
        return cfg.getBoolean("cusswords." + path, value);
    }

    public Set<String> getKeys(Boolean deep) {
        // The keys returned are relative to the section; passing true also includes nested paths.
        return cfg.getConfigurationSection("cusswords").getKeys(deep);
    }

    public void set(String path, Object value) {
        cfg.set("cusswords." + path, value);

        // Save the config to the file.
        saveCussConfig();
    }
}
