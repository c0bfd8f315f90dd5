package org.cyralix.minecraft.playerwarn;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Handles /warn. It needs playerwarn.warn, at least two arguments and an online target without
 * playerwarn.immunity. The counting and punishing is done in doWarn.
 */
public class cmdWarnExecutor implements CommandExecutor {

    private final PlayerWarn plugin;
    
    public cmdWarnExecutor(PlayerWarn plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args)
    {

        // Any sender that is not a Player is recorded as "console" in the warner fields and log.
        String WarnSender = "console"; // Sender defaults to "console"
        
        // Check permissions
        if (!(plugin.checkperm(sender, "playerwarn.warn"))) {
            return true;
        }

        if (sender instanceof Player) {
            WarnSender=sender.getName();
        }

        // Only args[0] and args[1] are used. The infraction must be a single word that matches a
        // key under "infractions"; later arguments are ignored.
        if (args.length < 2) {
            plugin.sendPlayerMsg(sender, ChatColor.GRAY + "[" + plugin.pluginname + "] " + ChatColor.RED + "You must specify a player and a warning.");
            sender.sendMessage("Use: /warn <playername> <infraction>");
            return true;
        }
    
        // Only online players are resolved. The resolved name, not the typed one, is passed to
        // doWarn.
        Player target = Bukkit.getServer().getPlayer(args[0]);
        if (target == null) {
            plugin.sendPlayerMsg(sender, ChatColor.GRAY + "[" + plugin.pluginname + "] " + ChatColor.RED + "Can't find and online player matching \"" + args[0] + "\"!");
            return true;
        }
    
        if (target.hasPermission("playerwarn.immunity")) {
            plugin.sendPlayerMsg(sender, ChatColor.GRAY + "[" + plugin.pluginname + "] " + ChatColor.RED + "Sorry, " + args[0] + " is immune to warnings.");
            return true;
        }
    
        // Passing false here keeps the cooldown check active for /warn.
        return doWarn(sender, WarnSender, target.getName(), args[1], false);

    }

