/*
 * Carries the player, the class, the skill id and the node's level before and after one upgrade to
 * Bukkit listeners. The static HandlerList is shared by every instance and returned from both
 * getHandlers and getHandlerList, which Bukkit looks up when listeners register.
 */
package cz.brinodex.dynamicclasses.api.events;

import cz.brinodex.dynamicclasses.classsystem.ClassType;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Informational only: fired after a skill node was upgraded and its point spent.
 */
public class ClassSkillUpgradeEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final ClassType classType;
    private final String skillId;
    /**
     * Both levels are kept exactly as passed to the constructor, so listeners see the step as the
     * caller reported it.
     */
    private final int oldLevel;
    private final int newLevel;

    public ClassSkillUpgradeEvent(Player player, ClassType classType, String skillId, int oldLevel, int newLevel) {
        this.player = player;
        this.classType = classType;
        this.skillId = skillId;
        this.oldLevel = oldLevel;
        this.newLevel = newLevel;
    }

    public Player getPlayer() {
        return player;
    }

    public ClassType getClassType() {
        return classType;
    }

    public String getSkillId() {
        return skillId;
    }

    public int getOldLevel() {
        return oldLevel;
    }

    public int getNewLevel() {
        return newLevel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
