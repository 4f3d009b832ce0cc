/*
 * Builds and handles a 27-slot chest menu that shows the skill nodes of the player's active class.
 * open reads the player's data and fills every slot with a glass pane. It then sets an overview
 * item, four legend items and up to five skill items. Each skill item stores its node id in its
 * persistent data under skillKey. handleClick reads that id back and asks the skill tree to
 * upgrade the node. On success it fires an upgrade event and reopens the menu; on failure it sends
 * a reason. isSkillTreeTitle is what tells this menu apart from other inventories.
 */
package cz.brinodex.dynamicclasses.gui;

import cz.brinodex.dynamicclasses.DynamicClasses;
import cz.brinodex.dynamicclasses.api.events.ClassSkillUpgradeEvent;
import cz.brinodex.dynamicclasses.classsystem.ClassDefinition;
import cz.brinodex.dynamicclasses.classsystem.ClassType;
import cz.brinodex.dynamicclasses.classsystem.PlayerClass;
import cz.brinodex.dynamicclasses.classsystem.SkillNode;
import cz.brinodex.dynamicclasses.classsystem.SkillNodeType;
import cz.brinodex.dynamicclasses.classsystem.SkillTree;
import cz.brinodex.dynamicclasses.data.PlayerData;
import cz.brinodex.dynamicclasses.utils.MessageUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class SkillTreeGUI {

    /**
     * Used both to build the title in open and to recognise it in isSkillTreeTitle, so changing it
     * affects both.
     */
    private static final String TITLE_PREFIX = "&8Skill Tree: ";
    /**
     * Only five positions exist, and they avoid slots 0, 1, 4, 7 and 8, which hold the legend and
     * overview items.
     */
    private static final int[] SKILL_SLOTS = {11, 13, 15, 20, 24};

    private final DynamicClasses plugin;
    /**
     * handleClick only acts on items that carry a string under this key, so clicks on filler,
     * legend and overview items do nothing.
     */
    private final NamespacedKey skillKey;

    public SkillTreeGUI(DynamicClasses plugin) {
        this.plugin = plugin;
        this.skillKey = new NamespacedKey(plugin, "skill_gui_node");
    }

    /**
     * Reloads the player's data on every call, which is why handleClick can call it again after an
     * upgrade to show the new levels, points and lore.
     */
    public void open(Player player) {
        PlayerData data = plugin.getClassManager().getOrLoadData(player.getUniqueId());
        ClassType activeClass = data.getActiveClass();
        ClassDefinition definition = plugin.getClassRegistry().getDefinition(activeClass);
        PlayerClass playerClass = data.getClassData(activeClass);

        String title = MessageUtil.color(TITLE_PREFIX + definition.getDisplayName());
        Inventory inventory = Bukkit.createInventory(player, 27, title);

        ItemStack filler = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta fillerMeta = filler.getItemMeta();
        if (fillerMeta != null) {
            fillerMeta.setDisplayName(" ");
            filler.setItemMeta(fillerMeta);
        }
        // Every slot is filled first so that the setItem calls below overwrite specific slots; any
        // slot they do not overwrite stays a blank-named pane.
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            inventory.setItem(slot, filler);
        }

        inventory.setItem(4, buildOverviewItem(definition, playerClass, data));
        inventory.setItem(0, buildLegendItem(SkillNodeType.SKILL, Material.BOOK));
        inventory.setItem(1, buildStatusLegendItem(Material.LIME_DYE, "&aAVAILABLE", "&7Requirements met, points available."));
        inventory.setItem(7, buildStatusLegendItem(Material.BARRIER, "&cLOCKED", "&7Missing points/requirements or blocked."));
        inventory.setItem(8, buildLegendItem(SkillNodeType.UPGRADE, Material.EXPERIENCE_BOTTLE));

        List<SkillNode> skills = plugin.getSkillTree().getSkillsForClass(definition);
        // Stops at whichever list is shorter; with seven skills, the first five go to slots 11,
        // 13, 15, 20 and 24, and the last two are not shown.
        for (int i = 0; i < skills.size() && i < SKILL_SLOTS.length; i++) {
            inventory.setItem(SKILL_SLOTS[i], buildSkillItem(definition, skills.get(i), playerClass));
        }

        player.openInventory(inventory);
    }

    /**
     * Matches against the colour-translated prefix because open builds the title after colour
     * translation; a null title gives false.
     */
    public boolean isSkillTreeTitle(String title) {
        return title != null && title.startsWith(MessageUtil.color(TITLE_PREFIX));
    }

    public void handleClick(Player player, ItemStack clickedItem) {
        // Empty slots and items without meta are ignored before the meta is read, so the
        // getItemMeta call below cannot return null.
        if (clickedItem == null || clickedItem.getType() == Material.AIR || !clickedItem.hasItemMeta()) {
            return;
        }

        String skillId = clickedItem.getItemMeta().getPersistentDataContainer().get(skillKey, PersistentDataType.STRING);
        if (skillId == null) {
            return;
        }

        PlayerData data = plugin.getClassManager().getOrLoadData(player.getUniqueId());
        ClassType activeClass = data.getActiveClass();
        ClassDefinition definition = plugin.getClassRegistry().getDefinition(activeClass);
        PlayerClass playerClass = data.getClassData(activeClass);
        // The id comes from the clicked item, so the node is looked up again here rather than
        // trusted to still exist.
        Optional<SkillNode> nodeOptional = plugin.getSkillTree().getSkill(skillId);

        if (nodeOptional.isEmpty()) {
            return;
        }

        SkillNode node = nodeOptional.get();
        // The node is checked against the active class here because the id is taken from the item,
        // which this menu does not build for other classes.
        if (!plugin.getSkillTree().isSkillAvailableForClass(definition, node)) {
            player.sendMessage(MessageUtil.color("&cYou can only upgrade skills for your active class."));
            return;
        }

        // The level is read before the upgrade so the event can carry both the old and the new
        // level, for example 2 and 3.
        int oldLevel = playerClass.getSkillLevel(skillId);
        boolean upgraded = plugin.getSkillTree().upgrade(definition, playerClass, skillId);

        if (upgraded) {
            int level = playerClass.getSkillLevel(skillId);
            player.sendMessage(MessageUtil.color("&aUpgraded " + node.displayName() + "&a to level &f" + level + "&a."));
            Bukkit.getPluginManager().callEvent(new ClassSkillUpgradeEvent(player, activeClass, skillId, oldLevel, level));
            // Reopening rebuilds every item, so status, lore, glint and stack size reflect the
            // upgrade at once.
            open(player);
            return;
        }

        // Runs only after upgrade returned false, so the message explains a refusal that has
        // already happened.
        player.sendMessage(MessageUtil.color(buildCannotUpgradeReason(definition, node, playerClass)));
    }

    private ItemStack buildOverviewItem(ClassDefinition definition, PlayerClass playerClass, PlayerData data) {
        ItemStack item = new ItemStack(Material.NETHER_STAR);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }

        // The requirement for the current level is shown as the XP denominator, for example
        // 12.0/100.0.
        double requiredXp = PlayerClass.requiredXpForLevel(playerClass.getLevel());
        meta.setDisplayName(MessageUtil.color("&6" + definition.getDisplayName() + " Overview"));
        List<String> lore = new ArrayList<>();
        lore.add(MessageUtil.color("&8ID: &7" + definition.getId()));
        lore.add(MessageUtil.color("&7Level: &f" + playerClass.getLevel()));
        lore.add(MessageUtil.color("&7XP: &f" + String.format("%.1f", playerClass.getXp()) + "&7/&f" + String.format("%.1f", requiredXp)));
        lore.add(MessageUtil.color("&7Skill Points: &f" + playerClass.getSkillPoints()));
        lore.add(MessageUtil.color("&7Energy: &f" + String.format("%.1f", data.getEnergy()) + "&7/&f" + String.format("%.1f", plugin.getEnergyMax())));
        lore.add(MessageUtil.color("&8Use points to unlock class power."));
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack buildSkillItem(ClassDefinition definition, SkillNode node, PlayerClass playerClass) {
        ItemStack item = new ItemStack(node.icon());
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }

        int currentLevel = playerClass.getSkillLevel(node.id());
        boolean canUpgrade = plugin.getSkillTree().canUpgrade(definition, playerClass, node);
        // Checked first below, so a maxed node reads MAXED even when canUpgrade would also be
        // true.
        boolean maxed = currentLevel >= node.maxLevel();

        meta.setDisplayName(MessageUtil.color(node.displayName()));
        List<String> lore = new ArrayList<>();

        if (maxed) {
            lore.add(MessageUtil.color("&aStatus: MAXED"));
        } else if (canUpgrade) {
            lore.add(MessageUtil.color("&eStatus: AVAILABLE"));
        } else {
            lore.add(MessageUtil.color("&cStatus: LOCKED"));
        }

        lore.add(MessageUtil.color("&7Type: " + node.type().getColorCode() + node.type().getDisplayName()));
        if (node.type() == SkillNodeType.SKILL) {
            lore.add(MessageUtil.color("&8Exclusive choice (cannot combine with same branch)"));
        } else {
            lore.add(MessageUtil.color("&8Stackable upgrade"));
        }

        // Underscores become spaces for display, so a value such as FIRE_BALL is shown as FIRE
        // BALL; a null or blank value adds no line.
        if (node.grantsAbility() != null && !node.grantsAbility().isBlank()) {
            String abilityName = node.grantsAbility().replace('_', ' ');
            lore.add(MessageUtil.color("&7Grants ability: &f" + abilityName));
        }

        // The description is coloured as a list and appended line by line after the ability line.
        lore.addAll(MessageUtil.color(node.description()));
        lore.add(MessageUtil.color("&7Level: &f" + currentLevel + "&7/&f" + node.maxLevel()));

        List<SkillTree.SkillRequirement> requirements = plugin.getSkillTree().parseRequirements(node.requirements());
        if (!requirements.isEmpty()) {
            lore.add(MessageUtil.color("&7Requirements:"));
            for (SkillTree.SkillRequirement requirement : requirements) {
                String requiredId = requirement.skillId();
                int requiredLevel = requirement.requiredLevel();
                // Each requirement line is green when met and red otherwise; with requiredLevel 3
                // and actual 2 it reads red "2/3".
                int actual = playerClass.getSkillLevel(requiredId);
                String color = actual >= requiredLevel ? "&a" : "&c";
                String requirementName = getSkillDisplayName(requiredId);
                lore.add(MessageUtil.color(color + "- " + requirementName + " " + actual + "/" + requiredLevel));
            }
        }

        // Adds a line only when the skill tree reports a conflicting exclusive choice already made
        // in this class.
        plugin.getSkillTree().getExclusiveConflict(definition, playerClass, node)
                .ifPresent(conflict -> lore.add(MessageUtil.color("&cBlocked by selected skill: " + conflict.displayName())));

        lore.add(MessageUtil.color(canUpgrade ? "&eClick to upgrade" : "&8Upgrade unavailable"));

        // Any node with at least one level gets an enchantment glint, and the enchantment text
        // itself is hidden.
        if (currentLevel > 0) {
            meta.addEnchant(Enchantment.UNBREAKING, 1, true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        }

        meta.setLore(lore);
        // Stores the id that handleClick reads back when this item is clicked.
        meta.getPersistentDataContainer().set(skillKey, PersistentDataType.STRING, node.id());
        item.setItemMeta(meta);

        // The stack size shows the level, clamped to 1..64: level 0 gives 1, level 5 gives 5 and
        // level 70 gives 64.
        item.setAmount(Math.max(1, Math.min(64, currentLevel == 0 ? 1 : currentLevel)));
        return item;
    }

    /**
     * SKILL gets the exclusive-choice text; every other node type gets the stackable-progression
     * text.
     */
    private ItemStack buildLegendItem(SkillNodeType type, Material material) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }

        meta.setDisplayName(MessageUtil.color(type.getColorCode() + type.getDisplayName()));
        List<String> lore = new ArrayList<>();
        if (type == SkillNodeType.SKILL) {
            lore.add(MessageUtil.color("&7Major choice node"));
            lore.add(MessageUtil.color("&7Only one skill in the same"));
            lore.add(MessageUtil.color("&7branch can be selected."));
        } else {
            lore.add(MessageUtil.color("&7Passive progression node"));
            lore.add(MessageUtil.color("&7Can be combined with skills."));
        }
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack buildStatusLegendItem(Material material, String title, String description) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }

        meta.setDisplayName(MessageUtil.color(title));
        // The description becomes a single lore line.
        meta.setLore(List.of(MessageUtil.color(description)));
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Checks run in a fixed order and the first match wins: points, max level, exclusive conflict,
     * then each requirement. The generic message is returned when none of them explains the
     * refusal.
     */
    private String buildCannotUpgradeReason(ClassDefinition definition, SkillNode node, PlayerClass playerClass) {
        if (playerClass.getSkillPoints() <= 0) {
            return "&cNo skill points available.";
        }

        int current = playerClass.getSkillLevel(node.id());
        if (current >= node.maxLevel()) {
            return "&cThis node is already at max level.";
        }

        Optional<SkillNode> conflict = plugin.getSkillTree().getExclusiveConflict(definition, playerClass, node);
        if (conflict.isPresent()) {
            return "&cYou already selected &e" + conflict.get().displayName() + "&c in this branch.";
        }

        // Only the first unmet requirement is reported, in the order parseRequirements returns
        // them.
        for (SkillTree.SkillRequirement requirement : plugin.getSkillTree().parseRequirements(node.requirements())) {
            String requiredId = requirement.skillId();
            int requiredLevel = requirement.requiredLevel();
            if (playerClass.getSkillLevel(requiredId) < requiredLevel) {
                return "&cMissing requirement: &e" + getSkillDisplayName(requiredId) + " " + playerClass.getSkillLevel(requiredId) + "/" + requiredLevel;
            }
        }

        return "&cCannot upgrade this node right now.";
    }

    /**
     * Colour codes are translated and then stripped to give plain text; an id with no matching
     * node falls back to the raw id.
     */
    private String getSkillDisplayName(String skillId) {
        return plugin.getSkillTree().getSkill(skillId)
                .map(SkillNode::displayName)
                .map(MessageUtil::color)
                .map(ChatColor::stripColor)
                .orElse(skillId);
    }
}
