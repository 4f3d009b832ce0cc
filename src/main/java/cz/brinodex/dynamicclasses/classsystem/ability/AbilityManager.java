/*
 * Resolves and casts a player's active ability. Abilities are kept in a map keyed by lowercased
 * id, with three built-ins registered at construction. A cast first picks a template from the
 * player's unlocked skill nodes or the class default, then checks cooldown and energy and fires a
 * cancellable event. Only after a successful cast does it charge energy, set the cooldown and save
 * the player.
 */
package cz.brinodex.dynamicclasses.classsystem.ability;

import cz.brinodex.dynamicclasses.DynamicClasses;
import cz.brinodex.dynamicclasses.api.events.ClassAbilityUseEvent;
import cz.brinodex.dynamicclasses.classsystem.ClassDefinition;
import cz.brinodex.dynamicclasses.classsystem.ClassManager;
import cz.brinodex.dynamicclasses.classsystem.ClassType;
import cz.brinodex.dynamicclasses.classsystem.PlayerClass;
import cz.brinodex.dynamicclasses.classsystem.SkillNode;
import cz.brinodex.dynamicclasses.data.PlayerData;
import cz.brinodex.dynamicclasses.utils.MessageUtil;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class AbilityManager {
    private final DynamicClasses plugin;
    private final ClassManager classManager;
    /**
     * Keys are ability ids lowercased with Locale.ROOT, so lookup ignores case. Registering a
     * second ability with the same id replaces the first.
     */
    private final Map<String, Ability> abilities;

    public AbilityManager(DynamicClasses plugin, ClassManager classManager) {
        this.plugin = plugin;
        this.classManager = classManager;
        this.abilities = new HashMap<>();
        registerDefaults();
    }

    private void registerDefaults() {
        register(new KnightShieldBashAbility(plugin));
        register(new ArcherRapidShotAbility(plugin));
        register(new ArcherCriticalFocusAbility(plugin));
    }

    public void register(Ability ability) {
        abilities.put(ability.getId().toLowerCase(Locale.ROOT), ability);
    }

    public Ability getAbility(String templateId) {
        if (templateId == null) {
            return null;
        }
        return abilities.get(templateId.toLowerCase(Locale.ROOT));
    }

    public boolean tryCastActiveAbility(Player player) {
        PlayerData data = classManager.getOrLoadData(player.getUniqueId());

        ClassType activeClass = data.getActiveClass();
        ClassDefinition definition = plugin.getClassRegistry().getDefinition(activeClass);
        String defaultAbilityTemplate = definition.getAbilityTemplate();
        PlayerClass playerClass = data.getClassData(activeClass);
        // The resolved template is null only when the class has ability-granting skill nodes and
        // none of them is unlocked. That case is refused just below instead of falling back to the
        // default.
        String abilityTemplate = resolveAbilityTemplate(definition, playerClass, defaultAbilityTemplate);
        if (requiresAbilityUnlock(definition) && abilityTemplate == null) {
            player.sendMessage(MessageUtil.color("&cYou must unlock a class skill before using this ability."));
            return false;
        }
        if (abilityTemplate == null || abilityTemplate.isBlank()) {
            abilityTemplate = defaultAbilityTemplate;
        }

        Ability ability = getAbility(abilityTemplate);
        if (ability == null) {
            player.sendMessage(MessageUtil.color("&cNo active ability for class &e"
                    + plugin.getClassRegistry().getDisplayName(activeClass) + "&c."));
            return false;
        }

        // Cooldowns are tracked per ability id on the active class's data. For example, 4200 ms
        // remaining is shown as "4.2s".
        long remainingCooldown = playerClass.getRemainingCooldownMs(ability.getId());
        if (remainingCooldown > 0L) {
            double seconds = remainingCooldown / 1000.0;
            player.sendMessage(MessageUtil.color("&cAbility on cooldown: &f" + String.format("%.1f", seconds) + "s"));
            return false;
        }

        // Small tolerance so floating-point rounding does not block an exact-cost cast
        double energyCost = ability.getEnergyCost(activeClass, playerClass);
        if (data.getEnergy() + 1.0e-9 < energyCost) {
            player.sendMessage(MessageUtil.color("&cNot enough energy. &7Need: &f" + String.format("%.1f", energyCost)));
            return false;
        }

        long cooldown = ability.getCooldownMs(activeClass, playerClass);
        ClassAbilityUseEvent abilityUseEvent = new ClassAbilityUseEvent(
                player,
                activeClass,
                ability.getId(),
                energyCost,
                cooldown
        );
        // Listeners see the cost and cooldown before anything is spent. From here on, both values
        // are read back from the event rather than from the ability.
        Bukkit.getPluginManager().callEvent(abilityUseEvent);
        if (abilityUseEvent.isCancelled()) {
            player.sendMessage(MessageUtil.color("&cAbility use was cancelled by another plugin."));
            return false;
        }
        // The second energy check uses the event's cost, which may differ from the ability's own,
        // with the same 1.0e-9 tolerance.
        if (data.getEnergy() + 1.0e-9 < abilityUseEvent.getEnergyCost()) {
            player.sendMessage(MessageUtil.color("&cNot enough energy after modifiers."));
            return false;
        }

        // A false return from cast stops here, before any energy, cooldown or save, so a failed
        // cast costs nothing.
        if (!ability.cast(player, data, activeClass, playerClass)) {
            return false;
        }

        classManager.consumeEnergy(data, abilityUseEvent.getEnergyCost());
        cooldown = abilityUseEvent.getCooldownMs();
        // A cooldown of zero or less records nothing, so the ability is ready again immediately.
        if (cooldown > 0L) {
            playerClass.setCooldownUntil(ability.getId(), System.currentTimeMillis() + cooldown);
        }
        classManager.savePlayer(player.getUniqueId());

        player.sendMessage(MessageUtil.color("&bUsed ability: &f" + ability.getDisplayName(activeClass)
                + "&7. Energy: &f" + String.format("%.1f", data.getEnergy()) + "&7/&f"
                + String.format("%.1f", plugin.getEnergyMax())));
        return true;
    }

    /**
     * True if any skill node of the class grants an ability, which makes the class default
     * unavailable until one such node is unlocked.
     */
    private boolean requiresAbilityUnlock(ClassDefinition definition) {
        for (SkillNode node : plugin.getSkillTree().getSkillsForClass(definition)) {
            if (node.grantsAbility() != null && !node.grantsAbility().isBlank()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Among the class's ability-granting nodes with a level above 0, the highest level wins and
     * ties go to the alphabetically first id. For example, node a at level 2 and node b at level 3
     * yield b's ability, while both at level 2 yield a's.
     */
    private String resolveAbilityTemplate(ClassDefinition definition, PlayerClass playerClass, String defaultAbilityTemplate) {
        List<SkillNode> unlockedAbilityNodes = plugin.getSkillTree().getSkillsForClass(definition).stream()
                .filter(node -> node.grantsAbility() != null && !node.grantsAbility().isBlank())
                .filter(node -> playerClass.getSkillLevel(node.id()) > 0)
                .sorted(Comparator.comparingInt((SkillNode node) -> playerClass.getSkillLevel(node.id())).reversed()
                        .thenComparing(SkillNode::id))
                .toList();

        // With nothing unlocked, a class that has ability nodes gets null and a class without any
        // gets the default template.
        if (unlockedAbilityNodes.isEmpty()) {
            return requiresAbilityUnlock(definition) ? null : defaultAbilityTemplate;
        }

        return unlockedAbilityNodes.get(0).grantsAbility();
    }
}
