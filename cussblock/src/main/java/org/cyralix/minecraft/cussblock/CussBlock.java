package org.cyralix.minecraft.cussblock;

import hidden.org.mcstats.Metrics;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.cyralix.minecraft.playerwarn.PlayerWarn;

public class CussBlock extends JavaPlugin implements Listener {
	/**
	 * Shared server logger; logwrite and debugwrite prefix each line with the plugin name.
	 */
	private static final Logger log = Logger.getLogger("Minecraft");
	 
	/**
	 * Standard ANSI foreground colour escapes, added only to console log text; players are
	 * coloured with ChatColor instead.
	 */
	static final String ANSI_BLACK = "\u001B[30m";
	static final String ANSI_RED = "\u001B[31m";
	static final String ANSI_GREEN = "\u001B[32m";
	static final String ANSI_YELLOW = "\u001B[33m";
	static final String ANSI_BLUE = "\u001B[34m";
	static final String ANSI_MAGENTA = "\u001B[35m";
	static final String ANSI_CYAN = "\u001B[36m";
	static final String ANSI_WHITE = "\u001B[37m";
	
	private CussBlock plugin;
	/**
	 * Mirrors the "debug" config value. It is reread on enable, on reload and after setdebug, and
	 * debugwrite prints nothing while it is false.
	 */
	boolean debugon=false;
    private CussWords cw = null;
    /**
     * Set only by getPlayerWarn; while null, offenders get a plain chat message instead of a
     * warning.
     */
    private PlayerWarn playerwarn = null;
    boolean useplayerwarn = false;
    /**
     * Startup failure flag; when true, onEnable disables the plugin before registering anything
     * further.
     */
    boolean loaderror = false;
	String pluginname = "";
	String playerwarninfraction = "cussing";

	@Override
    public void onEnable(){
		plugin = this;
		pluginname = this.getName();
		// Defaults from the bundled config fill in keys missing from the user's file, and
		// saveDefaultConfig writes the file only when none exists yet.
		getConfig().options().copyDefaults(true);
		saveDefaultConfig();
		plugin.debugon = plugin.getConfig().getBoolean("debug", false);	
		logwrite("Debug status: " + plugin.debugon);
		// Register our events
        getServer().getPluginManager().registerEvents(this, this);

        // A Metrics start failure counts as a load error, so the plugin disables itself below.
        try {
            Metrics metrics = new Metrics(this);     
            metrics.start();
        } catch (IOException e) {                   
        	getLogger().info(ANSI_RED + "[Error] " + ANSI_WHITE + "Unable to use metrics: " + e.toString());
        	loaderror = true;
        }
     
        // loaderror is read again right after the store is built; if it is true by then, the store
        // is dropped and the next block disables the plugin.
        if ((!loaderror) && (cw == null)) {
            cw = new CussWords(this);  
            if (loaderror)
            	cw = null;
        }    
        
		if (loaderror) {
			getLogger().info(ANSI_RED + "[Error] " +  ANSI_WHITE + "Disabling plugin due to error.");
			this.getPluginLoader().disablePlugin(this);
			return;
		}

		// Runs after the load checks; it can itself disable the plugin when PlayerWarn is required
		// but absent.
		this.getPlayerWarn();
		logwrite("Plugin enabled!");
    }
    
	@Override
    public void onDisable(){
		// Writes both the main config and the word store so command edits persist; cw is then
		// cleared so the next enable builds a fresh one.
		plugin.saveConfig();
		if (cw != null)
			cw.saveCussConfig();
		cw = null;
		logwrite("Plugin disabled!");
    }
	
	/**
	 * Resolves the PlayerWarn link from "usePlayerWarn" (default true). An instance already found
	 * is kept; otherwise the plugin manager is asked by name, and a missing or disabled PlayerWarn
	 * disables this plugin instead of falling back. With the option off the reference is cleared,
	 * so handlers use the plain message.
	 */
	private void getPlayerWarn() {
		if (getConfig().getBoolean("usePlayerWarn", true)) {
			if (this.playerwarn == null) {
				Plugin playerWarnPlugin = plugin.getServer().getPluginManager().getPlugin("PlayerWarn");
				if (playerWarnPlugin != null && playerWarnPlugin.isEnabled()) {
					playerwarn = (PlayerWarn) playerWarnPlugin;
					logwrite("Found " + playerwarn.getName() + ", and enabled its use.");
				} else {        
					playerwarn = null;
					log.severe("["+ plugin.getName() + "] Disabled since we cannot locate PlayerWarn, and I'm configured to use it.");
					getServer().getPluginManager().disablePlugin(this);
				}
			}			
		} else {
			playerwarn = null;
		}

	}

