/*
 * Grants small combat bonuses to knights and archers who stand near a player of the partner class.
 * Each public getter returns its configured bonus (default 0.05) only when the shared private
 * check passes, and 0.0 otherwise. The check reads the global enable switch and the caller's
 * loaded data, then scans the players in the caller's world for a partner within the configured
 * radius.
 */
package cz.brinodex.dynamicclasses.classsystem;

import cz.brinodex.dynamicclasses.DynamicClasses;
import cz.brinodex.dynamicclasses.data.PlayerData;

import org.bukkit.entity.Player;

public class SynergyManager {
    private final DynamicClasses plugin;
    private final ClassManager classManager;

    public SynergyManager(DynamicClasses plugin, ClassManager classManager) {
        this.plugin = plugin;
        this.classManager = classManager;
    }

    public double getKnightMeleeBonus(Player player) {
        if (!hasKnightArcherSynergy(player, ClassType.KNIGHT)) {
            return 0.0;
        }
        return plugin.getConfig().getDouble("synergy.knight_archer.knight-melee-bonus", 0.05);
    }

    public double getKnightDefenseBonus(Player player) {
        if (!hasKnightArcherSynergy(player, ClassType.KNIGHT)) {
            return 0.0;
        }
        return plugin.getConfig().getDouble("synergy.knight_archer.knight-defense-bonus", 0.05);
    }

    public double getArcherCritChanceBonus(Player player) {
        if (!hasKnightArcherSynergy(player, ClassType.ARCHER)) {
            return 0.0;
        }
        return plugin.getConfig().getDouble("synergy.knight_archer.archer-crit-chance-bonus", 0.05);
    }

    /**
     * Returns true only if synergy is enabled, the player's active class maps to the expected base
     * type, and another player whose active class maps to the opposite base type is within the
     * radius. A player with no loaded data never counts, whether as the caller or as the partner.
     */
    private boolean hasKnightArcherSynergy(Player player, ClassType expectedBaseClass) {
        if (!plugin.getConfig().getBoolean("synergy.enabled", true)) {
            return false;
        }

        PlayerData data = classManager.getLoadedData(player.getUniqueId());
        if (data == null) {
            return false;
        }

        ClassType activeBaseClass = plugin.getClassRegistry().getBaseType(data.getActiveClass());
        if (activeBaseClass != expectedBaseClass) {
            return false;
        }

        double radius = plugin.getConfig().getDouble("synergy.radius", 12.0);
        ClassType nearbyNeeded = expectedBaseClass == ClassType.KNIGHT ? ClassType.ARCHER : ClassType.KNIGHT;
        // Distances are compared squared so no square root is needed. With the default radius 12
        // the bound is 144, so a player 10 blocks away (100) qualifies. The floor of 1.0 turns a
        // zero or tiny radius into one block.
        double radiusSquared = Math.max(1.0, radius * radius);

        for (Player nearby : player.getWorld().getPlayers()) {
            if (nearby.getUniqueId().equals(player.getUniqueId())) {
                continue;
            }
            if (nearby.getLocation().distanceSquared(player.getLocation()) > radiusSquared) {
                continue;
            }

            PlayerData nearbyData = classManager.getLoadedData(nearby.getUniqueId());
            if (nearbyData == null) {
                continue;
            }
            if (plugin.getClassRegistry().getBaseType(nearbyData.getActiveClass()) == nearbyNeeded) {
                return true;
            }
        }
        return false;
    }
}
