/*
 * Adds a player warning system to a Bukkit server, with its console log output, permission checks
 * and the /playerwarn admin command. onEnable must run first: it points the plugin field at this
 * instance, loads config defaults, caches the debug flag and registers the join, quit and kick
 * listeners and the /warn and /warnings executors. onCommand routes the warn, warnings and log
 * subcommands to fresh executor instances with the first argument dropped, and handles reload,
 * save, infraction and setdebug itself against the shared config. The executors call back into
 * checkperm, debugwrite and the message helpers.
 */
package org.cyralix.minecraft.playerwarn;

import hidden.org.mcstats.Metrics;

import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class PlayerWarn extends JavaPlugin implements Listener {

	// Log file text colors
	final static Logger log = Logger.getLogger("Minecraft");
	/**
	 * ANSI escape codes for console colouring. logwrite prefixes every line with white, and doWarn
	 * inserts red before an unknown infraction name.
	 */
	final static String ANSI_BLACK = "\u001B[30m";
	final static String ANSI_RED = "\u001B[31m";
	final static String ANSI_GREEN = "\u001B[32m";
	final static String ANSI_YELLOW = "\u001B[33m";
	final static String ANSI_BLUE = "\u001B[34m";
	final static String ANSI_MAGENTA = "\u001B[35m";
	final static String ANSI_CYAN = "\u001B[36m";
	final static String ANSI_WHITE = "\u001B[37m";

	/**
	 * Cached copy of the config's "debug" key. onEnable, reload and setdebug each refresh it, so
	 * debugwrite needs no config lookup.
	 */
	boolean debugon = false;
	/**
	 * Assigned only in onEnable. Every plugin.* call in this class and in the executors depends on
	 * that having run.
	 */
	private PlayerWarn plugin;

	String pluginname = "";

	/**
	 * Always returns true, so it can stand as a command result.
	 */
	boolean logwrite(String LogText) {
		this.getLogger().info(ANSI_WHITE + LogText);
		return true;
	}

	/**
	 * Writes nothing unless debugon is set, but still returns true.
	 */
	boolean debugwrite(String LogText) {
		if (!this.debugon) {
			return true;
		}
		this.getLogger().info(ANSI_WHITE + "[Debug] " + LogText);
		return true;
	}

	public boolean doWarn(Player sender, String WarnSender, String player,
			String infraction, Boolean notimeout) {
		// The cast makes this call resolve to the CommandSender overload instead of calling itself
		// again.
		return doWarn((CommandSender) sender, WarnSender, player, infraction,
				notimeout);
	}

	public boolean doWarn(CommandSender sender, String WarnSender,
			String player, String infraction, Boolean notimeout) {
		this.logwrite(WarnSender + " has sent a warning for " + player
				+ " for infraction: " + infraction);
		// The infraction must exist as a section, for example "infractions.spam". Otherwise the
		// attempt is logged in red and false is returned before any executor is built.
		if (!plugin.getConfig().isConfigurationSection(
				"infractions." + infraction)) {
			plugin.logwrite(ANSI_RED + infraction
					+ " is not a configured infraction.");
			return false;
		}
		cmdWarnExecutor subcmd = new cmdWarnExecutor(plugin);
		return subcmd.doWarn(sender, WarnSender, player, infraction, notimeout);
	}

	// ***********************************************
	// // Plugin Enable
	// ***********************************************

	@Override
	public void onEnable() {
		// Set before the config calls below, which go through plugin.
		this.plugin = this;
		this.pluginname = this.getName();

		// copyDefaults merges the bundled default keys into the loaded config. saveDefaultConfig
		// writes config.yml only if it is missing.
		getConfig().options().copyDefaults(true);
		saveDefaultConfig();

		try {
			Metrics metrics = new Metrics(this);
			metrics.start();
		} catch (IOException e) {
			debugwrite("Unable to use metrics: " + e.toString());
		}

		// Read after the metrics block, so debugwrite inside that catch still sees the initial
		// false.
		plugin.debugon = plugin.getConfig().getBoolean("debug", false);
		
		
		getServer().getPluginManager().registerEvents(this, this);

		// getCommand returns null for a command not declared in plugin.yml, so both names must be
		// declared there.
		this.getCommand("warn").setExecutor(new cmdWarnExecutor(this));
		this.getCommand("warnings").setExecutor(new cmdWarningsExecutor(this));

		logwrite("Plugin enabled!");
	}

	@Override
	public void onDisable() {
		saveDefaultConfig();
		logwrite("Plugin disabled!");
	}


	// ***********************************************
	// // Event Handlers
	// ***********************************************

	@EventHandler
	public void onPlayerLogin(PlayerJoinEvent event) {
		logwrite("Player Logged On: " + event.getPlayer().getName()
				+ " IP Address: "
				+ event.getPlayer().getAddress().getAddress().getHostAddress());

		// Off unless createPlayerDataAtLogin is true. The order matters: create the file, fill in
		// defaults only while it is still empty, then save.
		if(getConfig().getBoolean("createPlayerDataAtLogin", false)) {
			Player player = event.getPlayer();
			PlayerData playerData = new PlayerData(this, player.getUniqueId());
			playerData.createPlayerConfig();
			playerData.createPlayerDefaults(player.getName());
			playerData.savePlayerConfig();
		}
		
	}

	@EventHandler
	public void onPlayerQuit(PlayerQuitEvent event) {
		logwrite("Player Logged Off: " + event.getPlayer().getName());
	}

	@EventHandler
	public void onPlayerKick(PlayerKickEvent event) {
		String Reason = event.getReason();
		logwrite("Player Kicked: " + Reason);
	}

	// ************************************************
	// Commands
	// ************************************************
	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label,
			String[] args) {
		this.debugwrite("Running onCommand from " + sender.getName() + " for "
				+ cmd.getName());

		if (cmd.getName().equalsIgnoreCase("playerwarn")) {

			// With no arguments, a help line is shown only for each permission the sender holds.
			// Passing false means a missing permission gives no error message. Returning false
			// also makes Bukkit show the command's usage text.
			if (args.length == 0) {
				sender.sendMessage(ChatColor.YELLOW + "--------- "
						+ ChatColor.WHITE + "Help: " + this.getName()
						+ ChatColor.YELLOW + " ----------------------");
				if (plugin.checkperm(sender, "playerwarn.warn", false)) {
					sender.sendMessage(ChatColor.GOLD + "/playerwarn warn: "
							+ ChatColor.WHITE + "alias to /warn: warns a player");
				}
				if (plugin.checkperm(sender, "playerwarn.warnings", false)) {
					sender.sendMessage(ChatColor.GOLD
							+ "/playerwarn warnings [playername]: "
							+ ChatColor.WHITE
							+ "alias to /warnings: lists warnings of a player or self");
				}
				if (plugin.checkperm(sender, "playerwarn.log", false)) {
					sender.sendMessage(ChatColor.GOLD
							+ "/playerwarn log <playername>: " + ChatColor.WHITE
							+ "show wanring history of a player");
				}
				if (plugin.checkperm(sender, "playerwarn.reload", false)) {
					sender.sendMessage(ChatColor.GOLD + "/playerwarn reload: "
							+ ChatColor.WHITE + "reloads configuration");
				}

				if (plugin.checkperm(sender, "playerwarn.save", false)) {
					sender.sendMessage(ChatColor.GOLD + "/playerwarn save: "
							+ ChatColor.WHITE + "saves configuration");
				}

				if (plugin.checkperm(sender, "playerwarn.infraction", false)) {
					sender.sendMessage(ChatColor.GOLD
							+ "/playerwarn infraction <list|set|del|delete>: "
							+ ChatColor.WHITE + "infraction management");
				}

				if (plugin.checkperm(sender, "playerwarn.setdebug", false)) {
					sender.sendMessage(ChatColor.GOLD
							+ "/playerwarn setdebug <on|off>: " + ChatColor.WHITE
							+ "turn debugging on or off");
				}
				return false;
			}

			if (args[0].equalsIgnoreCase("warn")) {

				// Only the exact form "warn <player> <infraction>" is accepted. copyOfRange drops
				// "warn", so the executor receives [player, infraction].
				if (args.length == 3) {
					cmdWarnExecutor subcmd = new cmdWarnExecutor(plugin);
					return subcmd.onCommand(sender, cmd, label,
							Arrays.copyOfRange(args, 1, args.length));
				} else {
					sender.sendMessage("Use: /warn <playername> <infraction>");
					return false;
				}
			}
			if (args[0].equalsIgnoreCase("warnings")) {
				// "warnings" alone passes an empty array to the executor; "warnings Name" passes
				// [Name].
				if (1 <= args.length && args.length <= 2) {
					cmdWarningsExecutor subcmd = new cmdWarningsExecutor(plugin);
					return subcmd.onCommand(sender, cmd, label,
							Arrays.copyOfRange(args, 1, args.length));
				} else {
					sender.sendMessage("Use: /warnings [playername]");
					return false;
				}

			}

			if (args[0].equalsIgnoreCase("log")) {
				if (args.length == 2) {
					cmdLogExecutor subcmd = new cmdLogExecutor(plugin);
					return subcmd.onCommand(sender, cmd, label,
							Arrays.copyOfRange(args, 1, args.length));
				} else {
					sender.sendMessage("Use: /playerwarn log <playername>");
					return false;
				}
			}

			
			// Here the argument count is checked before the permission. reloadConfig replaces the
			// cached config, so debugon is read again from the new copy.
			if (args[0].equalsIgnoreCase("reload")) {
				if (args.length > 1) {
					sender.sendMessage("Use: /playerwarn reload");
					return false;
				}
				if (!plugin.checkperm(sender, "playerwarn.reload")) {
					return true;
				}

				this.reloadConfig();
				plugin.debugon = plugin.getConfig()
						.getBoolean("debug", false);

				sender.sendMessage(ChatColor.GRAY + "[" + this.pluginname + "]"
						+ ChatColor.GREEN + " Configuration reloaded.");
				return true;
			}
			
			if (args[0].equalsIgnoreCase("save")) {
				if (args.length > 1) {
					sender.sendMessage("Use: /playerwarn save");
					return false;
				}
				if (!plugin.checkperm(sender, "playerwarn.save")) {
					return true;
				}

				this.saveConfig();
				sender.sendMessage(ChatColor.GRAY + "[" + this.pluginname + "]"
						+ ChatColor.GREEN + " Configuration saved.");
				return true;
				
			}

			// "infraction" with no further argument, or with an unknown one, falls through to the
			// usage message below.
			if (args[0].equalsIgnoreCase("infraction")) {
				if (args.length > 1) {
					if (args[1].equalsIgnoreCase("list")) {

						if (!plugin.checkperm(sender,
								"playerwarn.infraction.list")) {
							return true;
						}

						sender.sendMessage("Infraction list:");
						sender.sendMessage(ChatColor.YELLOW + "------ "
								+ ChatColor.WHITE + "["
								+ plugin.getName()
								+ ChatColor.YELLOW
								+ "] Infraction List ------");
						// getKeys(false) lists only the direct children of "infractions", one line
						// per infraction name. A config without that section makes
						// getConfigurationSection return null.
						for (String infraction : getConfig()
								.getConfigurationSection("infractions")
								.getKeys(false)) {

							sender.sendMessage(ChatColor.YELLOW
									+ infraction + ChatColor.WHITE
									+ "("
									+ ChatColor.GRAY + "maxwarning: "
									+ getConfig().getString(
											"infractions."
													+ infraction
													+ ".maxwarning")
									 + ChatColor.WHITE + ")");
						}
						return true;

					}

					if (args[1].equalsIgnoreCase("set")) {

						// The set subcommand is guarded by the playerwarn.infraction.add
						// permission. It is checked before the argument count.
						if (!plugin.checkperm(sender,
								"playerwarn.infraction.add")) {
							return true;
						}

						// Expects "infraction set <name> <maxwarning>". A non-numeric maxwarning
						// gets the usage message, and nothing is set.
						if (args.length != 4) {
							sender.sendMessage("Use: /playerwarn infraction set <infraction> <maxwarning>");
							return false;
						}

						try {
							// Integer.valueOf rejects text such as "five" before anything is
							// written. "set spam 3" stores infractions.spam.maxwarning = 3 and
							// then saves.
							getConfig().set(
									"infractions." + args[2] + ".maxwarning",
									Integer.valueOf(args[3]));
						} catch (NumberFormatException e) {
							sender.sendMessage("Use: /playerwarn infraction set <infraction> <maxwarning>");
							return false;
						}
						plugin.saveConfig();

						sender.sendMessage("Infraction '" + args[2]
								+ "' set with maxwarning " + args[3]);
						return true;
					}

					if (args[1].equalsIgnoreCase("del")
							|| args[1].equalsIgnoreCase("delete")) {
						// Unlike set, delete checks the argument count before the permission.
						if (args.length != 3) {
							sender.sendMessage("Use: /playerwarn infraction "
									+ args[1] + " <infraction>");
							return false;
						}

						if (!plugin.checkperm(sender,
								"playerwarn.infraction.delete")) {
							return true;
						}

						// Setting a path to null removes the whole infraction section, including
						// maxwarning.
						getConfig().set("infractions." + args[2], null);

						plugin.saveConfig();
						sender.sendMessage("Infraction '" + args[2]
								+ "' deleted.");
						return true;
					}

				}
				sender.sendMessage("Use: /playerwarn infraction <list|set|del|delete>");
				return false;

			}		

			// "sd" is a short alias. Here the permission is checked before the argument count.
			if (args[0].equalsIgnoreCase("setdebug") || args[0].equalsIgnoreCase("sd")) {

				if (!plugin.checkperm(sender, "playerwarn.setdebug")) {
					return true;
				}

				if (args.length < 2) {
					plugin.debugwrite("Second parameter is empty");
					sender.sendMessage("Use: /playerwarn setdebug <on|off>");
					return false;
				}
				plugin.debugwrite("Setdebug argument: " + args[1]);

				// Only "on" and "off" change the stored value. Any other word leaves config and
				// debugon as they were and still returns true.
				if (args[1].equalsIgnoreCase("on")) {
					plugin.getConfig().set("debug", true);
					plugin.saveConfig();

					sender.sendMessage(ChatColor.GRAY + "[" + this.pluginname
							+ "]" + ChatColor.GREEN + " Debug now on.");
				}

				if (args[1].equalsIgnoreCase("off")) {
					plugin.getConfig().set("debug", false);
					plugin.saveConfig();

					sender.sendMessage(ChatColor.GRAY + "[" + this.pluginname
							+ "]" + ChatColor.GREEN + " Debug now off.");
				}

				// Read back from the config so the cached flag matches what was saved.
				plugin.debugon = plugin.getConfig()
						.getBoolean("debug", false);

				return true;
			}

		

		} // Main if 'playerwarn'

		// If no match found.
		return false;
	}

	/**
	 * Only Player senders are tested with hasPermission. Other senders pass. replyerror decides
	 * whether a refused player sees the red message.
	 */
	boolean checkperm(CommandSender sender, String perms, Boolean replyerror) {
		this.debugwrite("Checking to see if " + sender.getName() + " has "
				+ perms);

		Player senderp = getServer().getPlayer(sender.getName());
		if (sender instanceof Player) {
			if (senderp.hasPermission(perms)) {
				this.debugwrite(sender.getName() + " has " + perms + ".");
				return true;
			} else {
				this.debugwrite(sender.getName() + " does NOT have " + perms
						+ ".");
				if (replyerror) {
					sender.sendMessage(ChatColor.RED
							+ "You do not have permission to use this command!");
				}
				return false;
			}

		} else {
			// Non-player senders (e.g. the console) always have permission.
			return true;
		}
	}

	/**
	 * The usual form for command guards, which tells refused players why.
	 */
	boolean checkperm(CommandSender sender, String perms) {
		return checkperm(sender, perms, true);
	}

	// Send spy message to everyone with playerwarn.spy permission
	void sendSpyMsg(Player target, String msg) {
		// Examine players
		for (Player otherPlayer : plugin.getServer().getOnlinePlayers()) {
			// Each online player holding playerwarn.spy gets msg prefixed with "(spy:" and the
			// target's name. The second condition compares the two names.
			if (otherPlayer instanceof Player) {
				this.debugwrite("[" + this.pluginname + "] Checking player "
						+ otherPlayer.getName() + " for spy permission.");
				if (otherPlayer.hasPermission("playerwarn.spy")
						&& (target.getName() != otherPlayer.getName())) {
					otherPlayer.sendMessage(ChatColor.YELLOW + "(spy:"
							+ target.getName() + ") " + msg);
				}
			}
		}

	}

	/**
	 * Same as the Player overload, so spy copies can also be sent for console or other non-player
	 * targets.
	 */
	void sendSpyMsg(CommandSender target, String msg) {
		// Examine players
		for (Player otherPlayer : plugin.getServer().getOnlinePlayers()) {
			if (otherPlayer instanceof Player) {
				this.debugwrite("[" + this.pluginname + "] Checking player "
						+ otherPlayer.getName() + " for spy permission.");
				if (otherPlayer.hasPermission("playerwarn.spy")
						&& (target.getName() != otherPlayer.getName())) {
					otherPlayer.sendMessage(ChatColor.YELLOW + "(spy:"
							+ target.getName() + ") " + msg);
				}
			}
		}

	}

	void sendPlayerMsg(Player target, String msg) {
		// A null target is skipped, so nothing is sent and no exception is raised.
		if (target == null) {
			return;
		}
		target.sendMessage(msg);
	}

	void sendPlayerMsg(CommandSender target, String msg) {
		if (target == null) {
			return;
		}

		target.sendMessage(msg);
	}

	/**
	 * The target receives msg first, then the spy copies go out through sendSpyMsg.
	 */
	void sendPlayerMsgSpy(Player target, String msg) {
		if (target == null) {
			return;
		}

		target.sendMessage(msg);
		sendSpyMsg(target, msg);
	}

	void sendPlayerMsgSpy(CommandSender target, String msg) {
		if (target == null) {
			return;
		}

		target.sendMessage(msg);
		sendSpyMsg(target, msg);
	}

}