	/**
	 * Checks the joining player's name, without the bypass permission check the other handlers
	 * use. The kick goes through kickPlayerSync, so it happens on a later server tick rather than
	 * inside this handler.
	 */
	@EventHandler(priority = EventPriority.HIGHEST)
	public void onPlayerLogin(PlayerJoinEvent event) {
		if (!getConfig().getBoolean("monitorLogin", true)) 
			return;

		logwrite("Player Logged On: " + event.getPlayer().getName() + " IP Address: " + event.getPlayer().getAddress().getAddress().getHostAddress());
		if (checkcuss(event.getPlayer().getName())) {
			if (getConfig().getBoolean("logTextToConsole", true)) {
				logwrite("Found a bad word in player name: " + event.getPlayer().getName());
			}
			kickPlayerSync(event.getPlayer(), "[CussBlock] Sorry, your nick looks like it contains a bad word.");
			debugwrite("Cancelled command.");
		}
	}

	@EventHandler(priority = EventPriority.NORMAL)
	public void onPreCommand(PlayerCommandPreprocessEvent event){
		if (!getConfig().getBoolean("monitorCommands", true)) 
			return;
						
		Player sender = event.getPlayer();
		if (sender == null)
			return;
		
		if (sender.hasPermission("cussblock.bypass"))
			return;
		
		// Management commands are skipped so "/cussblock cuss add …" can name a word without
		// itself being blocked.
		if (event.getMessage().startsWith("/cussblock ")) 
			return;

		// With monitorAllCommands off, only commands in monitorCommandList are checked; with it
		// on, every command except those in monitorCommandExemptList. The name is the first
		// space-separated word after the leading slash, so "/msg bob hi" gives "msg", compared
		// case-sensitively by List.contains.
		if (!getConfig().getBoolean("monitorAllCommands", true)) {
			List<String> commands = getConfig().getStringList("monitorCommandList");
			String cmd = event.getMessage();
			if (cmd.startsWith("/")) 
				cmd = cmd.replaceFirst("/", "");
			String[] cmdArr = cmd.split(" ");
			if (!commands.contains(cmdArr[0])) {
				debugwrite("Found in monitorCommandList.");
				return;
			}
		} else {
			List<String> commands = getConfig().getStringList("monitorCommandExemptList");
			String cmd = event.getMessage();
			if (cmd.startsWith("/")) 
				cmd = cmd.replaceFirst("/", "");
			String[] cmdArr = cmd.split(" ");
			if (commands.contains(cmdArr[0])) {
				debugwrite("Found in monitorCommandExemptList.");
				return;
			}			
		}
		
		String senderName = sender.getName();
		String msg = event.getMessage();			
		
		if (checkcuss(msg)) {
			if (getConfig().getBoolean("logTextToConsole", true)) {
				logwrite("Found a bad word in command from " + senderName + ": " + msg);
			}
			// PlayerWarn, when present and enabled, records a warning under the
			// PlayerWarnInfraction name (default "cussing"); otherwise the sender just gets a
			// message. The event is cancelled either way, so the command never runs. The chat and
			// sign handlers respond the same way.
			if ((playerwarn != null) && (playerwarn.isEnabled())) {
        		playerwarn.doWarn(null, "CussBlock", sender.getName(), getConfig().getString("PlayerWarnInfraction", "cussing"), true);
			} else {
				sender.sendMessage(ChatColor.GRAY + "[" + pluginname + "]" + ChatColor.RED + " Do not use cuss words on this server!");		        		
			}
			event.setCancelled(true);								
			debugwrite("Cancelled command from " + senderName + ": " + msg);
		}
	}
	
