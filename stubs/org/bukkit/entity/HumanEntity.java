// Stand-in for the Paper server API, written from ServerConnect's own calls; see README.
package org.bukkit.entity;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public interface HumanEntity {
    String getName();
    InventoryView openInventory(Inventory inventory);
}
