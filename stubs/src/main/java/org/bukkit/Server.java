// Stand-in for a Minecraft server with the Bukkit API: it loads the plug-ins it is given, keeps
// their data under plugins/, and reads console lines (players joining, chatting, typing commands,
// writing signs, and console commands) until "stop" or the end of its input.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * A concrete class here, where Bukkit's Server is an interface.
 */
public class Server {

    private final File pluginsFolder;
    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final BanList banList = new BanList(this);
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    /** Every player the server has heard of, by lower-case name. */
    private final Map<String, Player> players = new LinkedHashMap<>();
    private boolean running = true;

    /**
     * Makes this the server that Bukkit.getServer() gives, and prints what is logged.
     */
    public Server(File pluginsFolder, PrintStream out) {
        this.pluginsFolder = pluginsFolder;
        this.out = out;
        Bukkit.setServer(this);
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        root.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + record.getLevel() + "] " + record.getMessage());
                if (record.getThrown() != null) {
                    record.getThrown().printStackTrace(out);
                }
            }

            @Override
            public void flush() {
                out.flush();
            }

            @Override
            public void close() {
            }
        });
    }

    public static void main(String[] args) throws IOException {
        Server server = new Server(new File("plugins"), System.out);
        server.loadPlugins(Arrays.stream(args).map(File::new).toArray(File[]::new));
        server.enablePlugins();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; server.running && (line = in.readLine()) != null;) {
            server.handle(line);
        }
        server.stop();
    }

    /**
     * Prints a line with its colour codes taken out.
     */
    public void print(String line) {
        out.println(line.replaceAll("\u00A7.|\u001B\\[[0-9;]*m", ""));
    }

    /**
     * Loads plug-in jars or classes folders through one class loader, so that one plug-in can use
     * another's classes.
     */
    public void loadPlugins(File... sources) throws IOException {
        List<URL> urls = new ArrayList<>();
        for (File source : sources) {
            urls.add(source.toURI().toURL());
        }
        ClassLoader loader = new URLClassLoader(urls.toArray(URL[]::new), Server.class.getClassLoader());
        for (File source : sources) {
            InputStream description = JavaPlugin.open(source, "plugin.yml");
            if (description == null) {
                throw new IOException(source + " holds no plugin.yml");
            }
            YamlConfiguration yml = YamlConfiguration.loadConfiguration(description);
            try {
                JavaPlugin plugin = (JavaPlugin) loader.loadClass(yml.getString("main")).getDeclaredConstructor().newInstance();
                plugin.init(this, source, yml, pluginsFolder);
                pluginManager.getPlugins().add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IOException("Cannot load " + source, e);
            }
        }
    }

    public void enablePlugins() {
        pluginManager.getPlugins().forEach(pluginManager::enablePlugin);
        scheduler.runPending();
    }

    /**
     * Disables the plug-ins in reverse order.
     */
    public void stop() {
        if (running) {
            running = false;
            List<JavaPlugin> plugins = pluginManager.getPlugins();
            for (int i = plugins.size() - 1; i >= 0; i--) {
                pluginManager.disablePlugin(plugins.get(i));
            }
            print("Server stopped");
        }
    }

    /**
     * Handles one console line, then runs the tasks scheduled while it was handled.
     */
    public void handle(String line) {
        String[] words = line.trim().split(" ", 3);
        String verb = words[0];
        String name = words.length > 1 ? words[1] : null;
        String rest = words.length > 2 ? words[2] : "";
        if (verb.equals("stop")) {
            stop();
        } else if (verb.equals("join") && name != null) {
            join(name);
        } else if (verb.equals("op") && name != null) {
            player(name).setOp(true);
            print("Made " + name + " a server operator");
        } else if (verb.equals("perm") && name != null && !rest.isEmpty()) {
            player(name).addPermission(rest);
            print("Gave " + name + " the permission " + rest);
        } else if (verb.matches("quit|chat|cmd|sign") && name != null) {
            Player player = players.get(name.toLowerCase(Locale.ROOT));
            if (player == null || !player.isOnline()) {
                print(name + " is not online");
            } else if (verb.equals("quit")) {
                pluginManager.callEvent(new PlayerQuitEvent(player));
                player.setOnline(false);
                print(player.getName() + " left the game");
            } else if (verb.equals("chat")) {
                chat(player, rest);
            } else if (verb.equals("cmd")) {
                command(player, rest.startsWith("/") ? rest : "/" + rest);
            } else {
                sign(player, rest);
            }
        } else if (!line.isBlank()) {
            dispatchCommand(console, line.trim());
        }
        scheduler.runPending();
    }

    private Player player(String name) {
        return players.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new Player(name));
    }

    private void join(String name) {
        Player player = player(name);
        if (banList.isBanned(name)) {
            print(name + " can't join: banned");
        } else if (!player.isOnline()) {
            player.setOnline(true);
            print(player.getName() + " joined the game");
            pluginManager.callEvent(new PlayerJoinEvent(player));
        }
    }

    private void chat(Player player, String text) {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, text);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            print("<" + player.getName() + "> " + text);
        }
    }

    private void command(Player player, String text) {
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, text);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            dispatchCommand(player, event.getMessage().substring(1));
        }
    }

    private void sign(Player player, String text) {
        String[] lines = Arrays.copyOf(text.split("\\|", -1), 4);
        for (int i = 0; i < lines.length; i++) {
            lines[i] = lines[i] == null ? "" : lines[i];
        }
        SignChangeEvent event = new SignChangeEvent(new Block("sign of " + player.getName()), player, lines);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            print(player.getName() + " wrote a sign: " + String.join("|", lines));
        }
    }

    /**
     * Runs a command line without its slash, as the sender; an unknown command is told to the
     * sender and gives false.
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        PluginCommand command = pluginManager.getPlugins().stream().map(plugin -> plugin.getCommand(words[0]))
                .filter(found -> found != null).findFirst().orElse(null);
        if (command == null) {
            sender.sendMessage("Unknown command: " + commandLine);
            return false;
        }
        try {
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException e) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Unhandled exception executing '" + commandLine + "'", e);
        }
        return true;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    /**
     * The type argument is ignored and one name list serves every type, whereas Bukkit keeps
     * separate name and IP lists.
     */
    public BanList getBanList(BanList.Type type) {
        return banList;
    }

    public Collection<Player> getOnlinePlayers() {
        return players.values().stream().filter(Player::isOnline).toList();
    }

    /**
     * An online player by name, case-insensitive; a prefix of one online name matches too.
     */
    public Player getPlayer(String name) {
        // Where Bukkit picks the closest of several prefix matches, this returns null when more
        // than one online name starts with the text and none equals it.
        String lower = name.toLowerCase(Locale.ROOT);
        List<Player> matches = getOnlinePlayers().stream()
                .filter(player -> player.getName().toLowerCase(Locale.ROOT).startsWith(lower)).toList();
        return matches.stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst()
                .orElse(matches.size() == 1 ? matches.get(0) : null);
    }

    /**
     * Never null: a player the server has not heard of is made from the name.
     */
    public OfflinePlayer getOfflinePlayer(String name) {
        // An unknown name gives a new, unstored Player on each call, whereas Bukkit's
        // getOfflinePlayer(String) may look the name up and block while doing so.
        Player known = players.get(name.toLowerCase(Locale.ROOT));
        return known != null ? known : new Player(name);
    }
}
