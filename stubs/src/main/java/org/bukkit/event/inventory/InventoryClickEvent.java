// Stand-in of the Bukkit API: a click in an open inventory (its own view).
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent {
    private final Inventory view;
    private final Player whoClicked;
    private final int rawSlot;
    private final ClickType click;
    private final ItemStack currentItem;
    private boolean cancelled;

    public InventoryClickEvent(Inventory view, Player whoClicked, int rawSlot, ClickType click, ItemStack currentItem) { this.view = view; this.whoClicked = whoClicked; this.rawSlot = rawSlot; this.click = click; this.currentItem = currentItem; }
    public Inventory getView() { return view; }
    public Player getWhoClicked() { return whoClicked; }
    public int getRawSlot() { return rawSlot; }
    public ClickType getClick() { return click; }
    public ItemStack getCurrentItem() { return currentItem; }
    /**
     * Has no effect here, since clicks never move items; in Bukkit, cancelling stops the click's
     * item transfer.
     */
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
