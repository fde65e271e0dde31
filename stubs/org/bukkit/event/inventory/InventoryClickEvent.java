// Stand-in for the Paper server API, written from ServerConnect's own calls; see README.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event {
    private final InventoryView view;
    private final HumanEntity whoClicked;
    private final int rawSlot;
    private final ItemStack currentItem;
    private boolean cancelled;

    /**
     * Bukkit's constructor takes slot type, click and action; here the raw slot and item are
     * passed in.
     */
    public InventoryClickEvent(InventoryView view, HumanEntity whoClicked, int rawSlot, ItemStack currentItem) {
        this.view = view;
        this.whoClicked = whoClicked;
        this.rawSlot = rawSlot;
        this.currentItem = currentItem;
    }

    public InventoryView getView() { return view; }
    public HumanEntity getWhoClicked() { return whoClicked; }
    public int getRawSlot() { return rawSlot; }
    public ItemStack getCurrentItem() { return currentItem; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
