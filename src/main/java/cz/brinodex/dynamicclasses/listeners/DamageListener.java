/*
 * Applies class passives to entity-versus-entity damage in a fixed order. A defending Knight-based
 * player's reduction comes first, then a Knight attacker's melee bonus or an Archer shooter's
 * arrow bonuses, each scaling the damage the previous step left. Tuning comes from the player's
 * loaded data, the registry's per-class config and the plugin's balance profile. The melee and bow
 * steps also award class XP from the damage they set. Base type decides which step applies, and
 * the configured class key picks the default skill ids for subclasses.
 */
package cz.brinodex.dynamicclasses.listeners;

import cz.brinodex.dynamicclasses.DynamicClasses;
import cz.brinodex.dynamicclasses.classsystem.ClassType;
import cz.brinodex.dynamicclasses.classsystem.PlayerClass;
import cz.brinodex.dynamicclasses.data.PlayerData;

import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Particle;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

public class DamageListener implements Listener {

    private final DynamicClasses plugin;

    public DamageListener(DynamicClasses plugin) {
        this.plugin = plugin;
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onDamage(EntityDamageByEntityEvent event) {
        // Defense runs first, so in a player-versus-player hit a Knight attacker's multiplier, and
        // the XP it awards, build on the already reduced damage.
        handleDefense(event);
        handleMeleeDamage(event);
        handleBowDamage(event);
    }

    private void handleMeleeDamage(EntityDamageByEntityEvent event) {
        // For an arrow hit the damager is the Arrow, not the shooter, so this step and the bow
        // step never both apply to one event.
        if (!(event.getDamager() instanceof Player player)) {
            return;
        }

        PlayerData data = plugin.getClassManager().getOrLoadData(player.getUniqueId());
        ClassType activeClass = data.getActiveClass();
        if (plugin.getClassRegistry().getBaseType(activeClass) != ClassType.KNIGHT) {
            return;
        }

        PlayerClass playerClass = data.getClassData(activeClass);
        double baseMultiplier = plugin.getClassRegistry().getClassConfigDouble(activeClass, "passives", "melee-damage-multiplier", 1.10D);
        int damageSkillLevel = getSkillLevelFromConfig(activeClass, playerClass, "melee-damage-skill-id", defaultKnightMeleeSkillId(activeClass));
        double skillBonus = damageSkillLevel * 0.05D;
        double synergyBonus = plugin.getSynergyManager().getKnightMeleeBonus(player);

        double profileMultiplier = plugin.getBalanceDouble("damage-multiplier", 1.0D);
        // The bonuses add to the multiplier before the balance profile scales it. With 10 damage,
        // a 1.10 base, skill level 2 (+0.10) and no synergy, the hit becomes 10 * 1.20 = 12.
        double finalDamage = event.getDamage() * (baseMultiplier + skillBonus + synergyBonus) * profileMultiplier;
        event.setDamage(finalDamage);

        double xpPerDamage = plugin.getClassRegistry().getClassConfigDouble(activeClass, "xp", "melee-xp-per-damage", 1.0D);
        double xpMultiplier = plugin.getBalanceDouble("xp-multiplier", 1.0D);
        // Negative damage yields zero XP rather than removing XP.
        plugin.getClassManager().addXp(player, activeClass, Math.max(0.0D, finalDamage) * xpPerDamage * xpMultiplier);
    }

    private void handleBowDamage(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Arrow arrow)) {
            return;
        }

        if (!(arrow.getShooter() instanceof Player player)) {
            return;
        }

        PlayerData data = plugin.getClassManager().getOrLoadData(player.getUniqueId());
        ClassType activeClass = data.getActiveClass();
        if (plugin.getClassRegistry().getBaseType(activeClass) != ClassType.ARCHER) {
            return;
        }

        PlayerClass playerClass = data.getClassData(activeClass);
        double damage = event.getDamage();

        double bowMultiplier = plugin.getClassRegistry().getClassConfigDouble(activeClass, "passives", "bow-damage-multiplier", 1.10D);
        // Unlike melee, the bow multipliers chain by multiplication. For example, 10 damage at
        // 1.10 gives 11, a headshot at 1.20 plus skill level 1 (1.30) gives 14.3, and a 1.5 crit
        // gives 21.45, all before the balance profile.
        damage *= bowMultiplier;

        Entity target = event.getEntity();
        // A non-living target skips the headshot bonus but can still crit.
        if (target instanceof LivingEntity livingEntity && isHeadshot(arrow, livingEntity)) {
            double headshotMultiplier = plugin.getClassRegistry().getClassConfigDouble(activeClass, "passives", "headshot-multiplier", 1.20D);
            int headshotSkillLevel = getSkillLevelFromConfig(activeClass, playerClass, "headshot-skill-id", defaultArcherHeadshotSkillId(activeClass));
            headshotMultiplier += headshotSkillLevel * 0.10D;
            damage *= headshotMultiplier;
            target.getWorld().spawnParticle(Particle.CRIT, target.getLocation().add(0.0D, 1.2D, 0.0D), 16, 0.2D, 0.2D, 0.2D, 0.0D);
        }

