/*
 * Turns PlaceholderAPI requests into text drawn from a player's class progress, energy and plugin
 * settings. onRequest passes only online players to onPlaceholderRequest. That method lowercases
 * the key, loads the player's data and active class, and answers the fixed keys directly. Any
 * other key goes to handleClassPlaceholder, which reads keys shaped like class_<id>_<field>.
 * Offline players and null input give an empty string, and keys that neither step recognises give
 * null.
 */
package cz.brinodex.dynamicclasses.placeholders;

import cz.brinodex.dynamicclasses.DynamicClasses;
import cz.brinodex.dynamicclasses.classsystem.ClassDefinition;
import cz.brinodex.dynamicclasses.classsystem.ClassType;
import cz.brinodex.dynamicclasses.classsystem.PlayerClass;
import cz.brinodex.dynamicclasses.data.PlayerData;

import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public class DynamicClassesExpansion extends PlaceholderExpansion {

    private final DynamicClasses plugin;
    private final String identifier;

    public DynamicClassesExpansion(DynamicClasses plugin) {
        this(plugin, "classhelix");
    }

    public DynamicClassesExpansion(DynamicClasses plugin, String identifier) {
        this.plugin = plugin;
        // A null or blank identifier falls back to the default. Otherwise the identifier is
        // lowercased with Locale.ROOT, so "ClassHelix" becomes "classhelix" whatever the server
        // locale is.
        this.identifier = (identifier == null || identifier.isBlank()) ? "classhelix" : identifier.toLowerCase(Locale.ROOT);
    }

    @Override
    public String getIdentifier() {
        return identifier;
    }

    @Override
    public String getAuthor() {
        return "example-author";
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // Returning true tells PlaceholderAPI to keep this expansion registered when
        // PlaceholderAPI reloads.
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer offlinePlayer, String params) {
        // Only an online Player can be handled, so any other OfflinePlayer gives an empty string
        // rather than null.
        if (!(offlinePlayer instanceof Player player)) {
            return "";
        }

        return onPlaceholderRequest(player, params);
    }

    public String onPlaceholderRequest(Player player, String params) {
        if (player == null || params == null) {
            return "";
        }

        // Lowercasing makes keys case-insensitive, so "Active_Level" matches "active_level". Class
        // ids inside per-class keys are therefore also looked up in lowercase.
        String key = params.toLowerCase(Locale.ROOT);
        // Player data and the active class are loaded before the switch on every request, even for
        // keys like balance_profile that never use them.
        PlayerData data = plugin.getClassManager().getOrLoadData(player.getUniqueId());
        ClassType activeClass = data.getActiveClass();
        ClassDefinition activeDefinition = plugin.getClassRegistry().getDefinition(activeClass);
        PlayerClass activePlayerClass = data.getClassData(activeClass);

        switch (key) {
            case "active_class_id":
                return activeDefinition.getId();
            case "active_class_name":
                return activeDefinition.getDisplayName();
            case "active_level":
                return String.valueOf(activePlayerClass.getLevel());
            case "active_xp":
                // Decimal values use "%.2f" with the default locale, so an XP of 12.5 is shown as
                // "12.50", or with a comma in some locales.
                return String.format("%.2f", activePlayerClass.getXp());
            case "active_xp_required":
                // The XP needed is not stored. It is computed from the current level each time the
                // key is requested.
                return String.format("%.2f", PlayerClass.requiredXpForLevel(activePlayerClass.getLevel()));
            case "active_skill_points":
                return String.valueOf(activePlayerClass.getSkillPoints());
            case "energy":
                return String.format("%.2f", data.getEnergy());
            case "energy_max":
                return String.format("%.2f", plugin.getEnergyMax());
            case "balance_profile":
                return plugin.getBalanceProfile();
            default:
                break;
        }

        // Keys not matched above fall through to the per-class parser.
        return handleClassPlaceholder(data, key);
    }

    /**
     * Splits a key such as "class_mage_xp_required" into the class id "mage" and the field
     * "xp_required". It returns null for keys it cannot split and an empty string for unknown
     * class ids.
     */
    private String handleClassPlaceholder(PlayerData data, String key) {
        if (!key.startsWith("class_")) {
            return null;
        }

        String mainKey = key.substring("class_".length());
        String classId;
        String field;

        // Each branch strips one suffix. For example, "mage_level" leaves the class id "mage" and
        // sets the field to "level". The suffixes do not overlap, so "_xp_required" never matches
        // the "_xp" branch.
        if (mainKey.endsWith("_level")) {
            classId = mainKey.substring(0, mainKey.length() - "_level".length());
            field = "level";
        } else if (mainKey.endsWith("_xp_required")) {
            classId = mainKey.substring(0, mainKey.length() - "_xp_required".length());
            field = "xp_required";
        } else if (mainKey.endsWith("_xp")) {
            classId = mainKey.substring(0, mainKey.length() - "_xp".length());
            field = "xp";
        } else if (mainKey.endsWith("_skill_points")) {
            classId = mainKey.substring(0, mainKey.length() - "_skill_points".length());
            field = "skill_points";
        } else {
            return null;
        }

        // An unknown class id returns "" rather than null, so a well-formed key with a bad id
        // still renders, as blank text.
        ClassDefinition definition = plugin.getClassRegistry().getDefinitionById(classId).orElse(null);
        if (definition == null) {
            return "";
        }

        PlayerClass playerClass = data.getClassData(definition.getType());
        return switch (field) {
            case "level" -> String.valueOf(playerClass.getLevel());
            case "xp" -> String.format("%.2f", playerClass.getXp());
            case "xp_required" -> String.format("%.2f", PlayerClass.requiredXpForLevel(playerClass.getLevel()));
            case "skill_points" -> String.valueOf(playerClass.getSkillPoints());
            // The field is always one of the four values set above, so this default exists only
            // because a switch expression must be exhaustive.
            default -> "";
        };
    }
}
