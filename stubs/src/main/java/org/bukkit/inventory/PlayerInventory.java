// Stand-in for the server API: a player's items; slot 0 is the main hand.
package org.bukkit.inventory;

public class PlayerInventory {

    public static final int SIZE = 36;

    private final ItemStack[] slots = new ItemStack[SIZE];

    public ItemStack getItem(int slot) {
        return slots[slot];
    }

    public ItemStack getItemInMainHand() {
        return slots[0];
    }

    /**
     * The console has no line that fills the off hand, so it stays empty.
     */
    public ItemStack getItemInOffHand() {
        return null;
    }

    /**
     * Each item goes into the first empty slot; an item that finds none is dropped.
     */
    public void addItem(ItemStack... items) {
        for (ItemStack item : items) {
            for (int slot = 0; slot < SIZE; slot++) {
                if (slots[slot] == null) {
                    slots[slot] = item;
                    break;
                }
            }
        }
    }
}