        double critChance = plugin.getClassRegistry().getClassConfigDouble(activeClass, "passives", "base-crit-chance", 0.05D);
        int critSkillLevel = getSkillLevelFromConfig(activeClass, playerClass, "crit-skill-id", defaultArcherCritSkillId(activeClass));
        critChance += critSkillLevel * 0.03D;
        critChance += plugin.getSynergyManager().getArcherCritChanceBonus(player);
        critChance *= plugin.getBalanceDouble("crit-chance-multiplier", 1.0D);

        // nextDouble() returns a value in [0, 1), so a chance of 1 or more always crits. Example:
        // base 0.05 plus crit skill level 2 (0.06) gives an 11% chance before synergy and the
        // profile multiplier.
        if (ThreadLocalRandom.current().nextDouble() <= critChance) {
            double critMultiplier = plugin.getClassRegistry().getClassConfigDouble(activeClass, "passives", "crit-multiplier", 1.5D);
            damage *= critMultiplier;
            target.getWorld().spawnParticle(Particle.ENCHANT, target.getLocation().add(0.0D, 1.0D, 0.0D), 20, 0.35D, 0.3D, 0.35D, 0.02D);
        }

        // The global damage multiplier is applied once, after all class multipliers.
        damage *= plugin.getBalanceDouble("damage-multiplier", 1.0D);

        event.setDamage(damage);

        double xpPerDamage = plugin.getClassRegistry().getClassConfigDouble(activeClass, "xp", "bow-xp-per-damage", 1.0D);
        double xpMultiplier = plugin.getBalanceDouble("xp-multiplier", 1.0D);
        plugin.getClassManager().addXp(player, activeClass, Math.max(0.0D, damage) * xpPerDamage * xpMultiplier);
    }

    private void handleDefense(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }

        PlayerData data = plugin.getClassManager().getOrLoadData(player.getUniqueId());
        ClassType activeClass = data.getActiveClass();
        if (plugin.getClassRegistry().getBaseType(activeClass) != ClassType.KNIGHT) {
            return;
        }

        PlayerClass playerClass = data.getClassData(activeClass);
        double baseReduction = plugin.getClassRegistry().getClassConfigDouble(activeClass, "passives", "base-damage-reduction", 0.0D);
        int defenseSkillLevel = getSkillLevelFromConfig(activeClass, playerClass, "defense-skill-id", defaultKnightDefenseSkillId(activeClass));
        double armorReduction = defenseSkillLevel * 0.03D;
        double synergyReduction = plugin.getSynergyManager().getKnightDefenseBonus(player);
        double defenseProfileMultiplier = plugin.getBalanceDouble("defense-multiplier", 1.0D);
        // Reduction is clamped to 0..0.75, so at least a quarter of the hit always gets through
        // and a negative total never increases it. Example: defense skill level 5 (0.15) with 0.10
        // synergy cuts 8 damage to 6.
        double totalReduction = Math.max(0.0D, Math.min(0.75D, (baseReduction + armorReduction + synergyReduction) * defenseProfileMultiplier));
        event.setDamage(event.getDamage() * (1.0D - totalReduction));
    }

    private boolean isHeadshot(Arrow arrow, LivingEntity target) {
        // A hit counts as a headshot when the arrow's height at impact is within 0.45 blocks of
        // the target's eye height; horizontal position is ignored.
        return Math.abs(arrow.getLocation().getY() - target.getEyeLocation().getY()) <= 0.45D;
    }

    private int getSkillLevelFromConfig(ClassType activeClass, PlayerClass playerClass, String key, String defaultSkillId) {
        // The skill id can be remapped per class under skill-effects, with the passed default as
        // the lookup's fallback.
        String configuredId = plugin.getClassRegistry().getClassConfigString(activeClass, "skill-effects", key, defaultSkillId);
        return playerClass.getSkillLevel(configuredId);
    }

    private String defaultKnightMeleeSkillId(ClassType activeClass) {
        return isClassId(activeClass, "berserker")
                ? "berserker_bloodlust"
            : "knight_damage";
    }

    private String defaultKnightDefenseSkillId(ClassType activeClass) {
        return isClassId(activeClass, "berserker")
                ? "berserker_iron_will"
            : "heavy_armor";
    }

    private String defaultArcherHeadshotSkillId(ClassType activeClass) {
        return isClassId(activeClass, "ranger")
                ? "ranger_eagle_eye"
            : "headshot";
    }

    private String defaultArcherCritSkillId(ClassType activeClass) {
        return isClassId(activeClass, "ranger")
                ? "ranger_hunters_mark"
            : "crit_training";
    }

    private boolean isClassId(ClassType activeClass, String expectedId) {
        // Compares the registry's config key for the class, ignoring case, so the berserker and
        // ranger classes get their own default skill ids.
        return expectedId.equalsIgnoreCase(plugin.getClassRegistry().getConfigClassKey(activeClass));
    }
}
