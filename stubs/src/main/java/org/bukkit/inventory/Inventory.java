// Stand-in for the server API: a menu with a title and numbered slots.
package org.bukkit.inventory;

public class Inventory {

    private final String title;
    private final ItemStack[] slots;

    public Inventory(int size, String title) {
        this.title = title;
        this.slots = new ItemStack[size];
    }

    public String getTitle() {
        return title;
    }

    public int getSize() {
        return slots.length;
    }

    public ItemStack getItem(int slot) {
        return slots[slot];
    }

    public void setItem(int slot, ItemStack item) {
        slots[slot] = item;
    }
}
