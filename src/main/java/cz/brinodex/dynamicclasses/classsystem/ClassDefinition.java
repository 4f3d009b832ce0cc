/*
 * Describes one playable class: its id, the slot type it occupies, the base type whose settings it
 * inherits, and the text, icon and model values used to show it. ClassRegistry builds instances
 * from config, and every field is final, so a definition never changes after construction.
 */
package cz.brinodex.dynamicclasses.classsystem;

import java.util.Locale;

import org.bukkit.Material;

public class ClassDefinition {

    private final String id;
    private final ClassType type;
    /**
     * Separate from type: a custom class takes a custom slot as its type but reuses KNIGHT or
     * ARCHER as its base, while the two built-in classes use their own type for both.
     */
    private final ClassType baseType;
    private final String displayName;
    private final Material icon;
    private final String description;
    private final String abilityTemplate;
    private final String itemModelKey;
    private final int guiModelData;

    public ClassDefinition(String id, ClassType type, ClassType baseType, String displayName, Material icon,
                           String description, String abilityTemplate, String itemModelKey, int guiModelData) {
        this.id = id;
        this.type = type;
        this.baseType = baseType;
        this.displayName = displayName;
        this.icon = icon;
        this.description = description;
        this.abilityTemplate = abilityTemplate;
        this.itemModelKey = itemModelKey;
        // Negative model data is clamped, so a configured -5 is stored as 0.
        this.guiModelData = Math.max(0, guiModelData);
    }

    public String getId() {
        return id;
    }

    public ClassType getType() {
        return type;
    }

    public ClassType getBaseType() {
        return baseType;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Material getIcon() {
        return icon;
    }

    public String getDescription() {
        return description;
    }

    public String getAbilityTemplate() {
        return abilityTemplate;
    }

    public String getItemModelKey() {
        return itemModelKey;
    }

    public int getGuiModelData() {
        return guiModelData;
    }

    /**
     * Lowercased base enum name, e.g. ARCHER gives "archer". The registry uses it to build
     * fallback config paths such as root.archer.key.
     */
    public String getBaseConfigKey() {
        return baseType.name().toLowerCase(Locale.ROOT);
    }
}
