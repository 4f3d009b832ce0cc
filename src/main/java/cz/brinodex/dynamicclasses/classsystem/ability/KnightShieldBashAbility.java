/*
 * Strikes one living target in front of the caster, dealing damage and applying two potion effects
 * for a stun duration. Damage and stun duration each grow with the level of a skill configurable
 * under "skill-effects". Range, base values, cost, cooldown and name come from the class's
 * "abilities" config. The target comes from a ray trace along the view, falling back to any nearby
 * living entity; with no target only effects play, and cast still returns true.
 */
package cz.brinodex.dynamicclasses.classsystem.ability;

import cz.brinodex.dynamicclasses.DynamicClasses;
import cz.brinodex.dynamicclasses.classsystem.ClassType;
import cz.brinodex.dynamicclasses.classsystem.PlayerClass;
import cz.brinodex.dynamicclasses.data.PlayerData;

import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.RayTraceResult;

public class KnightShieldBashAbility implements Ability {
    private final DynamicClasses plugin;

    public KnightShieldBashAbility(DynamicClasses plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getId() {
        return "shield_bash";
    }

    @Override
    public String getDisplayName(ClassType activeClass) {
        return plugin.getClassRegistry().getClassConfigString(activeClass, "abilities", "shield_bash.name", "Shield Bash");
    }

    @Override
    public double getEnergyCost(ClassType activeClass, PlayerClass playerClass) {
        return plugin.getClassRegistry().getClassConfigDouble(activeClass, "abilities", "shield_bash.energy-cost", 25.0);
    }

    @Override
    public long getCooldownMs(ClassType activeClass, PlayerClass playerClass) {
        double seconds = plugin.getClassRegistry().getClassConfigDouble(activeClass, "abilities", "shield_bash.cooldown-seconds", 12.0);
        // Seconds become milliseconds and negatives clamp to 0, so the default 12.0 gives 12000
        // ms.
        return (long) Math.max(0.0, seconds * 1000.0);
    }

    @Override
    public boolean cast(Player player, PlayerData playerData, ClassType activeClass, PlayerClass playerClass) {
        double range = plugin.getClassRegistry().getClassConfigDouble(activeClass, "abilities", "shield_bash.range", 4.0);
        // The trace starts at the eyes and uses a ray size of 1.0, so entities slightly off the
        // exact line of sight can still be hit. The filter excludes the caster.
        RayTraceResult trace = player.getWorld().rayTraceEntities(
                player.getEyeLocation(),
                player.getLocation().getDirection(),
                range,
                1.0,
                entity -> entity instanceof LivingEntity && entity != player
        );

        double baseDamage = plugin.getClassRegistry().getClassConfigDouble(activeClass, "abilities", "shield_bash.base-damage", 4.0);
        String damageSkillId = plugin.getClassRegistry().getClassConfigString(
                activeClass,
                "skill-effects",
                "melee-damage-skill-id",
                defaultKnightDamageSkillId(activeClass)
        );
        int damageSkillLevel = playerClass.getSkillLevel(damageSkillId);
        // Each damage skill level adds a flat 1.0, so the default 4.0 base at level 3 deals 7.0.
        double finalDamage = baseDamage + (damageSkillLevel * 1.0);

        double baseStun = plugin.getClassRegistry().getClassConfigDouble(activeClass, "abilities", "shield_bash.base-stun-seconds", 2.0);
        double stunPerLevel = plugin.getClassRegistry().getClassConfigDouble(activeClass, "abilities", "shield_bash.stun-seconds-per-level", 0.5);
        String stunSkillId = plugin.getClassRegistry().getClassConfigString(
                activeClass,
                "skill-effects",
                "stun-skill-id",
                defaultKnightStunSkillId(activeClass)
        );
        // With the defaults of 2.0 seconds plus 0.5 per level, stun skill level 3 gives 3.5
        // seconds, which rounds to 70 ticks below.
        int stunSkillLevel = playerClass.getSkillLevel(stunSkillId);
        // Seconds to server ticks (20 per second)
        int stunTicks = (int) Math.round((baseStun + (stunSkillLevel * stunPerLevel)) * 20.0);

        LivingEntity target = null;
        if (trace != null && trace.getHitEntity() instanceof LivingEntity livingTarget) {
            target = livingTarget;
        } else {
            // Fallback when the ray misses: the first living entity returned within range
            // horizontally and 2.0 vertically becomes the target, without regard to which way the
            // caster faces.
            for (Entity nearby : player.getNearbyEntities(range, 2.0, range)) {
                if (nearby instanceof LivingEntity living && nearby != player) {
                    target = living;
                    break;
                }
            }
        }

        if (target != null) {
            target.damage(finalDamage, player);
            // Both effects share the stun duration, and the damage above is attributed to the
            // caster.
            target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, stunTicks, 8, false, true, true));
            target.addPotionEffect(new PotionEffect(PotionEffectType.JUMP_BOOST, stunTicks, 200, false, false, false));
            target.getWorld().spawnParticle(Particle.SWEEP_ATTACK, target.getLocation().add(0, 1.0, 0), 12, 0.35, 0.35, 0.35, 0.05);
            target.getWorld().playSound(target.getLocation(), Sound.ITEM_SHIELD_BLOCK, 1.0f, 0.7f);
        } else {
            // A miss still plays a wider sweep around the caster and returns true, so energy and
            // cooldown are charged anyway.
            player.getWorld().spawnParticle(Particle.SWEEP_ATTACK, player.getLocation().add(0, 1.0, 0), 10, 0.9, 0.3, 0.9, 0.01);
            player.getWorld().playSound(player.getLocation(), Sound.ITEM_SHIELD_BLOCK, 1.0f, 0.9f);
        }

        return true;
    }

    /**
     * Berserker classes default to their own skill ids for both damage and stun. Other class
     * config keys use the knight ids.
     */
    private String defaultKnightDamageSkillId(ClassType activeClass) {
        String classId = plugin.getClassRegistry().getConfigClassKey(activeClass);
        return "berserker".equalsIgnoreCase(classId) ? "berserker_bloodlust" : "knight_damage";
    }

    private String defaultKnightStunSkillId(ClassType activeClass) {
        String classId = plugin.getClassRegistry().getConfigClassKey(activeClass);
        return "berserker".equalsIgnoreCase(classId) ? "berserker_warcry" : "stun_mastery";
    }
}
