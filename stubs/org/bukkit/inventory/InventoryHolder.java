// Stand-in for the Paper server API, written from ServerConnect's own calls; see README.
package org.bukkit.inventory;

public interface InventoryHolder {}
