// Stand-in for the server API: an entity with health that takes damage through the damage event and
// receives potion effects; both are printed.
package org.bukkit.entity;

import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.potion.PotionEffect;

public class LivingEntity extends Entity {

    /**
     * Fixed for every living entity and pose, where Bukkit uses each entity's own eye height.
     */
    private static final double EYE_HEIGHT = 1.62;

    private double health = 20.0;

    public LivingEntity(String name, UUID uuid, Location location) {
        super(name, uuid, location);
    }

    public Location getEyeLocation() {
        return getLocation().add(0.0, EYE_HEIGHT, 0.0);
    }

    public void damage(double amount, Entity source) {
        EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(source, this, amount);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            Bukkit.getServer().print(getName() + " was not hurt: the hit was cancelled");
            return;
        }
        // Health stops at zero here, and nothing dies.
        health = Math.max(0.0, health - event.getDamage());
        Bukkit.getServer().print(String.format(Locale.ROOT, "%s took %.2f damage from %s, health %.2f",
                getName(), event.getDamage(), source.getName(), health));
    }

    public void addPotionEffect(PotionEffect effect) {
        Bukkit.getServer().print(String.format(Locale.ROOT, "%s got %s for %d ticks, amplifier %d",
                getName(), effect.type(), effect.duration(), effect.amplifier()));
    }
}
