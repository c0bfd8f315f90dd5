// Stand-in for the Bukkit API's chat colours: each is the section sign and its code letter.
package org.bukkit;

public enum ChatColor {
    BLUE('9'), GOLD('6'), GRAY('7'), GREEN('a'), RED('c'), WHITE('f'), YELLOW('e');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00A7" + code;
    }
}
