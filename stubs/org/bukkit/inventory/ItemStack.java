// Stand-in for the Paper server API, written from ServerConnect's own calls; see README.
package org.bukkit.inventory;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private final Material type;
    /**
     * Never null, so even AIR gets meta here, where Bukkit's getItemMeta gives null.
     */
    private Meta meta = new Meta();

    public ItemStack(Material type) { this.type = type; }

    public Material getType() { return type; }

    /** A copy: changes show on the item only once setItemMeta is called. */
    public ItemMeta getItemMeta() { return meta.copy(); }

    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = ((Meta) itemMeta).copy();
        return true;
    }

    private static final class Meta implements ItemMeta {
        private Component displayName;
        private List<Component> lore = List.of();

        Meta copy() {
            Meta copy = new Meta();
            copy.displayName = displayName;
            copy.lore = lore;
            return copy;
        }

        public Component displayName() { return displayName; }
        public void displayName(Component displayName) { this.displayName = displayName; }
        public List<Component> lore() { return lore; }
        public void lore(List<? extends Component> lore) { this.lore = List.copyOf(lore); }
    }
}
