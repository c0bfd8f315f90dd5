// Stand-in for the Bukkit API's JavaPlugin: a plug-in loaded by the stand-in server from its jar or
// classes folder, described by its plugin.yml, with its data under plugins/<name>/.
package org.bukkit.plugin.java;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginLoader;

public class JavaPlugin implements Plugin, CommandExecutor {

    private final Map<String, PluginCommand> commands = new HashMap<>();
    private Server server;
    private File source;
    private File dataFolder;
    private String name;
    private String version;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;

    /**
     * Called by the stand-in server once it has made the plug-in from the main class that its
     * plugin.yml names.
     */
    public final void init(Server server, File source, ConfigurationSection description, File pluginsFolder) {
        this.server = server;
        this.source = source;
        this.name = description.getString("name");
        this.version = description.getString("version");
        this.dataFolder = new File(pluginsFolder, name);
        ConfigurationSection declared = description.getConfigurationSection("commands");
        if (declared != null) {
            for (String command : declared.getKeys(false)) {
                // Only each command's usage is read from plugin.yml; Bukkit also honours its
                // aliases and permission entries, and checks that permission before the command
                // runs.
                commands.put(command.toLowerCase(Locale.ROOT),
                        new PluginCommand(command, declared.getString(command + ".usage"), this));
            }
        }
        logger = new Logger(name, null) {
            @Override
            public void log(LogRecord record) {
                record.setMessage("[" + getName() + "] " + record.getMessage());
                super.log(record);
            }
        };
        logger.setParent(Logger.getLogger(""));
    }

    /**
     * Reads a file from this plug-in's own jar or classes folder, or gives null.
     */
    public static InputStream open(File source, String name) throws IOException {
        if (source.isDirectory()) {
            File file = new File(source, name);
            return file.isFile() ? new FileInputStream(file) : null;
        }
        try (JarFile jar = new JarFile(source)) {
            ZipEntry entry = jar.getEntry(name);
            return entry == null ? null : new ByteArrayInputStream(jar.getInputStream(entry).readAllBytes());
        }
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        return false;
    }

    @Override
    public String getName() {
        return name;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        return logger;
    }

    public Server getServer() {
        return server;
    }

    public PluginLoader getPluginLoader() {
        return new PluginLoader();
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * The plug-in counts as enabled while its onEnable runs.
     */
    public final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            logger.info((enabled ? "Enabling " : "Disabling ") + name + " v" + version);
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    public InputStream getResource(String filename) {
        try {
            return open(source, filename);
        } catch (IOException e) {
            return null;
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    /**
     * Loads config.yml from the data folder, with the bundled one as its defaults.
     */
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            config.setDefaults(YamlConfiguration.loadConfiguration(defaults));
        }
    }

    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config.yml", e);
        }
    }

    /**
     * Copies the bundled config.yml only when the file is missing.
     */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) {
            return;
        }
        try (InputStream bundled = getResource("config.yml")) {
            // With no bundled config.yml this does nothing, whereas Bukkit's saveDefaultConfig
            // throws IllegalArgumentException because the embedded resource cannot be found.
            if (bundled != null) {
                dataFolder.mkdirs();
                Files.copy(bundled, file.toPath());
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config.yml", e);
        }
    }
}
