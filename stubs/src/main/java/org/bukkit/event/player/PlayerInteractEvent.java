// Stand-in for the server API: a player's click with the item in hand; handlers may cancel it or deny
// the use of the block and the item.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.ItemStack;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable {

    private final Action action;
    private final ItemStack item;
    private boolean cancelled;
    private Result useInteractedBlock = Result.DEFAULT;
    private Result useItemInHand = Result.DEFAULT;

    public PlayerInteractEvent(Player player, Action action, ItemStack item) {
        super(player);
        this.action = action;
        this.item = item;
    }

    public Action getAction() {
        return action;
    }

    public ItemStack getItem() {
        return item;
    }

    public void setUseInteractedBlock(Result result) {
        this.useInteractedBlock = result;
    }

    public void setUseItemInHand(Result result) {
        this.useItemInHand = result;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public String toString() {
        return "cancelled " + cancelled + ", block use " + useInteractedBlock + ", item use " + useItemInHand;
    }
}
