/*
 * Builds and indexes the playable classes from the plugin config, and resolves classes and
 * per-class config values for the rest of the plugin. reload clears the indexes, registers the
 * built-in knight and archer, then registers custom classes, each taking the next free slot type
 * from ClassType.customSlots(). A custom class names a base type, so config lookups try
 * root.custom.<id>.key first and fall back to root.<base>.key. Lookups for an unregistered type
 * use the default type's definition instead.
 */
package cz.brinodex.dynamicclasses.classsystem;

import cz.brinodex.dynamicclasses.DynamicClasses;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

public class ClassRegistry {

    private final DynamicClasses plugin;
    /**
     * All three indexes are filled together by register. playableClasses keeps registration order,
     * with built-in classes first.
     */
    private final Map<ClassType, ClassDefinition> byType;
    private final Map<String, ClassDefinition> byId;
    private final List<ClassDefinition> playableClasses;
    /**
     * Stays KNIGHT until registerDefaultClasses reads classes.default-active.
     */
    private ClassType defaultType;

    public ClassRegistry(DynamicClasses plugin) {
        this.plugin = plugin;
        this.byType = new EnumMap<>(ClassType.class);
        this.byId = new HashMap<>();
        this.playableClasses = new ArrayList<>();
        this.defaultType = ClassType.KNIGHT;
    }

    public void reload() {
        // Clearing first means classes removed from config disappear on reload.
        byType.clear();
        byId.clear();
        playableClasses.clear();

        // Built-in classes register first, so a custom class with the id "knight" or "archer" is
        // rejected as a duplicate. Because default-active is read before custom classes exist, it
        // can only resolve to knight or archer.
        registerDefaultClasses();
        registerCustomClasses();
    }

    /**
     * Tries, in order, the normalized id, then each display name with colour codes stripped, then
     * the ClassType enum name. For example, "Iron Guard" normalizes to "iron_guard" and matches
     * that id or that display name.
     */
    public Optional<ClassDefinition> findByInput(String input) {
        if (input == null || input.isBlank()) {
            return Optional.empty();
        }

        String normalized = normalize(input);
        ClassDefinition direct = byId.get(normalized);
        if (direct != null) {
            return Optional.of(direct);
        }

        for (ClassDefinition definition : playableClasses) {
            if (normalize(stripColor(definition.getDisplayName())).equals(normalized)) {
                return Optional.of(definition);
            }
        }

        // An enum match only counts when that type is actually registered.
        return ClassType.fromInput(input)
                .filter(byType::containsKey)
                .map(byType::get);
    }

    public ClassDefinition getDefinition(ClassType classType) {
        ClassDefinition definition = byType.get(classType);
        if (definition != null) {
            return definition;
        }
        // Unregistered types fall back to the default type's definition.
        return byType.get(defaultType);
    }

    public Optional<ClassDefinition> getDefinitionById(String id) {
        return Optional.ofNullable(byId.get(normalize(id)));
    }

    public List<ClassDefinition> getPlayableClasses() {
        // A read-only view of the live list, so it reflects later reloads.
        return Collections.unmodifiableList(playableClasses);
    }

    public boolean isRegistered(ClassType classType) {
        return byType.containsKey(classType);
    }

    public ClassType getDefaultType() {
        return defaultType;
    }

    public ClassType getBaseType(ClassType classType) {
        return getDefinition(classType).getBaseType();
    }

    public String getDisplayName(ClassType classType) {
        return getDefinition(classType).getDisplayName();
    }

    public String getConfigClassKey(ClassType classType) {
        return getDefinition(classType).getId();
    }

    public String getAbilityTemplate(ClassType classType) {
        return getDefinition(classType).getAbilityTemplate();
    }

    /**
     * For example, with root "abilities", key "cooldown" and a class "iron_guard" based on knight,
     * this tries abilities.custom.iron_guard.cooldown and then abilities.knight.cooldown.
     * contains() is used so that an explicit custom value of 0 still wins over the base value.
     */
    public double getClassConfigDouble(ClassType classType, String root, String key, double defaultValue) {
        ClassDefinition definition = getDefinition(classType);
        String customPath = root + ".custom." + definition.getId() + "." + key;
        if (plugin.getConfig().contains(customPath)) {
            return plugin.getConfig().getDouble(customPath, defaultValue);
        }

        String basePath = root + "." + definition.getBaseConfigKey() + "." + key;
        return plugin.getConfig().getDouble(basePath, defaultValue);
    }

