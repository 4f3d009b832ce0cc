// Stand-in for the server API: a click on a slot of an open menu.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event implements Cancellable {

    private final InventoryView view;
    private final HumanEntity whoClicked;
    private final int slot;
    private boolean cancelled;

    public InventoryClickEvent(InventoryView view, HumanEntity whoClicked, int slot) {
        this.view = view;
        this.whoClicked = whoClicked;
        this.slot = slot;
    }

    public InventoryView getView() {
        return view;
    }

    public HumanEntity getWhoClicked() {
        return whoClicked;
    }

    public ItemStack getCurrentItem() {
        Inventory menu = view.getTopInventory();
        // Slots past the menu give null here, where Bukkit would read the player's own inventory
        // below it.
        return slot >= 0 && slot < menu.getSize() ? menu.getItem(slot) : null;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
