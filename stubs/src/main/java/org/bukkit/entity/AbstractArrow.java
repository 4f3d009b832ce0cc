// Stand-in for the server API: an arrow with the values a shooter sets on it.
package org.bukkit.entity;

import java.util.Locale;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.util.Vector;

public class AbstractArrow extends Entity {

    /**
     * Bukkit also has DISALLOWED and ALLOWED; only CREATIVE_ONLY exists here.
     */
    public enum PickupStatus {
        CREATIVE_ONLY
    }

    private final LivingEntity shooter;
    private Vector velocity = new Vector(0.0, 0.0, 0.0);
    private double damage = 2.0;
    private boolean critical;
    private int pierceLevel;
    private PickupStatus pickupStatus;

    public AbstractArrow(LivingEntity shooter, Location location) {
        super(shooter.getName() + "'s arrow", UUID.randomUUID(), location);
        this.shooter = shooter;
    }

    public LivingEntity getShooter() {
        return shooter;
    }

    /**
     * Kept only for printing, since the arrow never moves here.
     */
    public void setVelocity(Vector velocity) {
        this.velocity = velocity.clone();
    }

    public double getDamage() {
        return damage;
    }

    public void setDamage(double damage) {
        this.damage = damage;
    }

    public void setCritical(boolean critical) {
        this.critical = critical;
    }

    public void setPierceLevel(int pierceLevel) {
        this.pierceLevel = pierceLevel;
    }

    public void setPickupStatus(PickupStatus pickupStatus) {
        this.pickupStatus = pickupStatus;
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "%s launched an arrow: velocity %s (speed %.2f), damage %.2f, critical %s, pierce %d, pickup %s",
                shooter.getName(), velocity, velocity.length(), damage, critical, pierceLevel, pickupStatus);
    }
}
