/*
 * Locks the plugin's three menus against item movement and routes their clicks. A view is
 * recognised only by its title, checked against the class selection, skill tree and respec
 * confirmation GUIs in that order. The first match cancels the click and passes the clicked item
 * to that GUI's handler. Drags in any of these views are simply cancelled.
 */
package cz.brinodex.dynamicclasses.listeners;

import cz.brinodex.dynamicclasses.DynamicClasses;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;

public class GUIListener implements Listener {

    private final DynamicClasses plugin;

    public GUIListener(DynamicClasses plugin) {
        this.plugin = plugin;
    }

    @EventHandler(ignoreCancelled = true)
    public void onInventoryClick(InventoryClickEvent event) {
        // Only players are routed; any other clicker is left untouched.
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        String title = event.getView().getTitle();
        if (plugin.getClassSelectGUI().isClassSelectTitle(title)) {
            event.setCancelled(true);
            plugin.getClassSelectGUI().handleClick(player, event.getCurrentItem());
            return;
        }

        if (plugin.getSkillTreeGUI().isSkillTreeTitle(title)) {
            event.setCancelled(true);
            plugin.getSkillTreeGUI().handleClick(player, event.getCurrentItem());
            return;
        }

        if (plugin.getRespecConfirmGUI().isRespecTitle(title)) {
            event.setCancelled(true);
            plugin.getRespecConfirmGUI().handleClick(player, event.getCurrentItem());
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onInventoryDrag(InventoryDragEvent event) {
        String title = event.getView().getTitle();
        // Drags have no handler and are cancelled without the player check used for clicks.
        if (plugin.getClassSelectGUI().isClassSelectTitle(title)
                || plugin.getSkillTreeGUI().isSkillTreeTitle(title)
                || plugin.getRespecConfirmGUI().isRespecTitle(title)) {
            event.setCancelled(true);
        }
    }
}
