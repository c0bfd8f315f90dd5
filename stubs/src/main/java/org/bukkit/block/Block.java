// Stand-in for the Bukkit API's Block: only a sign, which can be broken.
package org.bukkit.block;

import org.bukkit.Bukkit;

public class Block {

    private final String description;

    public Block(String description) {
        this.description = description;
    }

    public boolean breakNaturally() {
        Bukkit.getServer().print("The " + description + " broke and dropped as an item");
        return true;
    }
}