	/**
	 * Runs at HIGHEST priority, so it sees the message after lower-priority listeners have changed
	 * it. AsyncPlayerChatEvent can fire off the main server thread, so checkcuss and the config
	 * reads here may run there too.
	 */
	@EventHandler(priority = EventPriority.HIGHEST)
	public void onPlayerChat(AsyncPlayerChatEvent event){
		if (!getConfig().getBoolean("monitorChat", true)) {
			debugwrite("NOT configured to monitor chat.");
			return;						
		}
		
		Player sender = event.getPlayer();
		if (sender == null)
			return;
		
		if (sender.hasPermission("cussblock.bypass"))
			return;
		
		String senderName = sender.getName();
		String msg = event.getMessage();			
		
		if (checkcuss(msg)) {
			if (getConfig().getBoolean("logTextToConsole", true)) {
				logwrite("Found a bad word in message from " + senderName + ": " + msg);
			}
			if ((playerwarn != null) && (playerwarn.isEnabled())) {
        		playerwarn.doWarn(null, "CussBlock", sender.getName(), getConfig().getString("PlayerWarnInfraction", "cussing"), true);
			} else {
				sender.sendMessage(ChatColor.GRAY + "[" + pluginname + "]" + ChatColor.RED + " Do not use cuss words on this server!");		        		
			}
			event.setCancelled(true);								
			debugwrite("Cancelled message from " + senderName + ": " + msg);
		}
	}

	/**
	 * ignoreCancelled means a sign change another listener already cancelled is not checked.
	 */
	@EventHandler(ignoreCancelled = true)
	public void onSignChanged(SignChangeEvent event) {
		if (!getConfig().getBoolean("monitorSigns", true)) {
			debugwrite("NOT configured to monitor signs.");
			return;						
		}
		
		Player sender = event.getPlayer();
		if (sender == null)
			return;
		
		if (sender.hasPermission("cussblock.bypass"))
			return;

		String senderName = sender.getName();
		// Each line is followed by ";", so lines "he", "ck", "", "" become "he;ck;;;". A word
		// split across lines therefore only matches if its pattern allows the separator.
		StringBuilder lines = new StringBuilder();
	    for (int i = 0; i < event.getLines().length; i++) {
	    	lines.append(event.getLine(i) + ";");
	    }

		String signMessage = lines.toString();			
		if (checkcuss(signMessage)) {
			if (getConfig().getBoolean("logTextToConsole", true)) {
				logwrite("Found a bad word on sign created by " + senderName + ": " + signMessage);
			}
			if ((playerwarn != null) && (playerwarn.isEnabled())) {
        		playerwarn.doWarn(null, "CussBlock", sender.getName(), getConfig().getString("PlayerWarnInfraction", "cussing"), true);
			} else {
				sender.sendMessage(ChatColor.GRAY + "[" + pluginname + "]" + ChatColor.RED + " Do not use cuss words on this server!");		        		
			}
			event.setCancelled(true);			
			// Besides rejecting the text, the sign block is broken and drops as an item.
			event.getBlock().breakNaturally();
			debugwrite("Cancelled sign placement from " + senderName + ": " + signMessage);
		}
		
	}
	
