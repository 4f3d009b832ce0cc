/*
 * Describes one ability use, with its energy cost and cooldown in milliseconds. Listeners may
 * cancel it, or rewrite the cost and cooldown through setters that floor both at zero.
 */
package cz.brinodex.dynamicclasses.api.events;

import cz.brinodex.dynamicclasses.classsystem.ClassType;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class ClassAbilityUseEvent extends Event implements Cancellable {

    /**
     * Bukkit finds listeners through the static getHandlerList, so a single HandlerList is shared
     * by every instance.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final ClassType classType;
    private final String abilityId;
    private double energyCost;
    private long cooldownMs;
    private boolean cancelled;

    /**
     * Values are stored exactly as passed; only the setters clamp, so a negative cost given here
     * stays negative until a listener sets it.
     */
    public ClassAbilityUseEvent(Player player, ClassType classType, String abilityId, double energyCost, long cooldownMs) {
        this.player = player;
        this.classType = classType;
        this.abilityId = abilityId;
        this.energyCost = energyCost;
        this.cooldownMs = cooldownMs;
    }

    public Player getPlayer() {
        return player;
    }

    public ClassType getClassType() {
        return classType;
    }

    public String getAbilityId() {
        return abilityId;
    }

    public double getEnergyCost() {
        return energyCost;
    }

    public void setEnergyCost(double energyCost) {
        // Negative input is raised to zero, so a listener passing -5 makes the ability free.
        this.energyCost = Math.max(0.0, energyCost);
    }

    public long getCooldownMs() {
        return cooldownMs;
    }

    public void setCooldownMs(long cooldownMs) {
        this.cooldownMs = Math.max(0L, cooldownMs);
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