    /**
     * Uses the same custom-then-base lookup as getClassConfigDouble, but for integers.
     */
    public int getClassConfigInt(ClassType classType, String root, String key, int defaultValue) {
        ClassDefinition definition = getDefinition(classType);
        String customPath = root + ".custom." + definition.getId() + "." + key;
        if (plugin.getConfig().contains(customPath)) {
            return plugin.getConfig().getInt(customPath, defaultValue);
        }

        String basePath = root + "." + definition.getBaseConfigKey() + "." + key;
        return plugin.getConfig().getInt(basePath, defaultValue);
    }

    /**
     * Uses the same custom-then-base lookup, but for strings.
     */
    public String getClassConfigString(ClassType classType, String root, String key, String defaultValue) {
        ClassDefinition definition = getDefinition(classType);
        String customPath = root + ".custom." + definition.getId() + "." + key;
        if (plugin.getConfig().contains(customPath)) {
            return plugin.getConfig().getString(customPath, defaultValue);
        }

        String basePath = root + "." + definition.getBaseConfigKey() + "." + key;
        return plugin.getConfig().getString(basePath, defaultValue);
    }

    private void registerDefaultClasses() {
        String knightName = plugin.getConfig().getString("classes.defaults.knight.display-name", "Knight");
        String knightDescription = plugin.getConfig().getString("classes.defaults.knight.description", "&cFrontline melee specialist");
        // matchMaterial returns null for an unknown name, and both null and AIR fall back to the
        // hard-coded icon.
        Material knightIcon = Material.matchMaterial(plugin.getConfig().getString("classes.defaults.knight.icon", "IRON_SWORD"));
        if (knightIcon == null || knightIcon == Material.AIR) {
            knightIcon = Material.IRON_SWORD;
        }
        // Templates and model keys are normalized so they can be compared in lowercase with
        // underscores.
        String knightTemplate = normalize(plugin.getConfig().getString("classes.defaults.knight.ability-template", "shield_bash"));
        String knightItemModel = normalize(plugin.getConfig().getString("classes.defaults.knight.item-model", "knight_icon"));
        register(new ClassDefinition("knight", ClassType.KNIGHT, ClassType.KNIGHT, knightName, knightIcon, knightDescription, knightTemplate, knightItemModel, plugin.getConfig().getInt("classes.defaults.knight.gui-model-data", 0)));

        String archerName = plugin.getConfig().getString("classes.defaults.archer.display-name", "Archer");
        String archerDescription = plugin.getConfig().getString("classes.defaults.archer.description", "&aRanged precision attacker");
        Material archerIcon = Material.matchMaterial(plugin.getConfig().getString("classes.defaults.archer.icon", "BOW"));
        if (archerIcon == null || archerIcon == Material.AIR) {
            archerIcon = Material.BOW;
        }
        String archerTemplate = normalize(plugin.getConfig().getString("classes.defaults.archer.ability-template", "rapid_shot"));
        String archerItemModel = normalize(plugin.getConfig().getString("classes.defaults.archer.item-model", "archer_icon"));
        register(new ClassDefinition("archer", ClassType.ARCHER, ClassType.ARCHER, archerName, archerIcon, archerDescription, archerTemplate, archerItemModel, plugin.getConfig().getInt("classes.defaults.archer.gui-model-data", 0)));

        // An unknown id falls back to KNIGHT.
        String configuredDefault = plugin.getConfig().getString("classes.default-active", "knight");
        defaultType = getDefinitionById(configuredDefault)
                .map(ClassDefinition::getType)
                .orElse(ClassType.KNIGHT);
    }

