/*
 * Fires a burst of critical arrows with random spread along the caster's view. The arrow count is
 * a configured base plus the level of a skill whose id is configurable under "skill-effects".
 * Spread, speed, cost, cooldown and name come from the class's "abilities" config, with fallbacks.
 * The arrows can only be picked up in creative mode.
 */
package cz.brinodex.dynamicclasses.classsystem.ability;

import cz.brinodex.dynamicclasses.DynamicClasses;
import cz.brinodex.dynamicclasses.classsystem.ClassType;
import cz.brinodex.dynamicclasses.classsystem.PlayerClass;
import cz.brinodex.dynamicclasses.data.PlayerData;

import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Sound;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public class ArcherRapidShotAbility implements Ability {
    private final DynamicClasses plugin;

    public ArcherRapidShotAbility(DynamicClasses plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getId() {
        return "rapid_shot";
    }

    @Override
    public String getDisplayName(ClassType activeClass) {
        return plugin.getClassRegistry().getClassConfigString(activeClass, "abilities", "rapid_shot.name", "Rapid Shot");
    }

    @Override
    public double getEnergyCost(ClassType activeClass, PlayerClass playerClass) {
        return plugin.getClassRegistry().getClassConfigDouble(activeClass, "abilities", "rapid_shot.energy-cost", 20.0);
    }

    @Override
    public long getCooldownMs(ClassType activeClass, PlayerClass playerClass) {
        double seconds = plugin.getClassRegistry().getClassConfigDouble(activeClass, "abilities", "rapid_shot.cooldown-seconds", 10.0);
        // Seconds become milliseconds and negatives clamp to 0, so the default 10.0 gives 10000
        // ms.
        return (long) Math.max(0.0, seconds * 1000.0);
    }

    @Override
    public boolean cast(Player player, PlayerData playerData, ClassType activeClass, PlayerClass playerClass) {
        int baseArrows = plugin.getClassRegistry().getClassConfigInt(activeClass, "abilities", "rapid_shot.extra-arrows", 2);
        String rapidShotSkillId = plugin.getClassRegistry().getClassConfigString(
                activeClass,
                "skill-effects",
                "rapid-shot-skill-id",
                defaultRapidShotSkillId(activeClass)
        );
        int extraFromSkill = playerClass.getSkillLevel(rapidShotSkillId);
        // At least one arrow is always fired. The default base 2 with skill level 3 gives 5
        // arrows, and a base of -5 at level 0 still gives 1.
        int arrowsToShoot = Math.max(1, baseArrows + extraFromSkill);

        double spread = plugin.getClassRegistry().getClassConfigDouble(activeClass, "abilities", "rapid_shot.spread", 0.07);
        double velocity = plugin.getClassRegistry().getClassConfigDouble(activeClass, "abilities", "rapid_shot.velocity", 2.5);

        // One normalized base direction is shared by the whole burst. Each arrow clones it, so the
        // random offsets do not build up across the loop.
        Vector baseDirection = player.getLocation().getDirection().normalize();
        for (int i = 0; i < arrowsToShoot; i++) {
            Arrow arrow = player.launchProjectile(Arrow.class);
            Vector randomSpread = new Vector(
                    randomOffset(spread),
                    randomOffset(spread),
                    randomOffset(spread)
            );
            // Each axis is offset by up to the spread in either direction before renormalizing.
            // The spread therefore only bends the direction, and every arrow leaves at the same
            // configured speed, 2.5 by default.
            arrow.setVelocity(baseDirection.clone().add(randomSpread).normalize().multiply(velocity));
            arrow.setCritical(true);
            arrow.setPickupStatus(AbstractArrow.PickupStatus.CREATIVE_ONLY);
        }

        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_ARROW_SHOOT, 1.0f, 1.35f);
        return true;
    }

    // A zero spread means no deviation; the random range needs a positive bound
    private double randomOffset(double spread) {
        // Taking the absolute value makes a negative configured spread behave like its positive
        // counterpart.
        double bound = Math.abs(spread);
        return bound > 0.0 ? ThreadLocalRandom.current().nextDouble(-bound, bound) : 0.0;
    }

    /**
     * Ranger classes default to the volley skill id. Others use the generic one.
     */
    private String defaultRapidShotSkillId(ClassType activeClass) {
        String classId = plugin.getClassRegistry().getConfigClassKey(activeClass);
        return "ranger".equalsIgnoreCase(classId) ? "ranger_volley" : "rapid_shot";
    }
}
