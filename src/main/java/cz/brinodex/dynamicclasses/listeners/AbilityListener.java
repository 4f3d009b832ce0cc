/*
 * Casts a player's active ability when they swing while sneaking, optionally only while a class
 * token is held in either hand, and stops class tokens from being placed as blocks. A sneaking
 * left-click can raise both the interact handler and the arm-swing handler. Both handlers
 * therefore share recentTriggerMs and the same short debounce, and only a successful cast records
 * a time. The cast itself is delegated to the ability manager.
 */
package cz.brinodex.dynamicclasses.listeners;

import cz.brinodex.dynamicclasses.DynamicClasses;
import cz.brinodex.dynamicclasses.utils.MessageUtil;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;

public class AbilityListener implements Listener {

    private final DynamicClasses plugin;
    /**
     * Holds the last successful cast time per player UUID in milliseconds. A player with no entry
     * reads as 0, so their first trigger is never debounced.
     */
    private final Map<UUID, Long> recentTriggerMs;

    public AbilityListener(DynamicClasses plugin) {
        this.plugin = plugin;
        this.recentTriggerMs = new ConcurrentHashMap<>();
    }

    @EventHandler(ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        // Right-clicking a block with a class token is cancelled so the token is never placed.
        if (preventTokenPlacement(event)) {
            return;
        }

        Action action = event.getAction();
        if (action != Action.LEFT_CLICK_AIR && action != Action.LEFT_CLICK_BLOCK) {
            return;
        }

        if (!event.getPlayer().isSneaking()) {
            return;
        }

        if (plugin.isClassTokenRequired() && !hasTokenInEitherHand(event)) {
            return;
        }

        if (isDebounced(event.getPlayer().getUniqueId())) {
            return;
        }

        boolean casted = plugin.getAbilityManager().tryCastActiveAbility(event.getPlayer());
        if (casted) {
            // Denying block and item use keeps the casting click from also acting on the block or
            // on the held item.
            event.setCancelled(true);
            event.setUseInteractedBlock(Event.Result.DENY);
            event.setUseItemInHand(Event.Result.DENY);
            recentTriggerMs.put(event.getPlayer().getUniqueId(), System.currentTimeMillis());
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onAnimation(PlayerAnimationEvent event) {
        if (event.getAnimationType() != PlayerAnimationType.ARM_SWING) {
            return;
        }

        if (!event.getPlayer().isSneaking()) {
            return;
        }

        if (plugin.isClassTokenRequired() && !hasTokenInEitherHand(
            event.getPlayer().getInventory().getItemInMainHand(),
            event.getPlayer().getInventory().getItemInOffHand()
        )) {
            return;
        }

        if (isDebounced(event.getPlayer().getUniqueId())) {
            return;
        }

        boolean casted = plugin.getAbilityManager().tryCastActiveAbility(event.getPlayer());
        if (casted) {
            // Here only the time is recorded and the event stays uncancelled; a paired interact
            // event arriving within the window is then skipped by isDebounced.
            recentTriggerMs.put(event.getPlayer().getUniqueId(), System.currentTimeMillis());
        }
    }

    private boolean hasTokenInEitherHand(PlayerInteractEvent event) {
        ItemStack mainHand = event.getPlayer().getInventory().getItemInMainHand();
        ItemStack offHand = event.getPlayer().getInventory().getItemInOffHand();
        return hasTokenInEitherHand(mainHand, offHand);
    }

    private boolean hasTokenInEitherHand(ItemStack mainHand, ItemStack offHand) {
        return plugin.getTokenUtil().isClassToken(mainHand) || plugin.getTokenUtil().isClassToken(offHand);
    }

    private boolean isDebounced(UUID uuid) {
        long now = System.currentTimeMillis();
        long last = recentTriggerMs.getOrDefault(uuid, 0L);
        // Example: a cast at 1000 ms blocks a trigger at 1100 ms (100 < 175) but allows one at
        // 1175 ms, because the comparison is strict.
        return now - last < 175L;
    }

    private boolean preventTokenPlacement(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return false;
        }

        ItemStack usedItem = event.getItem();
        if (!plugin.getTokenUtil().isClassToken(usedItem)) {
            return false;
        }

        event.setCancelled(true);
        event.setUseInteractedBlock(Event.Result.DENY);
        event.setUseItemInHand(Event.Result.DENY);
        // The player is told why nothing happened, and returning true tells onInteract to stop
        // handling this click.
        event.getPlayer().sendMessage(MessageUtil.color("&7Class token cannot be placed."));
        return true;
    }
}
