package cz.brinodex.dynamicclasses.listeners;

import cz.brinodex.dynamicclasses.DynamicClasses;
import cz.brinodex.dynamicclasses.data.PlayerData;
import cz.brinodex.dynamicclasses.utils.MessageUtil;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerJoinListener implements Listener {

    private final DynamicClasses plugin;

    public PlayerJoinListener(DynamicClasses plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Loading runs first so the join message reads the stored data. Energy is shown with one
        // decimal, e.g. 12.0.
        plugin.getClassManager().loadPlayer(event.getPlayer().getUniqueId());
        PlayerData data = plugin.getClassManager().getOrLoadData(event.getPlayer().getUniqueId());
        event.getPlayer().sendMessage(MessageUtil.color(
                "&7Active class: &f" + plugin.getClassRegistry().getDisplayName(data.getActiveClass())
                        + "&7 | Energy: &f" + String.format("%.1f", data.getEnergy())
        ));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        plugin.getClassManager().unloadPlayer(event.getPlayer().getUniqueId());
    }

    /**
     * A kicked player also fires a quit event, so unloadPlayer can run twice for one player and
     * must tolerate that. It runs last and skips a cancelled kick, since the player then stays online.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onKick(PlayerKickEvent event) {
        plugin.getClassManager().unloadPlayer(event.getPlayer().getUniqueId());
    }
}