	/**
	 * Rejoins quoted arguments, then dispatches on args[0]. Each branch checks its own permission
	 * through checkperm, which sends the denial message itself, so a failed check returns true to
	 * avoid usage text. Returning false makes Bukkit show the command's usage.
	 */
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] argsin) {

		debugwrite("Running onCommand from " + sender.getName() + " for " + cmd.getName());
		
    	// Xin reads and Xout writes the same array, compacting it in place; Xout never passes Xin,
    	// so no unread argument is overwritten.
    	int Xin = 0;
    	int Xout = 0;
    	boolean inquotes = false;
 
    	// Rejoin quoted strings into single arguments.
    	for (Xin = 0; Xin < argsin.length; Xin++ ) {
    		if (inquotes) {
    			if ((argsin[Xin].endsWith("\"")) || (argsin[Xin].endsWith("'"))) {
    				inquotes = false;
    				argsin[Xin] = argsin[Xin].substring(0,argsin[Xin].length() - 1);
    				argsin[Xout] += " " + argsin[Xin];
    			} else {
    				argsin[Xout] += " " + argsin[Xin];
    			}
    		} else {
    			if ((argsin[Xin].startsWith("\"")) || (argsin[Xin].startsWith("'"))) {
    				inquotes = true;
    				argsin[Xout] = argsin[Xin].substring(1,argsin[Xin].length());
    				// A single quoted word, such as "heck", closes in the same argument.
    				if ((argsin[Xout].endsWith("\"")) || (argsin[Xout].endsWith("'"))) {
    					inquotes = false;
    					argsin[Xout] = argsin[Xout].substring(0,argsin[Xout].length() - 1);
    				}
    			} else if (Xout != Xin) {
    				argsin[Xout] = argsin[Xin];
    			}
    		}
    		if (!inquotes)
    			Xout++;
    	}
    	
    	// Copy the out array to our args array
		String[] args = new String[Xout];
		System.arraycopy(argsin, 0, args, 0, Xout);

		if (cmd.getName().equalsIgnoreCase("CussBlock")) {
			// Ensures the store exists before any subcommand reads it.
			if (cw == null) {
			    cw = new CussWords(this);            
			}
			if (args.length == 0){
				sender.sendMessage("Use: " + cmd.getName() + " <reload|save|setdebug|cussword|cuss|obfuscation|obs>");
				return false;
			} 
			if (args[0].equalsIgnoreCase("reload")) {
				if (!plugin.checkperm(sender, "cussblock.reload"))
					return true;				
    			// Rereads the config, the debug flag and the PlayerWarn link, then rebuilds the
    			// word store.
    			plugin.reloadConfig();
    			plugin.debugon = plugin.getConfig().getBoolean("debug", false);
				this.getPlayerWarn();
    			cw = new CussWords(this);    			
    			sender.sendMessage(ChatColor.GRAY + "["+ pluginname + "]" + ChatColor.GREEN + " Configuration reloaded.");	
    			return true;
			} else if (args[0].equalsIgnoreCase("save")) {
				if (!plugin.checkperm(sender, "cussblock.save"))
					return true;				
    			plugin.saveConfig();
    			cw.saveCussConfig();
    			sender.sendMessage(ChatColor.GRAY + "["+ pluginname + "]" + ChatColor.GREEN + " Configuration saved.");	
    			return true;
			} else if ((args[0].equalsIgnoreCase("setdebug")) || (args[0].equalsIgnoreCase("sd"))) { 
				if (!plugin.checkperm(sender, "cussblock.setdebug"))
					return true;
				
				if (args.length < 2 || args[1].isEmpty()) {
					plugin.debugwrite("Second parameter is empty");
					return false;
				} else {
					plugin.debugwrite("Setdebug argument: " + args[1]);
				}
				// A value other than on or off leaves the debug setting unchanged, yet the command
				// still returns true.
				if (args[1].equalsIgnoreCase("on")) {
					plugin.getConfig().set("debug", true);
					plugin.saveConfig();			
					sender.sendMessage(ChatColor.GRAY + "["+ pluginname + "]" + ChatColor.GREEN + " Debug now on.");	
				} else if (args[1].equalsIgnoreCase("off")) {
					plugin.getConfig().set("debug", false);
					plugin.saveConfig();					
					sender.sendMessage(ChatColor.GRAY + "["+ pluginname + "]" + ChatColor.GREEN + " Debug now off.");
				}
				plugin.debugon = plugin.getConfig().getBoolean("debug", false);
				return true;
			} else if ((args[0].equalsIgnoreCase("cussword")) || (args[0].equalsIgnoreCase("cuss"))) {
				if (args.length < 2) {
					sender.sendMessage("Use: " + cmd.getName() + " cuss (cussword) <acceptable|accept|acc> <list|add|delete|del>");
					sender.sendMessage("Use: " + cmd.getName() + " cuss <list|add|delete|del>");
					return false;
				} 
				// Prefix management needs at least four arguments, such as "cuss heck acc list",
				// where args[1] names the word and args[3] the action. Shorter input falls through
				// to the list, add and delete checks on args[1].
				if ((args.length > 3) && ((args[2].equalsIgnoreCase("acceptable")) || (args[2].equalsIgnoreCase("accept")) || (args[2].equalsIgnoreCase("acc")))) {
					debugwrite("Action for cuss: " + args[2]);
					String cfgcuss = cw.getString(args[1],"");
					if ((cfgcuss == null) || (cfgcuss.isEmpty())) {
						sender.sendMessage("Sorry, cuss \"" + args[1] + "\" was not found.");						
						return true;
					} else {
						List<String> accList = cw.getStringList(args[1] + ".acceptablePrefixes");									
						if (args[3].equalsIgnoreCase("list")) {
							if (!plugin.checkperm(sender, "cussblock.cussword.list"))
								return true;

							sender.sendMessage(ChatColor.YELLOW + "----- " + ChatColor.WHITE + "Acceptable prefixes for " + args[1] + " " + ChatColor.YELLOW + "------------");
							for (String cussaccept : accList)
								sender.sendMessage("  - " + cussaccept);
						    return true;
						} else if (args[3].equalsIgnoreCase("add")) {
							if (!plugin.checkperm(sender, "cussblock.cussword.add"))
								return true;
							if (args.length < 5) {
								sender.sendMessage("Use: " + cmd.getName() + " cuss (cussword) acc add (prefix)");
								return false;
							}

							// Stored exactly as typed; checkcuss only uses entries of the form
							// offset:regex, such as "1:c".
							accList.add(args[4]);
							cw.set(args[1] + ".acceptablePrefixes", accList);
							cw.saveCussConfig();
							sender.sendMessage("Acceptable prefix added.");
							return true;
						} else if ((args[3].equalsIgnoreCase("delete")) || (args[3].equalsIgnoreCase("del")) || (args[3].equalsIgnoreCase("remove"))) {
							if (!plugin.checkperm(sender, "cussblock.cussword.delete"))
								return true;
							if (args.length < 5) {
								sender.sendMessage("Use: " + cmd.getName() + " cuss (cussword) acc delete (prefix)");
								return false;
							}
							debugwrite("Length of accList: " + accList.size());
							// Only the first case-insensitive match is removed before returning.
							// When nothing matches, it returns true without a message.
							for (int x = 0; x < accList.size();x++) {
								debugwrite("  entry: " + accList.get(x) + " / argument: " + args[4]);
								if (accList.get(x).equalsIgnoreCase(args[4])) {
									debugwrite("Match found!");
									accList.remove(x);
								    // An emptied list is stored as null rather than as an empty
								    // list.
								    if (accList.isEmpty()) 
								    	accList = null;
								    cw.set(args[1] + ".acceptablePrefixes", accList);
								    cw.saveCussConfig();
									sender.sendMessage("Acceptable prefix deleted.");
								    return true;
								}
							}
							return true;
						} else if (args[3].equalsIgnoreCase("clear")) {
							if (!plugin.checkperm(sender, "cussblock.cussword.delete"))
								return true;

						    // Uses the delete permission to remove every prefix of the word at
						    // once.
						    accList.clear();
						    cw.set(args[1] + ".acceptablePrefixes", null);
						    cw.saveCussConfig();
							sender.sendMessage("Acceptable prefix cleared.");
							return true;
						} else {
							sender.sendMessage("Missing parameters.");						
							return false;
						}
					} 
				} else if (args[1].equalsIgnoreCase("list")) {
					if (!plugin.checkperm(sender, "cussblock.cussword.list"))
						return true;
					Set<String> cusses = cw.getKeys(false);
					sender.sendMessage(ChatColor.YELLOW + "------- " + ChatColor.WHITE + "Cuss List " + ChatColor.YELLOW + "----------------------------------------");
					for (String cuss : cusses) {
						String ObfuscateYN = String.valueOf(cw.getBoolean(cuss + ".detectObfuscation", getConfig().getBoolean("UseObfuscation", true))) + " ";
						sender.sendMessage("Obfuscate: " + ObfuscateYN.substring(0,5) + " Cuss: " + cuss);
						List<String> accList = cw.getStringList(cuss + ".acceptablePrefixes");				
						for (String cussaccept : accList)
							sender.sendMessage("  - Acceptable Prefix: " + cussaccept);
					}
					return true;
				} else if (args[1].equalsIgnoreCase("add")) {
					if (!plugin.checkperm(sender, "cussblock.cussword.add"))
						return true;

					if (args.length < 3) {
						sender.sendMessage("Use: " + cmd.getName() + " cuss add (cuss)");
						return false;
					} 
					if ((cw.getString(args[2]) != null) && (!cw.getString(args[2]).isEmpty())) {
						sender.sendMessage("Cuss " + args[2] + " is already in the list.");							
						return true;
					} else {
						cw.set(args[2] + ".acceptablePrefixes", null);
						cw.saveCussConfig();
						sender.sendMessage("Cuss added.");						
						return true;
					} 
				} else if ((args[1].equalsIgnoreCase("delete")) || (args[1].equalsIgnoreCase("del"))) {
					if (!plugin.checkperm(sender, "cussblock.cussword.delete"))
						return true;

					if (args.length < 3) {
						sender.sendMessage("Use: " + cmd.getName() + " cuss delete (cuss)");
						return false;
					} 
					if ((cw.getString(args[2]) == null) || (cw.getString(args[2]).isEmpty())) {
						sender.sendMessage("Sorry, cuss " + args[2] + " was not found.");
						return true;
					}
					cw.set(args[2],null);
					cw.saveCussConfig();
					sender.sendMessage("Cuss deleted.");						
					return true;
				} else {
					sender.sendMessage("Use: " + cmd.getName() + " cuss (cussword) <acceptable|accept|acc> <list|add|delete|del>");						
					return false;
				}
			} else if ((args[0].equalsIgnoreCase("obfuscation")) || (args[0].equalsIgnoreCase("obs"))) {
				if (!plugin.checkperm(sender, "cussblock.obfuscation.list"))
					return true;

				if (args.length < 2) {
					sender.sendMessage("Use: " + cmd.getName() + " obfuscation list");
					return false;
				} else if (args[1].equalsIgnoreCase("list")) {					
					sender.sendMessage(ChatColor.YELLOW + "------- " + ChatColor.WHITE + "Obfuscation List " + ChatColor.YELLOW + "-----------------------------------");						
					for (String obChar : this.getConfig().getConfigurationSection("ObfuscationList").getKeys(false)) {
						String obReplace = getConfig().getString("ObfuscationList." + obChar);
						sender.sendMessage(" " + obChar + ":" + obReplace);						
					}
					return true;
			    } else {
					sender.sendMessage("Use: " + cmd.getName() + " obfuscation list");
					return false;
				}
			}  else {
				sender.sendMessage("No match found for parameter: " + args[0]);						
				return false;
			}
		} else {
			sender.sendMessage("No match found for command: " + cmd.getName());						
			return false;
		}   	
	}

	/**
	 * Returns true at the first occurrence of any stored word that no acceptable prefix excuses.
	 * Only the input text is lowercased; each key's pattern is compiled as a regex exactly as
	 * getCussPattern returns it.
	 */
	private boolean checkcuss(String text) {
		text = text.toLowerCase();
		
		if (cw == null) 
		    cw = new CussWords(this);   
		
		Set<String> cusses = cw.getKeys(false);
		for (String cuss : cusses) {
			debugwrite("Checking cuss: " + cuss.toLowerCase());
			
			String cusspatt = getCussPattern(cuss);
			
			Pattern patt = Pattern.compile(cusspatt);
			
		    Matcher m = patt.matcher(text);
		    boolean matchFound = false;
		    // Every occurrence is examined, so an excused one does not hide a later plain one.
		    // With prefix "1:c", "check heck" excuses the match at 1 but returns true at the match
		    // starting at 6.
		    while (m.find()) {
		    	matchFound = true;
		    	debugwrite("Checking cuss match: " + text.substring(m.start(), m.end()) + ", which starts at " + m.start() + " and ends at " + m.end()); 				    	
		    	List<String> accList = cw.getStringList(cuss + ".acceptablePrefixes");
		    	for (String cussaccept : accList) {
		    		// An entry that is not "offset:regex", such as "cl", has no offset and is skipped.
		    		if (!cussaccept.matches("\\d+:.+"))
		    			continue;
		    		String[] cussAccArr = cussaccept.split(":");					    		
		    		debugwrite("Checking cuss acceptable match: " + cussAccArr[1] + " with offset " + cussAccArr[0]);
		    		// Each acceptable prefix is stored as "offset:regex". Only entries with an
		    		// offset above zero are tested.
		    		if (Integer.parseInt(cussAccArr[0]) > 0) {
		    			// Example: "check" matches "heck" at 1 to 5. With offset 1, newStart is 0
		    			// and the slice "check" is tested against "c" followed by the word
		    			// pattern.
		    			int newStart = m.start() - Integer.parseInt(cussAccArr[0]);
		    			debugwrite("New values start at " + newStart + " and end at " + m.end()); 				    	
		    			// Not enough text before the match for this prefix
		    			if (newStart < 0)
		    				continue;
		    			String cussexp = text.substring(newStart, m.end());
		    			debugwrite("Matching against typed message: " + cussexp); 
		    			// String.matches needs the combined regex to cover the whole slice, from
		    			// offset characters before the match up to its end. Any prefix entry that
		    			// fits clears matchFound.
		    			if (cussexp.matches(cussAccArr[1] + cusspatt)) {
				    		matchFound = false;
		    				debugwrite("Found an acceptable use"); 
		    			}
		    		}
		    	}
		    	if (matchFound) 
		    		return true;
		    }
		} 
		
		return false;
	}
	
	private String getCussPattern(String cuss) {
		if ((this.getConfig().getBoolean("UseObfuscation", true)) && (cw.getBoolean(cuss + ".detectObfuscation", true))) {
			
			debugwrite("Checking cuss: " + cuss.toLowerCase());

			// An empty-string split yields one single-character string per character of the word.
			String[] cussSplit = cuss.split("");
			for (String obChar : this.getConfig().getConfigurationSection("ObfuscationList").getKeys(false)) {
				String obReplace = getConfig().getString("ObfuscationList." + obChar);
				debugwrite("Need to replace " + obChar + " with " + obReplace);
				for (int i = 0; i < cussSplit.length; i++) {
					if ((cussSplit[i].length() == 1) && (cussSplit[i].matches(obChar))) {
						debugwrite("Replacing " + cussSplit[i]);
						cussSplit[i] = obReplace;
					}
				}
			}
			cuss = "";
			for (int i = 0; i < cussSplit.length; i++) {
				cuss += cussSplit[i];				
			}
			debugwrite("New cuss pattern: " + cuss.toLowerCase());
			return cuss;
		} 
		return cuss;
	}

	/**
	 * Always logs, with the plugin name prefixed; like debugwrite, it returns true in every case.
	 */
	boolean logwrite(String LogText) {
		log.info("["+ plugin.getName() +"] " + ANSI_WHITE + LogText);
		return true;
	}

	boolean debugwrite(String LogText) {
		if (!debugon) 
			return true;
		
		log.info("["+ plugin.getName() +"] " + ANSI_YELLOW + "[Debug] " + ANSI_WHITE + LogText);
		return true;
	}

	/**
	 * Only Player senders are tested; the console and other senders always pass. A denied player
	 * is told here, so callers just return.
	 */
	public boolean checkperm(CommandSender sender, String perms) {
		
		debugwrite("Checking to see if " + sender.getName() + " has " + perms);
		
		if (sender instanceof Player) {
			if (sender.hasPermission(perms)) {
				debugwrite(sender.getName() + " has " + perms + ".");							
				return true;
			} else {
				debugwrite(sender.getName() + " does NOT have " + perms + "."); 								
				sender.sendMessage(ChatColor.RED + "You do not have permission to use this command!");
				return false;
			}
		}
		return true;
	}

	/**
	 * scheduleSyncDelayedTask with no delay runs the kick on the main server thread at a later
	 * tick, outside the calling event handler.
	 */
	private void kickPlayerSync(final Player player, final String message) {
        plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
            @Override
            public void run() {
                player.kickPlayer(message);
            }
        });
	}

}
