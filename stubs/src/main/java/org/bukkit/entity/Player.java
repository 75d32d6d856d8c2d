// Stand-in of the Bukkit API: a player; what it is shown is printed.
package org.bukkit.entity;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class Player extends OfflinePlayer implements CommandSender {
    public Location location;
    public boolean online = true, op;
    public final Set<String> permissions = new HashSet<>();
    public Inventory view;

    public Player(String name, Location location) { super(name); this.location = location; }
    private void show(String line) { System.out.println("[" + getName() + "] " + line); }
    public Location getLocation() { return location; }
    public World getWorld() { return location.getWorld(); }
    public boolean isOnline() { return online; }
    /**
     * Ops pass every node here; in Bukkit an op lacks nodes declared with default false.
     */
    @Override public boolean hasPermission(String node) { return op || permissions.contains(node); }
    @Override public void sendMessage(String message) { show(message); }
    public void playSound(Location at, Sound sound, float volume, float pitch) { show("sound " + sound); }
    /**
     * No PlayerTeleportEvent fires and nothing is returned; Bukkit's teleport fires that event and
     * returns whether it succeeded.
     */
    public void teleport(Location to) { location = to; show("teleported to " + to.getWorld().getName() + " " + to.getX() + " " + to.getY() + " " + to.getZ()); }
    public void closeInventory() { if (view != null) show("closes the menu"); view = null; }

    public void openInventory(Inventory inventory) {
        view = inventory;
        show("opens \"" + inventory.getTitle() + "\"");
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null) continue;
            ItemMeta meta = item.getItemMeta();
            System.out.println("  " + slot + " " + item.getType() + (meta == null ? "" : " \"" + meta.getDisplayName() + "\" " + String.join(" | ", meta.getLore())));
        }
    }
}
