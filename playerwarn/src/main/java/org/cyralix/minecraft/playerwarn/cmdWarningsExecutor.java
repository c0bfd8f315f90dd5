package org.cyralix.minecraft.playerwarn;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Handles /warnings [player]. With no argument it shows the sender's own record. A name needs
 * playerwarn.warnings.others. More than one argument returns false.
 */
public class cmdWarningsExecutor implements CommandExecutor {

    private PlayerWarn plugin;
    
    public cmdWarningsExecutor(PlayerWarn plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args)
    {
    
        // Check permissions
        if (!plugin.checkperm(sender, "playerwarn.warnings")) {
            return true;
        }
    
        // The console is refused below when no name is given, so "console" is never looked up.
        String pName = "console";
        if (sender instanceof Player) {
            pName = sender.getName();
        }
        plugin.debugwrite("Argument count: " + args.length);
        
        // Returning false makes Bukkit show the command's usage text.
        if (args.length > 1) {
            return false;
        }
        
        if (args.length == 0)
        {
            if (!(sender instanceof Player))
            {
                sender.sendMessage(ChatColor.GRAY + "[PlayerWarn]" + ChatColor.RED + "You can't look up the warnings of the console. Please specify a player name.");
                return true;
            }
        }
        else
        {
            if (!(plugin.checkperm(sender, "playerwarn.warnings.others")))
            {
                return true;
            }
            pName = args[0];
            OfflinePlayer target = Bukkit.getServer().getOfflinePlayer(pName);
            if (target == null) {
                sender.sendMessage(ChatColor.GRAY + "[PlayerWarn]" + ChatColor.RED + " " + args[0] + " is not online!");
                return false;
            }
        }
        
        OfflinePlayer target = Bukkit.getServer().getOfflinePlayer(pName);
        pName = target.getName();
        // Looking up a player creates the data file and defaults if they do not exist yet.
        PlayerData playerData = new PlayerData(this.plugin, target.getUniqueId());
        playerData.createPlayerConfig();
        // Make sure player exists
        playerData.createPlayerDefaults(target.getName());

        // While we have the handle to the save file, update the players name
        // in case it has changed (player name changes don't change UUID, so we don't need to change the save file name)
        playerData.set("playername", target.getName());
        
                    
        // Send some useful output!
        sender.sendMessage(ChatColor.GRAY + "-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-");
        sender.sendMessage("  Warnings for player " + pName);
        sender.sendMessage(ChatColor.GRAY + "-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-");
        sender.sendMessage("Current counts:");
                        
        // Send current counts
        for(String infraction:plugin.getConfig().getConfigurationSection("infractions").getKeys(false)) {
            plugin.debugwrite("Looking at infraction " + infraction);
            // Get the maxium number of warning for this infraction
            String MaxCount = plugin.getConfig().getString("infractions." + infraction + ".maxwarning");
            // Get the current warning level for this infraction     
            String CurrCount = playerData.getString("warnings." + infraction + ".warncount","0");
            sender.sendMessage("   (" + CurrCount + " of " + MaxCount + ") " + infraction);
        }

        // Send total warning count
        sender.sendMessage(ChatColor.YELLOW + "   " + playerData.getString("warnings.warncount","0") + " total warnings in history.");
        
        // Send total punish count
        sender.sendMessage(ChatColor.GRAY + "-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-");
        sender.sendMessage("  Total punishments: " + playerData.getString("warnings.punishcount","0"));
        
        return true;
    }
}
