// Stand-in for the server API: an amount of one material with optional meta, which is copied in and out.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {

    private final Material type;
    private int amount = 1;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this.type = type;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public boolean hasItemMeta() {
        return meta != null;
    }

    /**
     * A copy of the meta, or fresh meta for the material; AIR has none.
     */
    public ItemMeta getItemMeta() {
        if (type == Material.AIR) {
            return null;
        }
        return meta != null ? meta.clone() : ItemMeta.forMaterial(type);
    }

    public void setItemMeta(ItemMeta itemMeta) {
        this.meta = itemMeta == null ? null : itemMeta.clone();
    }

    @Override
    public String toString() {
        return type + " x" + amount + (meta == null ? "" : meta.toString());
    }
}