    /**
     * Always returns true. player must name an online player, because target is looked up again
     * here and its UUID is used. If notimeout is true, the cooldown check is skipped.
     */
    boolean doWarn(CommandSender sender, String WarnSender, String player, String infraction, Boolean notimeout) {
    
        // Check if input infraction is a formally configured infration
        // If it's not a configured infraction, you can't warn!
        if (!plugin.getConfig().isConfigurationSection("infractions." + infraction)) {
            plugin.sendPlayerMsg(sender, ChatColor.GRAY + "[" + plugin.pluginname + "] " + ChatColor.RED + infraction + " is not a configured infraction.");
            return true;
        }
    
        // Look up the online player
        Player target = Bukkit.getServer().getPlayer(player);
    
        // Get the maximum warning count for this infraction and prepare the counters.
        int WarningCountMax = Integer.valueOf(plugin.getConfig().getString("infractions." + infraction + ".maxwarning"));
        // WarningCountMax above is parsed with Integer.valueOf, so a missing or non-numeric
        // maxwarning throws before anything is set. PunishCount is reused for several reads. Only
        // its last value, the total punish count, picks the punishment level and is reported.
        int WarningCount = 0;
        int gWarningCount = 0;
        int PunishCount = 0;
    
        // Current date-time used for logging and cool-down checks
        Date warnDate = new Date();
        
        // Open up the saved players file for player data storage and retrieval
        PlayerData playerData = new PlayerData(this.plugin, target.getUniqueId());
        
        // Create players file and defaults if they aren't there.
        playerData.createPlayerConfig();
        // The file and its defaults are set up before the first read below.
        playerData.createPlayerDefaults(target.getName());

        // While we have the handle to the save file, update the players name
        // in case it has changed (player name changes don't change UUID, so we don't need to change the save file name)
        playerData.set("playername", target.getName());

        // Set our cool-down check variables and strings
        String warningTooSoonText = "It is too soon to warn " + player + " again";
        String lastWarnDateString;
           // False reads the shared warnings.lastwarndate, and true reads this infraction's date
           // and names the infraction in the refusal.
           if (!plugin.getConfig().getBoolean("WarningCooldownPerInfraction")) {
            // Get very last warning, and warn if it is still too soon
            lastWarnDateString = playerData.getString("warnings.lastwarndate", "");
        } else {
            // Get very last warning for this infraction, and warn if it is still too soon
            lastWarnDateString = playerData.getString("warnings." + infraction + ".lastwarndate", "");
            warningTooSoonText = warningTooSoonText + " for " + infraction;
        }
        plugin.debugwrite("Warning date: " + warnDate);
        plugin.debugwrite("Last warning date: " + lastWarnDateString);

        // An empty string means there is no earlier warning on that key.
        if (!notimeout && lastWarnDateString != "") {
            // Dates are stored with Date.toString() and read back through the Date(String)
            // constructor, so the stored text must stay in that format.
            Date lastWarnDate = new Date(lastWarnDateString);
            // The cooldown is in seconds and defaults to 10. Example: last warning at 12:00:00
            // with 10 gives no warning until 12:00:10, so a warning at 12:00:05 is refused.
            String WarningCooldownSec = plugin.getConfig().getString("WarningCooldownSec", "10");
            // With 0 seconds the until-date equals the last warning, which is not after now, so
            // nothing is refused.
            if (WarningCooldownSec != "0") {
                Calendar calender = Calendar.getInstance();
                calender.setTimeInMillis(lastWarnDate.getTime());
                calender.add(Calendar.SECOND, Integer.parseInt(WarningCooldownSec));
                Date noWarnUntilDate = calender.getTime();
                plugin.debugwrite("No warning until: " + noWarnUntilDate.toString());
                        
                // A warning is refused only when the until-date is strictly later than now. Equal
                // times are allowed.
                if (noWarnUntilDate.compareTo(warnDate) > 0) {
                    // Too soon to warn again!
                    plugin.debugwrite("We are warning too soon.");
                    plugin.sendPlayerMsg(sender, ChatColor.GRAY + "[" + plugin.pluginname + "] " + ChatColor.RED + warningTooSoonText + ".");
                    return true;
                }
            }
        }
        // Previous warning is old enough, or none exist! Let's warn the player!
        // Update the lastwarndate
        playerData.set("warnings.lastwarndate", warnDate.toString());
        // Both the shared and the per-infraction dates are written, whichever setting is in force,
        // so either key is current if the setting changes.
        playerData.set("warnings." + infraction + ".lastwarndate", warnDate.toString());
            
        // Update the rest of the history with latest infraction info
        playerData.set("log." + warnDate.toString() + ".infraction", infraction);
        // Date.toString() contains no '.', so each date is one key under "log". It has second
        // resolution, so two warnings in the same second share one log entry.
        playerData.set("log." + warnDate.toString() + ".warner",WarnSender);
        
        // Increment & update player's total warning count in the players file
        gWarningCount = playerData.getInt("warnings.warncount", 0); // get the warning count
        // The total warning count across all infractions. It is never reset here.
        gWarningCount++;
        playerData.set("warnings.warncount", gWarningCount);

        // Update & store the new warning count for this specific infraction
        WarningCount = playerData.getInt("warnings." + infraction + ".warncount", 0); // get the warning count
        // The per-infraction count that is compared against maxwarning.
        WarningCount++;
        playerData.set("warnings." + infraction + ".warncount", WarningCount);

        // Warn the player
        target.sendMessage(ChatColor.GRAY + "-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-");
        // Shown before any reset, so the punishing warning reads, for example, "3 of 3".
        target.sendMessage(ChatColor.RED + "WARNING: " + ChatColor.WHITE + WarningCount + " of " + WarningCountMax + " for Infraction: " + infraction + ".");
        target.sendMessage(ChatColor.GRAY + "-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-");
        playerData.set("log." + warnDate.toString() + ".count", WarningCount);
        playerData.set("log." + warnDate.toString() + ".maxwarning", WarningCountMax);
        plugin.debugwrite("WarningCount set to " + WarningCount);
        plugin.debugwrite("WarningCountMax set to " + WarningCountMax);
                
        
        // Has it reached or exceeded the maxwarning value for this infraction?
        // If so, punish the user and reset infraction counter, if configured to do so.
        if (WarningCount >= WarningCountMax ) {
            // This is the last warning before punishment. Set the infraction and log to reflect that.
            playerData.set("warnings." + infraction + ".lastwarner",WarnSender);
            playerData.set("warnings.lastwarner",WarnSender);

            // Increment infraction punish & total punish counts
            PunishCount = playerData.getInt("warnings." + infraction + ".punishcount", 0);
            PunishCount++;
            playerData.set("warnings." + infraction + ".punishcount", PunishCount);
            // PunishCount now holds the total punishments across all infractions, and that total
            // selects "punishments.<n>". Example: the first punishment for this infraction but the
            // third overall uses punishments.3.
            PunishCount = playerData.getInt("warnings.punishcount", 0);
            PunishCount++;
            playerData.set("warnings.punishcount", PunishCount);
            
            // Show last punishment date for this infraction and total punishments
            playerData.set("warnings.lastpunishdate", warnDate.toString());
            playerData.set("warnings." + infraction + ".lastpunishdate", warnDate.toString());

            // Reset this infraction counter if config file indicates to reset counts upon punishment. (Default to true)
            if (plugin.getConfig().getBoolean("resetInfractionOnPunish", true)) {
                // If the reset is turned off, the count stays at or above max, so every later
                // warning punishes again. Example with max 3: the fourth warning gives 4 >= 3.
                playerData.set("warnings." + infraction + ".warncount", 0);
            }
            
            // Read config for the punishment matching the current PunishCount
            // If not configured for the level of punishment requested, use "default"
            // Log and Pubicly notify if no punishment is configured for this level
            ConfigurationSection WarningNode = plugin.getConfig().getConfigurationSection("punishments." + PunishCount);
            // A level with no section falls back to "punishments.default".
            if (WarningNode == null) {
                // There is no punishment for the level requested. Use default if there is one.
                WarningNode = plugin.getConfig().getConfigurationSection("punishments.default");
            }
            String WarningPunishment = (WarningNode != null) ? WarningNode.getString("punishment") : null;
            if (WarningNode != null) {
                plugin.debugwrite("Punishment at this level is " + WarningPunishment);
                playerData.set("log." + warnDate.toString() + ".punishment", WarningPunishment);
            } else {
                PlayerWarn.log.severe("[" + plugin.getName() + "] There is no punishment for level " + PunishCount + " nor if there a default configured. Check your config.yml file.");
            }
        
            // Do we have a punishment configured? If not, just notify.
            if (WarningNode == null || WarningPunishment == null || WarningPunishment.equalsIgnoreCase("")) {
                // Inform Warner
                plugin.sendPlayerMsg(sender, ChatColor.GRAY + "[" + plugin.pluginname + "] " + ChatColor.RED + "No punishment set for " + infraction + ".");
                // Inform Warnee
                plugin.sendPlayerMsg(target, ChatColor.GRAY + "[" + plugin.pluginname + "] " + ChatColor.RED + "Consider yourself punished. Even though there is no configured punishment at ths level, further punishments will still apply.");
                // Inform Spymode observers
                plugin.sendSpyMsg(target, ChatColor.GRAY + "[" + plugin.pluginname + "] " + ChatColor.RED + target.getName() + " was not punished at level " + PunishCount + " because there is no configured punishment for this level.");
            } else {
                // Names are matched case-insensitively. A name other than kick, ban, tempban or
                // commands takes no action but is still logged and counted.
                if (WarningPunishment.equalsIgnoreCase("kick")) {
                    // The kick runs on a later tick, after this method has saved the data.
                    kickPlayerSync(target, "[PlayerWarn] Infraction: " + infraction + ". "+ WarningCount + " of " + WarningCountMax);
                    plugin.sendPlayerMsgSpy(sender, ChatColor.GRAY + "[" + plugin.pluginname + "] " + ChatColor.GREEN + "Player " + target.getName() + " has been kicked. (" + WarningCount + " of " + WarningCountMax + " for " + infraction + ")");
                } else if (WarningPunishment.equalsIgnoreCase("ban")) {
                    // Ban the player
                    plugin.debugwrite("Adding to ban list.");
                    // A null expiry makes the ban permanent. The ban source is WarnSender, as the
                    // sender may be null.
                    plugin.getServer().getBanList(BanList.Type.NAME).addBan(target.getName(), "[PlayerWarn] (" + WarningCount + " of " + WarningCountMax + " for " + infraction + ")", null, WarnSender);
                    // Kick the player
                    plugin.debugwrite("Kicking player.");
                    // The ban is added before the kick is scheduled, so the player cannot rejoin
                    // in between.
                    kickPlayerSync(target, "[PlayerWarn] Banned after " + PunishCount + " punishments! Infraction: " + infraction + ". (" + WarningCount + " of " + WarningCountMax + ")");
                    plugin.sendPlayerMsgSpy(sender, ChatColor.GRAY + "[" + plugin.pluginname + "] " + ChatColor.GREEN + "Player " + target.getName() + " has been banned after " + PunishCount + " punishments. (" + WarningCount + " of " + WarningCountMax + " for " + infraction + ")");
                } else if (WarningPunishment.equalsIgnoreCase("tempban")) {
                    // Get punishment count
                    plugin.debugwrite("Punishment count: " + PunishCount);
                    // Get ban time from configuration at this level of punishment
                    String TempBanTimeString = WarningNode.getString("time", "1h");
                    // The format is a number followed by one unit letter, for example "30m". The
                    // default is one hour.
                    plugin.debugwrite("Temp ban time string: " + TempBanTimeString);
                    // Break out the value and interval in to separate variables
                    String TempBanTime = TempBanTimeString.substring(0,TempBanTimeString.length()-1);
                    // Splits off the last character: "90s" becomes "90" and "s".
                    String TempBanTimeInterval = TempBanTimeString.substring(TempBanTime.length());
                    plugin.debugwrite("Temp ban time: " + TempBanTime + " / Interval: " + TempBanTimeInterval);
                    // Convert interval shorthand to unit value for use with the Calendar class
                    int calInterval = Calendar.MINUTE;
                    // "M" is month and "m" is minute, while "y" and "Y" both mean year. An unknown
                    // letter keeps the minute default, so "5x" bans for 5 minutes.
                    plugin.debugwrite("Determinining units for interval: " + TempBanTimeInterval);
                    switch (TempBanTimeInterval) {
                        case "y":
                        case "Y":
                            calInterval = Calendar.YEAR;
                            break;
                        case "M":
                            calInterval = Calendar.MONTH;
                            break;
                        case "d":
                            // Falls through to "h" on purpose after converting to hours: "2d"
                            // becomes 48 hours.
                            TempBanTime = String.valueOf(Integer.parseInt(TempBanTime) * 24);
                        case "h":
                            calInterval = Calendar.HOUR;
                            break;
                        case "m":
                            calInterval = Calendar.MINUTE;
                            break;
                        case "s":
                            calInterval = Calendar.SECOND;
                            break;
                    }
                    plugin.debugwrite("Temp ban time: " + TempBanTime + " / Units: " + calInterval);
                    // Set date/timefor temporary ban expiration
                    Calendar calTempBanTime = new GregorianCalendar();
                    // The expiry counts from now. Example: "1h" issued at 14:00 expires at 15:00.
                    calTempBanTime.add(calInterval, Integer.parseInt(TempBanTime));
                    // Ban the player
                    plugin.debugwrite("Adding to ban list.");
                    plugin.getServer().getBanList(BanList.Type.NAME).addBan(target.getName(), "[PlayerWarn] (" + WarningCount + " of " + WarningCountMax + " for " + infraction + ")", new Date(calTempBanTime.getTimeInMillis()), WarnSender);
                    // Kick the player
                    plugin.debugwrite("Kicking player.");
                    kickPlayerSync(target, "[PlayerWarn] TempBanned " + TempBanTimeString + "! Infraction: " + infraction + ". (" + WarningCount + " of " + WarningCountMax + ")");
                    plugin.sendPlayerMsgSpy(sender, ChatColor.GRAY + "[" + plugin.pluginname + "]" + ChatColor.GREEN + " Player " + target.getName() + " has been tempbanned " + TempBanTimeString +". (" + WarningCount + " of " + WarningCountMax + " for " + infraction + ")");
                    // Logs the converted amount without its unit, so "2d" is stored as "48".
                    playerData.set("log." + warnDate.toString() + ".punishmenttime", TempBanTime);
                } else if (WarningPunishment.equalsIgnoreCase("commands")) {
                    // Use config.yaml to get list of commands, and run them on the player
                    plugin.debugwrite("Running commands.");
                    // Both the <TAG> and %TAG% spellings are substituted, so either form works in
                    // config.
                    List<String> punCommands = WarningNode.getStringList("commands");
                    for (String punCommand : punCommands) {
                        // Look for any <PLAYER> tags and replace them with player name
                        punCommand = punCommand.replaceAll("<PLAYER>", target.getName());
                        punCommand = punCommand.replaceAll("<INFRACTION>", infraction);
                        punCommand = punCommand.replaceAll("<PUNISHMENTS>", String.valueOf(PunishCount));
                        punCommand = punCommand.replaceAll("<WARNINGS>", String.valueOf(WarningCount));
                        punCommand = punCommand.replaceAll("<MAXWARNINGS>", String.valueOf(WarningCountMax));
                        punCommand = punCommand.replaceAll("%PLAYER%", target.getName());
                        punCommand = punCommand.replaceAll("%INFRACTION%", infraction);
                        punCommand = punCommand.replaceAll("%PUNISHMENTS%", String.valueOf(PunishCount));
                        punCommand = punCommand.replaceAll("%WARNINGS%", String.valueOf(WarningCount));
                        punCommand = punCommand.replaceAll("%MAXWARNINGS%", String.valueOf(WarningCountMax));
                        plugin.debugwrite("Commands: Running " + punCommand);
                        // Each command runs immediately, in list order, as the console sender.
                        Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), punCommand);
                    }
                } 
            }
            // Report warn and punishment count so far
            plugin.sendPlayerMsgSpy(sender, ChatColor.GRAY + "[" + plugin.pluginname + "] " + ChatColor.WHITE + "Including now, " + target.getName() + " has been punished " + PunishCount + " time(s).");
        } else {
            // Player has been warned but not yet punished.
            plugin.sendPlayerMsgSpy(sender, ChatColor.GRAY + "[" + plugin.pluginname + "] " + ChatColor.WHITE + "Player " + target.getName() + " has been warned. (" + WarningCount + " of " + WarningCountMax + " for " + infraction + ")");
        }

        // ALL DONE! 
        //  - We've either warned, or warned and punished. Time to clean up and go home!
            
        // Save plugin config and player data
        plugin.saveConfig();
        // Both saves happen only on this path. The cooldown and unknown-infraction returns above
        // exit before this point.
        playerData.savePlayerConfig();
    
        return true;

    }
	
    /**
     * Kicks player after returning to sync.
     *
     * @param player
     * @param message
     */
    private void kickPlayerSync(final Player player, final String message) {
        // Scheduled on the main thread because kickPlayer has to run there. With no delay given,
        // it runs on a following tick.
        plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
            @Override
            public void run() {
                player.kickPlayer(message);
            }
        });

    }
}
