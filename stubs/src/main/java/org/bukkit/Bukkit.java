// Stand-in of the Bukkit API: static access to the running stand-in server.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

public final class Bukkit {
    static Server server;

    public static Server getServer() { return server; }
    public static Server getScheduler() { return server; }
    public static World getWorld(String name) { return server.worlds.get(name); }
    /**
     * The owner is dropped and any size is accepted; Bukkit keeps the owner as holder and requires
     * a multiple of 9.
     */
    public static Inventory createInventory(Object owner, int size, String title) { return new Inventory(size, title); }
    public static OfflinePlayer getOfflinePlayer(String name) { return server.players.containsKey(name) ? server.players.get(name) : new OfflinePlayer(name); }
    public static OfflinePlayer getOfflinePlayer(UUID id) {
        for (Player p : server.players.values()) if (p.getUniqueId().equals(id)) return p;
        return new OfflinePlayer(null, id);
    }
}
