/*
 * Carries the player and the active class before and after a switch to Bukkit listeners. One
 * static HandlerList is returned by both getHandlers and the static getHandlerList, the pair
 * Bukkit needs to register and call listeners for an event type. All fields are final and set once
 * in the constructor.
 */
package cz.brinodex.dynamicclasses.api.events;

import cz.brinodex.dynamicclasses.classsystem.ClassType;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Informational only: fired after the active class has changed, so listeners cannot stop it.
 */
public class ClassChangeEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final ClassType previousClass;
    private final ClassType newClass;

    public ClassChangeEvent(Player player, ClassType previousClass, ClassType newClass) {
        this.player = player;
        this.previousClass = previousClass;
        this.newClass = newClass;
    }

    public Player getPlayer() {
        return player;
    }

    public ClassType getPreviousClass() {
        return previousClass;
    }

    public ClassType getNewClass() {
        return newClass;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
