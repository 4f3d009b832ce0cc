// Stand-in for the economy plug-in's API: the three members the plug-in reaches by reflection.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

public interface Economy {

    boolean has(OfflinePlayer player, double amount);

    /**
     * Succeeds when the amount was added.
     */
    EconomyResponse depositPlayer(OfflinePlayer player, double amount);

    /**
     * Succeeds when the amount was taken; a balance never goes below zero.
     */
    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);
}
