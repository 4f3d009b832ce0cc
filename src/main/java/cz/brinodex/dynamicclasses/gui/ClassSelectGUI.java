/*
 * Builds and handles a 54-slot chest menu that lists the playable classes. open fills every slot
 * with gray glass, then puts one icon per class into the inner slots. Each icon carries the class
 * id in its persistent data under classKey. Callers recognise the menu through isClassSelectTitle.
 * handleClick then reads the id back, resolves it through the registry, sets the active class and
 * opens the skill tree menu.
 */
package cz.brinodex.dynamicclasses.gui;

import cz.brinodex.dynamicclasses.DynamicClasses;
import cz.brinodex.dynamicclasses.classsystem.ClassDefinition;
import cz.brinodex.dynamicclasses.classsystem.ClassType;
import cz.brinodex.dynamicclasses.classsystem.PlayerClass;
import cz.brinodex.dynamicclasses.data.PlayerData;
import cz.brinodex.dynamicclasses.utils.ItemModelUtil;
import cz.brinodex.dynamicclasses.utils.MessageUtil;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class ClassSelectGUI {

    /**
     * The colored title is the menu's only identity: isClassSelectTitle compares open inventory
     * titles against it, so editing it changes which inventories count as this menu.
     */
    private static final String TITLE = "&8Class Selection";

    private final DynamicClasses plugin;
    private final NamespacedKey classKey;

    public ClassSelectGUI(DynamicClasses plugin) {
        this.plugin = plugin;
        // buildClassItem writes the class id under this key and handleClick reads it back; filler
        // panes never get it, so clicks on them are ignored.
        this.classKey = new NamespacedKey(plugin, "class_gui_type");
    }

    public void open(Player player) {
        PlayerData data = plugin.getClassManager().getOrLoadData(player.getUniqueId());
        Inventory inventory = Bukkit.createInventory(player, 54, MessageUtil.color(TITLE));

        ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta fillerMeta = filler.getItemMeta();
        if (fillerMeta != null) {
            fillerMeta.setDisplayName(" ");
            filler.setItemMeta(fillerMeta);
        }

        // Filler goes into every slot first, so the class loop only has to overwrite the slots it
        // uses; the same ItemStack instance is passed to each slot.
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            inventory.setItem(slot, filler);
        }

        List<ClassDefinition> classes = plugin.getClassRegistry().getPlayableClasses();
        List<Integer> classSlots = computeClassSlots(inventory.getSize());
        for (int i = 0; i < classes.size(); i++) {
            ClassDefinition definition = classes.get(i);
            // Classes beyond the available inner slots are simply not shown; a 54-slot menu has 28
            // of them (4 inner rows of 7).
            if (i >= classSlots.size()) {
                break;
            }

            int slot = classSlots.get(i);
            inventory.setItem(slot, buildClassItem(definition, data));
        }

        player.openInventory(inventory);
    }

    public boolean isClassSelectTitle(String title) {
        return MessageUtil.color(TITLE).equals(title);
    }

    public void handleClick(Player player, ItemStack clickedItem) {
        if (clickedItem == null || clickedItem.getType() == Material.AIR || !clickedItem.hasItemMeta()) {
            return;
        }

        ItemMeta meta = clickedItem.getItemMeta();
        String classId = meta.getPersistentDataContainer().get(classKey, PersistentDataType.STRING);
        // Items without the tag, such as the glass filler, produce no action.
        if (classId == null) {
            return;
        }

        // If the stored id no longer resolves to a registered class, nothing happens and the menu
        // stays open.
        plugin.getClassRegistry().findByInput(classId).ifPresent(definition -> {
            plugin.getClassManager().setActiveClass(player, definition.getType());
            player.closeInventory();
            plugin.getSkillTreeGUI().open(player);
        });
    }

    private ItemStack buildClassItem(ClassDefinition definition, PlayerData data) {
        ClassType classType = definition.getType();
        // getClassData creates an entry when missing, so drawing the icon of a never-played class
        // adds that class to the player's data.
        PlayerClass playerClass = data.getClassData(classType);
        // The XP needed for the current level serves both as the XP text's denominator and as the
        // progress bar's maximum.
        double requiredXp = PlayerClass.requiredXpForLevel(playerClass.getLevel());
        boolean active = data.getActiveClass() == classType;

        ItemStack item = new ItemStack(definition.getIcon());
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }

        meta.setDisplayName(MessageUtil.color("&e" + definition.getDisplayName()));

        List<String> lore = new ArrayList<>();
        lore.add(MessageUtil.color(definition.getDescription()));
        lore.add(MessageUtil.color("&7Level: &f" + playerClass.getLevel()));
        lore.add(MessageUtil.color("&7XP: &f" + String.format("%.1f", playerClass.getXp())
                + "&7/&f" + String.format("%.1f", requiredXp)));
        lore.add(MessageUtil.color("&7Progress: "
                + MessageUtil.progressBar(playerClass.getXp(), requiredXp, 14, "&a", "&8")));
        lore.add(MessageUtil.color("&7Skill Points: &f" + playerClass.getSkillPoints()));
        lore.add(MessageUtil.color("&8ID: &7" + definition.getId()));
        lore.add(MessageUtil.color(active ? "&aCurrently active" : "&eClick to set active class"));
        meta.setLore(lore);
        ItemModelUtil.applyItemModel(meta, plugin, definition.getItemModelKey(), definition.getGuiModelData());

        // The active class gets a hidden Unbreaking enchant, which gives the item its glint
        // without showing enchant text in the tooltip.
        if (active) {
            meta.addEnchant(Enchantment.UNBREAKING, 1, true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        }

        // The id tag is added to the same meta before setItemMeta commits it, which is what lets
        // handleClick find the class later.
        meta.getPersistentDataContainer().set(classKey, PersistentDataType.STRING, definition.getId());
        item.setItemMeta(meta);
        return item;
    }

    private List<Integer> computeClassSlots(int inventorySize) {
        // Inner slots only; the outer border rows and columns stay filler
        List<Integer> slots = new ArrayList<>();
        // Example for 54 slots: 6 rows; rows 1 to 4 and columns 1 to 7 give slots 10-16, 19-25,
        // 28-34 and 37-43 (row 1, col 1 gives 10).
        int rows = inventorySize / 9;
        for (int row = 1; row < rows - 1; row++) {
            for (int col = 1; col < 8; col++) {
                slots.add(row * 9 + col);
            }
        }
        return slots;
    }
}
