/*
 * Shows a player's warning history from their per-player YAML file to the command sender.
 * onCommand checks playerwarn.log, resolves the one name argument to an OfflinePlayer and opens
 * PlayerData by that player's UUID. It then prints one line per entry under the "log" section,
 * plus a punishment line when one was recorded.
 */
package org.cyralix.minecraft.playerwarn;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public class cmdLogExecutor implements CommandExecutor {

	private final PlayerWarn plugin;

	public cmdLogExecutor(PlayerWarn plugin) { 
		this.plugin = plugin;
	}
	

	
	@Override
	public boolean onCommand(CommandSender sender, Command cmd,
			String label, String[] args) {

		// /log <player>  sends log of warnings
			
			if(!plugin.checkperm(sender, "playerwarn.log")) {
				return true;
			}

			plugin.debugwrite("Argument count: " + args.length);
			
	    	String pName = "console";

	    	// Two or more arguments return false, which shows the usage text. With no argument, a
	    	// console sender gets an explanation and true, while a player gets false.
	    	if (args.length > 1) {
	    		return false;
	    	} else if (args.length == 0) {
	    		if(!(sender instanceof Player)) {
	    			sender.sendMessage(ChatColor.GRAY + "[PlayerWarn]" + ChatColor.RED + "You can't look up the warnings of the console. Please specify a player name.");
	    			return true;
	    		}
	    		return false;
	    	}
	    	
	    	pName = args[0];
	    	// Lookup is by name. pName is then replaced with the name the server reports for that
	    	// player.
	    	OfflinePlayer target = Bukkit.getServer().getOfflinePlayer(pName);
	    	pName = target.getName();

	    	PlayerData playerData = new PlayerData(plugin, target.getUniqueId());
	    	// This creates the file if it is absent and writes defaults only into an empty file.
	    	// The playername update is in memory only; this command never saves, so none of it is
	    	// persisted from here.
	    	playerData.createPlayerConfig();
	    	playerData.createPlayerDefaults(target.getName());
	    	playerData.set("playername", target.getName());

	    	
	    	sender.sendMessage(ChatColor.GRAY + "-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-");
        	sender.sendMessage(ChatColor.YELLOW + "  Log for player " + ChatColor.WHITE + pName);
        	sender.sendMessage(ChatColor.GRAY + "-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-");
	    	

        	// Players without any warnings have no log section yet
        	ConfigurationSection logSection = playerData.getPlayerConfig()
    				.getConfigurationSection("log");
        	// A player without warnings has no "log" section, so only the header and footer are
        	// printed.
        	if (logSection != null) {
        	// Each direct key of "log" is one entry, and the key itself is printed as the entry's
        	// label.
        	for (String logTime : logSection
    				.getKeys(false)) {
        		plugin.debugwrite("Looking at date " + logTime);
        		String logInfraction  = playerData.getString("log."+logTime+".infraction", "Unknown");
        		String logWarner  = playerData.getString("log."+logTime+".warner", "Unknown");
        		String logCount = playerData.getString("log."+logTime+".count", "?");
        		String logPunishment = playerData.getString("log."+logTime+".punishment", "");
        		// An entry without its own maxwarning falls back to the infraction's current value
        		// in the main config. For example, an entry for "spam" with count 2 and
        		// infractions.spam.maxwarning 5 prints "(2 of 5) spam by …".
        		String logMax = playerData.getString("log."+logTime+".maxwarning", plugin.getConfig().getString("infractions."+logInfraction+".maxwarning"));
        		
    			sender.sendMessage(ChatColor.GRAY + logTime + " " 
    					+ ChatColor.GRAY + "(" + ChatColor.WHITE + logCount + " " 
    					+ ChatColor.GRAY + "of " + ChatColor.WHITE + logMax + ChatColor.GRAY + ") "
    					+ ChatColor.RED + logInfraction + ChatColor.GRAY + " by " + ChatColor.BLUE + logWarner
    			);
    			
            	// An empty string, the default when no punishment is stored, means no punishment
            	// line.
            	if(!logPunishment.equals("")) {
            		sender.sendMessage(ChatColor.YELLOW + " - " 
            				+ "Player received punishment: " + ChatColor.RED + " " + logPunishment  
            				);
            		
            	}
    		}
        	}
        	
        	sender.sendMessage(ChatColor.GRAY + "-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-");

        return true;
	}
	
}
