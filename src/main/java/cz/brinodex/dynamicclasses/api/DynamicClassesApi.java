/*
 * Gives other plugins read and write access to class data. Each read fetches the player's data
 * from the class manager by UUID and returns the active class or a class's level, XP or skill
 * level. Overloads that take a config class id first resolve it to a definition through the class
 * registry. For an unknown id, reads return zero and writes do nothing. Writes take an online
 * Player and delegate to the class manager.
 */
package cz.brinodex.dynamicclasses.api;

import cz.brinodex.dynamicclasses.DynamicClasses;
import cz.brinodex.dynamicclasses.classsystem.ClassDefinition;
import cz.brinodex.dynamicclasses.classsystem.ClassType;
import cz.brinodex.dynamicclasses.classsystem.PlayerClass;
import cz.brinodex.dynamicclasses.data.PlayerData;

import java.util.UUID;

import org.bukkit.entity.Player;

public class DynamicClassesApi {

    private final DynamicClasses plugin;

    public DynamicClassesApi(DynamicClasses plugin) {
        this.plugin = plugin;
    }

    public ClassType getActiveClass(UUID playerId) {
        PlayerData data = plugin.getClassManager().getOrLoadData(playerId);
        return data.getActiveClass();
    }

    public String getActiveClassId(UUID playerId) {
        PlayerData data = plugin.getClassManager().getOrLoadData(playerId);
        // The registry maps the enum type back to the key used in config, so callers get the same
        // id the string overloads accept.
        return plugin.getClassRegistry().getConfigClassKey(data.getActiveClass());
    }

    public String getActiveClassDisplayName(UUID playerId) {
        PlayerData data = plugin.getClassManager().getOrLoadData(playerId);
        return plugin.getClassRegistry().getDisplayName(data.getActiveClass());
    }

    public int getClassLevel(UUID playerId, ClassType classType) {
        PlayerData data = plugin.getClassManager().getOrLoadData(playerId);
        return data.getClassData(classType).getLevel();
    }

    public double getClassXp(UUID playerId, ClassType classType) {
        PlayerData data = plugin.getClassManager().getOrLoadData(playerId);
        return data.getClassData(classType).getXp();
    }

    public int getSkillLevel(UUID playerId, ClassType classType, String skillId) {
        PlayerData data = plugin.getClassManager().getOrLoadData(playerId);
        return data.getClassData(classType).getSkillLevel(skillId);
    }

    /**
     * An id the registry does not know returns 0 instead of throwing, so callers cannot tell an
     * unknown id from a stored level of 0.
     */
    public int getClassLevel(UUID playerId, String configClassId) {
        ClassDefinition definition = plugin.getClassRegistry().getDefinitionById(configClassId).orElse(null);
        if (definition == null) {
            return 0;
        }
        return getClassLevel(playerId, definition.getType());
    }

    public double getClassXp(UUID playerId, String configClassId) {
        ClassDefinition definition = plugin.getClassRegistry().getDefinitionById(configClassId).orElse(null);
        if (definition == null) {
            return 0.0;
        }
        return getClassXp(playerId, definition.getType());
    }

    public int getSkillLevel(UUID playerId, String configClassId, String skillId) {
        ClassDefinition definition = plugin.getClassRegistry().getDefinitionById(configClassId).orElse(null);
        if (definition == null) {
            return 0;
        }
        return getSkillLevel(playerId, definition.getType(), skillId);
    }

    public void addClassXp(Player player, ClassType classType, double amount) {
        plugin.getClassManager().addXp(player, classType, amount);
    }

    public void addClassXp(Player player, String configClassId, double amount) {
        // ifPresent makes an unknown id a silent no-op; no error or feedback reaches the caller.
        plugin.getClassRegistry().getDefinitionById(configClassId)
                .ifPresent(definition -> plugin.getClassManager().addXp(player, definition.getType(), amount));
    }

    public void setActiveClass(Player player, ClassType classType) {
        plugin.getClassManager().setActiveClass(player, classType);
    }

    public void setActiveClass(Player player, String configClassId) {
        plugin.getClassRegistry().getDefinitionById(configClassId)
                .ifPresent(definition -> plugin.getClassManager().setActiveClass(player, definition.getType()));
    }

    /**
     * Returns the per-class object exactly as the player data hands it back.
     */
    public PlayerClass getPlayerClassData(UUID playerId, ClassType classType) {
        PlayerData data = plugin.getClassManager().getOrLoadData(playerId);
        return data.getClassData(classType);
    }
}
