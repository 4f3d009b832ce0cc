/*
 * Holds one player's state: the active class, progress per class, energy and a regen-block
 * timestamp. The constructor and the setters clamp energy and the timestamp to zero or above. The
 * default class gets a PlayerClass entry at construction. Entries for other classes are created
 * lazily by getClassData.
 */
package cz.brinodex.dynamicclasses.data;

import cz.brinodex.dynamicclasses.classsystem.ClassType;
import cz.brinodex.dynamicclasses.classsystem.PlayerClass;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

public class PlayerData {
    private final UUID uuid;
    private ClassType activeClass;
    /**
     * getClasses returns this live map, so changes made by callers land directly in the player's
     * data.
     */
    private final EnumMap<ClassType, PlayerClass> classes;
    private double energy;
    private long energyRegenBlockedUntilMs;

    public PlayerData(UUID uuid, ClassType defaultClass, double initialEnergy) {
        this.uuid = uuid;
        this.activeClass = defaultClass;
        this.classes = new EnumMap<>(ClassType.class);
        this.energy = Math.max(0D, initialEnergy);
        this.energyRegenBlockedUntilMs = 0L;
        this.classes.put(defaultClass, new PlayerClass());
    }

    public UUID getUuid() {
        return uuid;
    }

    public ClassType getActiveClass() {
        return activeClass;
    }

    public void setActiveClass(ClassType activeClass) {
        this.activeClass = activeClass;
    }

    public Map<ClassType, PlayerClass> getClasses() {
        return classes;
    }

    public PlayerClass getClassData(ClassType classType) {
        // computeIfAbsent stores a fresh PlayerClass on first lookup, so merely reading a class
        // the player never picked adds an entry to the map.
        return classes.computeIfAbsent(classType, ignored -> new PlayerClass());
    }

    public void setClassData(ClassType classType, PlayerClass playerClass) {
        classes.put(classType, playerClass);
    }

    public double getEnergy() {
        return energy;
    }

    public void setEnergy(double energy) {
        this.energy = Math.max(0D, energy);
    }

    public long getEnergyRegenBlockedUntilMs() {
        return energyRegenBlockedUntilMs;
    }

    public void setEnergyRegenBlockedUntilMs(long energyRegenBlockedUntilMs) {
        // Negative input clamps to 0, the same value the constructor starts with.
        this.energyRegenBlockedUntilMs = Math.max(0L, energyRegenBlockedUntilMs);
    }
}
