/*
 * Fires one enhanced arrow along the caster's view. Name, energy cost, cooldown and every tuning
 * value come from the active class's "abilities" config section, with built-in fallbacks. The
 * bonus damage grows with the level of a crit skill whose id is itself configurable under
 * "skill-effects". The arrow is critical, can pierce, and can only be picked up in creative mode.
 */
package cz.brinodex.dynamicclasses.classsystem.ability;

import cz.brinodex.dynamicclasses.DynamicClasses;
import cz.brinodex.dynamicclasses.classsystem.ClassType;
import cz.brinodex.dynamicclasses.classsystem.PlayerClass;
import cz.brinodex.dynamicclasses.data.PlayerData;

import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public class ArcherCriticalFocusAbility implements Ability {
    private final DynamicClasses plugin;

    public ArcherCriticalFocusAbility(DynamicClasses plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getId() {
        return "critical_focus";
    }

    @Override
    public String getDisplayName(ClassType activeClass) {
        return plugin.getClassRegistry().getClassConfigString(activeClass, "abilities", "critical_focus.name", "Critical Focus");
    }

    @Override
    public double getEnergyCost(ClassType activeClass, PlayerClass playerClass) {
        return plugin.getClassRegistry().getClassConfigDouble(activeClass, "abilities", "critical_focus.energy-cost", 24.0);
    }

    @Override
    public long getCooldownMs(ClassType activeClass, PlayerClass playerClass) {
        double seconds = plugin.getClassRegistry().getClassConfigDouble(activeClass, "abilities", "critical_focus.cooldown-seconds", 11.0);
        // Seconds become milliseconds and negatives clamp to 0, so the default 11.0 gives 11000
        // ms.
        return (long) Math.max(0.0, seconds * 1000.0);
    }

    @Override
    public boolean cast(Player player, PlayerData playerData, ClassType activeClass, PlayerClass playerClass) {
        double velocity = plugin.getClassRegistry().getClassConfigDouble(activeClass, "abilities", "critical_focus.velocity", 3.2);
        double baseBonusDamage = plugin.getClassRegistry().getClassConfigDouble(activeClass, "abilities", "critical_focus.bonus-damage", 4.0);
        double bonusPerSkillLevel = plugin.getClassRegistry().getClassConfigDouble(activeClass, "abilities", "critical_focus.bonus-damage-per-level", 1.0);
        // A negative configured pierce level becomes 0. The upper bound of 127 is applied when the
        // arrow is set.
        int pierceLevel = Math.max(0, plugin.getClassRegistry().getClassConfigInt(activeClass, "abilities", "critical_focus.pierce-level", 1));

        String critSkillId = plugin.getClassRegistry().getClassConfigString(
                activeClass,
                "skill-effects",
                "crit-skill-id",
                defaultCritSkillId(activeClass)
        );
        int critSkillLevel = playerClass.getSkillLevel(critSkillId);

        Arrow arrow = player.launchProjectile(Arrow.class);
        Vector direction = player.getLocation().getDirection().normalize();
        // The clone keeps direction a unit vector for the particle offset below. Without it,
        // direction would be scaled by the velocity (3.2 by default) before that offset is taken.
        arrow.setVelocity(direction.clone().multiply(velocity));
        arrow.setCritical(true);
        // The bonus is added to the arrow's own damage. With the defaults of 4.0 plus 1.0 per
        // level, crit skill level 3 adds 7.0.
        arrow.setDamage(arrow.getDamage() + baseBonusDamage + (critSkillLevel * bonusPerSkillLevel));
        arrow.setPierceLevel(Math.min(127, pierceLevel));
        arrow.setPickupStatus(AbstractArrow.PickupStatus.CREATIVE_ONLY);

        // multiply changes direction in place, which is harmless here because the arrow already
        // has its velocity. The particles appear 0.6 blocks in front of the eyes.
        player.getWorld().spawnParticle(Particle.CRIT, player.getEyeLocation().add(direction.multiply(0.6)), 16, 0.2, 0.2, 0.2, 0.04);
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_ARROW_SHOOT, 1.0f, 1.15f);
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_PLAYER_ATTACK_CRIT, 0.85f, 1.2f);
        return true;
    }

    /**
     * Ranger classes default to a different crit skill id. Any other class config key uses the
     * generic one.
     */
    private String defaultCritSkillId(ClassType activeClass) {
        String classId = plugin.getClassRegistry().getConfigClassKey(activeClass);
        return "ranger".equalsIgnoreCase(classId) ? "ranger_hunters_mark" : "crit_training";
    }
}
