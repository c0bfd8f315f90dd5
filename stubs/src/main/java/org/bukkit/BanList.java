// Stand-in for the Bukkit API's ban list: bans by name, each until its expiry (null: for ever).
package org.bukkit;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class BanList {

    public enum Type {
        NAME
    }

    private final Server server;
    private final Map<String, Date> expiries = new HashMap<>();

    BanList(Server server) {
        this.server = server;
    }

    /**
     * Returns nothing and prints the ban, where Bukkit's addBan gives back the new BanEntry.
     */
    public void addBan(String target, String reason, Date expires, String source) {
        expiries.put(target.toLowerCase(Locale.ROOT), expires);
        server.print("Banned " + target + (expires == null ? " for ever" : " until " + expires.toInstant())
                + " by " + source + ": " + reason);
    }

    public boolean isBanned(String target) {
        String key = target.toLowerCase(Locale.ROOT);
        return expiries.containsKey(key) && (expiries.get(key) == null || expiries.get(key).after(new Date()));
    }
}
