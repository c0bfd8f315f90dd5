package org.cyralix.minecraft.playerwarn;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 *  Storing and reading PlayerData objects
 *  Use:
 *  .PlayerData (PlayerWarn instance, UUID of the data)
 *  .createPlayerConfig()   Creates an otherwise empty playerdata file
 *  .createPlayerDefaults(String <Player Name>)   Writes basic player metadata to the file.
 *  .set("variable path", Object value)
 *  .savePlayerConfig()
 *  
 *  .getInt("variable path", int default)
 *  .getString("variable path", String default)
 * 
 */


public class PlayerData {

	private final PlayerWarn plugin;
	private UUID u;
	private File pData;
	private FileConfiguration pDataConfig;

	/**
	 * Ensures the plugin folder and its userdata subfolder exist, then loads this player's file. A
	 * missing file loads as an empty configuration. Each directory is made with mkdir, so the
	 * parent must be created first.
	 */
	public PlayerData(PlayerWarn mainclass, UUID u) {
		this.plugin = mainclass;
		this.u = u;

		if (!plugin.getDataFolder().exists()) {
			plugin.getDataFolder().mkdir();
		}
		File pDir = new File(plugin.getDataFolder() + "/userdata");
		if (!pDir.exists()) {
			pDir.mkdir();
		}
		pData = new File(plugin.getDataFolder() + "/userdata/" + u + ".yml");
		pDataConfig = YamlConfiguration.loadConfiguration(pData);
		
		
	}

	public FileConfiguration getPlayerConfig() {
		return this.pDataConfig;
	}

	/**
	 * IO errors are only printed, so a caller cannot tell whether the save succeeded.
	 */
	public void savePlayerConfig() {
		try {
			getPlayerConfig().save(pData);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void createPlayerConfig() {

		try {
			pData.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	
	public void createPlayerDefaults(String playername) {
		// Checks the length on disk, not in memory. Any existing content leaves stored counts
		// untouched. Only an empty or new file gets the defaults.
		if(this.pData.length() > 0L) {
			return;
		}
		this.pDataConfig.set("playername", playername);
		this.pDataConfig.set("warnings.warncount", 0);
		this.pDataConfig.set("warnings.punishcount", 0);

	};
	
	public int getInt(String path, int value) {
	    return this.pDataConfig.getInt(path, value);
	}

	public String getString(String path, String value) {
	    return this.pDataConfig.getString(path, value);
	}
	
	public void set(String path, Object value) {
		this.pDataConfig.set(path, value);
	}
	
}
