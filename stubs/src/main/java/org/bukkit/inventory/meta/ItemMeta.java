// Stand-in for the server API: an item's name, lore, enchants, flags, model and persistent data.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * Only PLAYER_HEAD gets a subtype here, while Bukkit's item factory gives many materials their own
 * meta, such as potions and books.
 */
public class ItemMeta implements Cloneable {

    private String displayName;
    private List<String> lore = new ArrayList<>();
    private Map<Enchantment, Integer> enchants = new EnumMap<>(Enchantment.class);
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private Integer customModelData;
    private NamespacedKey itemModel;
    private PersistentDataContainer persistentData = new PersistentDataContainer();

    public static ItemMeta forMaterial(Material material) {
        return material == Material.PLAYER_HEAD ? new SkullMeta() : new ItemMeta();
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * An item without lore gives an empty list here, while Bukkit's meta gives null.
     */
    public List<String> getLore() {
        return new ArrayList<>(lore);
    }

    public void setLore(List<String> lore) {
        this.lore = lore == null ? new ArrayList<>() : new ArrayList<>(lore);
    }

    /**
     * The flag is ignored here and any level is stored, while Bukkit's meta refuses a level
     * outside the enchantment's range unless the flag is true.
     */
    public void addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        enchants.put(enchantment, level);
    }

    public void addItemFlags(ItemFlag... itemFlags) {
        flags.addAll(List.of(itemFlags));
    }

    public void setCustomModelData(Integer customModelData) {
        this.customModelData = customModelData;
    }

    public void setItemModel(NamespacedKey itemModel) {
        this.itemModel = itemModel;
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return persistentData;
    }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.lore = new ArrayList<>(lore);
            copy.enchants = new EnumMap<>(enchants);
            copy.flags = EnumSet.copyOf(flags);
            copy.persistentData = persistentData.copy();
            return copy;
        } catch (CloneNotSupportedException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Name, lore lines, glint, model data and item model, with colour codes stripped.
     */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        if (displayName != null) {
            text.append(" \"").append(ChatColor.stripColor(displayName)).append('"');
        }
        if (!lore.isEmpty()) {
            text.append(" lore: ").append(String.join(" | ", lore.stream().map(ChatColor::stripColor).toList()));
        }
        if (!enchants.isEmpty()) {
            text.append(" [glint]");
        }
        if (customModelData != null) {
            text.append(" [model data ").append(customModelData).append(']');
        }
        if (itemModel != null) {
            text.append(" [item model ").append(itemModel).append(']');
        }
        return text.toString();
    }
}