    private void registerCustomClasses() {
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("classes.custom");
        // A copy of the custom slot types. slotIndex advances only when a class is actually
        // registered.
        List<ClassType> availableSlots = new ArrayList<>(ClassType.customSlots());
        int slotIndex = 0;

        // A missing or empty section registers a starter pack with fixed names, icons and
        // templates. Only their model data is read from config.
        if (section == null || section.getKeys(false).isEmpty()) {
            plugin.getLogger().info("No custom classes configured. Registering starter class pack (Berserker, Ranger).");
            // The post-increment gives berserker slot 0 and ranger slot 1.
            registerStarterClass(availableSlots, slotIndex++, "berserker", ClassType.KNIGHT, "Berserker", Material.DIAMOND_AXE,
                    "&cHigh-risk melee bruiser", "shield_bash", "berserker_icon",
                    plugin.getConfig().getInt("classes.defaults.berserker.gui-model-data", 0));
            registerStarterClass(availableSlots, slotIndex, "ranger", ClassType.ARCHER, "Ranger", Material.CROSSBOW,
                    "&aUtility-focused marksman", "rapid_shot", "ranger_icon",
                    plugin.getConfig().getInt("classes.defaults.ranger.gui-model-data", 0));
            return;
        }

        for (String rawId : section.getKeys(false)) {
            // Stops at the first class beyond the number of slots, so every later entry is
            // ignored.
            if (slotIndex >= availableSlots.size()) {
                plugin.getLogger().warning("Skipping custom class '" + rawId + "' (no more CUSTOM slots available).");
                break;
            }

            ConfigurationSection classSection = section.getConfigurationSection(rawId);
            // Entries that are plain values rather than sections are skipped without using up a
            // slot.
            if (classSection == null) {
                continue;
            }

            String id = normalize(rawId);
            // Skips blank ids and ids already taken, including two keys that normalize alike, such
            // as "Iron Guard" and "iron_guard".
            if (id.isBlank() || byId.containsKey(id)) {
                plugin.getLogger().warning("Skipping duplicate/invalid custom class id: " + rawId);
                continue;
            }

            // The base must be KNIGHT or ARCHER. A missing or other value falls back to KNIGHT.
            ClassType baseType = ClassType.fromInput(classSection.getString("base"))
                    .filter(type -> type == ClassType.KNIGHT || type == ClassType.ARCHER)
                    .orElse(ClassType.KNIGHT);

            // The default display name comes from the id, e.g. "iron_guard" becomes "Iron Guard".
            String displayName = classSection.getString("display-name", toTitle(id));
            Material icon = Material.matchMaterial(classSection.getString("icon", "NETHER_STAR"));
            if (icon == null || icon == Material.AIR) {
                icon = Material.NETHER_STAR;
            }

            String description = classSection.getString("description", "&7Custom class");
            // The default template follows the base: shield_bash for knight and rapid_shot for
            // archer.
            String abilityTemplate = classSection.getString("ability-template", baseType == ClassType.KNIGHT ? "shield_bash" : "rapid_shot");
            String defaultItemModel = baseType == ClassType.KNIGHT ? "knight_icon" : "archer_icon";
            String itemModel = classSection.getString("item-model", defaultItemModel);
            int guiModelData = classSection.getInt("gui-model-data", 0);

            // The slot is consumed only here, after all skip checks have passed.
            register(new ClassDefinition(id, availableSlots.get(slotIndex++), baseType, displayName, icon, description,
                    normalize(abilityTemplate), normalize(itemModel), guiModelData));
        }
    }

    private void registerStarterClass(List<ClassType> availableSlots, int slotIndex, String id, ClassType baseType,
                                      String displayName, Material icon, String description, String abilityTemplate,
                                      String itemModel, int guiModelData) {
        if (slotIndex < 0 || slotIndex >= availableSlots.size()) {
            plugin.getLogger().warning("Skipping starter class '" + id + "' (no custom slot available).");
            return;
        }

        // An id already in use is skipped silently, with no warning.
        if (byId.containsKey(normalize(id))) {
            return;
        }

        register(new ClassDefinition(id, availableSlots.get(slotIndex), baseType, displayName, icon,
                description, normalize(abilityTemplate), normalize(itemModel), guiModelData));
    }

    private void register(ClassDefinition definition) {
        byType.put(definition.getType(), definition);
        byId.put(normalize(definition.getId()), definition);
        playableClasses.add(definition);
    }

    private String normalize(String value) {
        // Trims, lowercases and turns spaces into underscores, e.g. "  Iron Guard " becomes
        // "iron_guard". Null becomes an empty string.
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
    }

    private String stripColor(String value) {
        if (value == null) {
            return "";
        }
        // '&' codes are translated first, so both '&' and section-sign colour codes are stripped.
        return ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', value));
    }

    private String toTitle(String id) {
        // Hyphens are treated like underscores, and empty parts from doubled separators are
        // skipped, e.g. "fire-mage" becomes "Fire Mage".
        String[] split = id.replace('-', '_').split("_");
        StringBuilder builder = new StringBuilder();
        for (String part : split) {
            if (part.isBlank()) {
                continue;
            }
            if (!builder.isEmpty()) {
                builder.append(' ');
            }
            builder.append(part.substring(0, 1).toUpperCase(Locale.ROOT));
            if (part.length() > 1) {
                builder.append(part.substring(1).toLowerCase(Locale.ROOT));
            }
        }
        return builder.toString();
    }
}
