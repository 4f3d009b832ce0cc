/*
 * Reports a class level-up with the old level, the new level and the number of levels gained, all
 * fixed at construction. It has no cancel flag, so listeners can only observe it.
 */
package cz.brinodex.dynamicclasses.api.events;

import cz.brinodex.dynamicclasses.classsystem.ClassType;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class ClassLevelUpEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final ClassType classType;
    private final int oldLevel;
    private final int newLevel;
    private final int levelsGained;

    /**
     * The three numbers are stored as given; nothing checks that levelsGained equals newLevel
     * minus oldLevel.
     */
    public ClassLevelUpEvent(Player player, ClassType classType, int oldLevel, int newLevel, int levelsGained) {
        this.player = player;
        this.classType = classType;
        this.oldLevel = oldLevel;
        this.newLevel = newLevel;
        this.levelsGained = levelsGained;
    }

    public Player getPlayer() {
        return player;
    }

    public ClassType getClassType() {
        return classType;
    }

    public int getOldLevel() {
        return oldLevel;
    }

    public int getNewLevel() {
        return newLevel;
    }

    public int getLevelsGained() {
        return levelsGained;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Bukkit calls this static method when registering listeners, so it must return the same list
     * as getHandlers.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
