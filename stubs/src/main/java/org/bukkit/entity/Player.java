// Stand-in for the server API: an online player. What it is sent and each menu it opens are printed.
package org.bukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;

public class Player extends HumanEntity implements OfflinePlayer, CommandSender {

    private final PlayerInventory inventory = new PlayerInventory();
    private InventoryView openInventory;
    private boolean sneaking;

    public Player(String name, Location location) {
        super(name, Server.offlineUuid(name), location);
    }

    @Override
    public void sendMessage(String message) {
        Bukkit.getServer().print("[" + getName() + "] " + ChatColor.stripColor(message));
    }

    /**
     * Operators hold every permission, other players none.
     */
    @Override
    public boolean hasPermission(String permission) {
        return Bukkit.getServer().isOp(getName());
    }

    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    /**
     * Null when no menu is open, where Bukkit gives a view of the player's own inventory.
     */
    public InventoryView getOpenInventory() {
        return openInventory;
    }

    /**
     * Prints the title, then each slot that holds more than a blank filler item.
     */
    public void openInventory(Inventory menu) {
        // Returns nothing, where Bukkit returns the opened view.
        openInventory = new InventoryView(menu);
        StringBuilder text = new StringBuilder("[" + getName() + "] opened menu \"" + ChatColor.stripColor(menu.getTitle())
                + "\" (" + menu.getSize() + " slots)");
        for (int slot = 0; slot < menu.getSize(); slot++) {
            ItemStack item = menu.getItem(slot);
            ItemMeta meta = item == null ? null : item.getItemMeta();
            boolean filler = meta != null && (meta.getDisplayName() == null || meta.getDisplayName().isBlank())
                    && meta.getLore().isEmpty();
            if (item != null && !filler) {
                text.append(System.lineSeparator()).append("  ").append(slot).append(": ").append(item);
            }
        }
        Bukkit.getServer().print(text.toString());
    }

    public void closeInventory() {
        // Fires no close event, unlike Bukkit.
        openInventory = null;
    }

    public <T extends Entity> T launchProjectile(Class<T> type) {
        // Always an Arrow, so a request for any other type fails at the cast.
        Arrow arrow = new Arrow(this, getEyeLocation());
        Bukkit.getServer().launched(arrow);
        return type.cast(arrow);
    }
}
