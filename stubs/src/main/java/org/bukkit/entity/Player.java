// Stand-in for the Bukkit API's Player: a player of the stand-in server, on line or not, with its
// op status and granted permission nodes. Its UUID is the one an offline-mode server gives.
package org.bukkit.entity;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerKickEvent;

public class Player implements CommandSender, OfflinePlayer {

    private final String name;
    private final Set<String> permissions = new HashSet<>();
    private boolean op;
    private boolean online;

    public Player(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public InetSocketAddress getAddress() {
        // A fixed loopback address and port, unlike Bukkit, where this is the player's own
        // connection.
        return new InetSocketAddress(InetAddress.getLoopbackAddress(), 25565);
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public void addPermission(String node) {
        permissions.add(node);
    }

    @Override
    public boolean hasPermission(String node) {
        // Ops pass every check here; in Bukkit an op lacks nodes that default to false, and anyone
        // holds nodes that default to true.
        return op || permissions.contains(node);
    }

    @Override
    public void sendMessage(String message) {
        Bukkit.getServer().print("[" + name + "] " + message);
    }

    public void kickPlayer(String message) {
        if (!online) {
            return;
        }
        Bukkit.getServer().getPluginManager().callEvent(new PlayerKickEvent(this, message));
        online = false;
        Bukkit.getServer().print(name + " was kicked: " + message);
    }
}
