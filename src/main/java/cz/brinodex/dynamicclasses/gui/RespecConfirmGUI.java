/*
 * Shows a 27-slot confirmation menu before a class's skill tree is reset. open first asks
 * ClassManager for a preview. If the respec is unavailable it only messages the reason; otherwise
 * it builds black filler, Cancel at 11, an info paper at 13 and Confirm at 15. Both buttons carry
 * an action word and the class name in persistent data. handleClick reads these, calls
 * executeRespec on confirm, reports the returned refund and cost, and reopens the skill tree.
 */
package cz.brinodex.dynamicclasses.gui;

import cz.brinodex.dynamicclasses.DynamicClasses;
import cz.brinodex.dynamicclasses.classsystem.ClassManager;
import cz.brinodex.dynamicclasses.classsystem.ClassType;
import cz.brinodex.dynamicclasses.utils.MessageUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class RespecConfirmGUI {

    /**
     * The class display name is appended to this prefix, so isRespecTitle matches by prefix rather
     * than by equality.
     */
    private static final String TITLE_PREFIX = "&8Respec: ";

    private final DynamicClasses plugin;
    private final NamespacedKey actionKey;
    private final NamespacedKey classKey;

    public RespecConfirmGUI(DynamicClasses plugin) {
        this.plugin = plugin;
        this.actionKey = new NamespacedKey(plugin, "respec_action");
        this.classKey = new NamespacedKey(plugin, "respec_class");
    }

    public boolean isRespecTitle(String title) {
        return title != null && title.startsWith(MessageUtil.color(TITLE_PREFIX));
    }

    public void open(Player player, ClassType classType) {
        ClassManager.RespecPreview preview = plugin.getClassManager()
                .previewRespec(player.getUniqueId(), classType);

        if (!preview.available()) {
            String reason = preview.reason();
            // The remaining cooldown is appended only when positive, e.g. 95000 ms gives " (1m
            // 35s)".
            if (preview.remainingCooldownMs() > 0L) {
                reason = reason + " (" + formatDuration(preview.remainingCooldownMs()) + ")";
            }

            player.sendMessage(MessageUtil.color("&c" + reason));
            return;
        }

        String className = plugin.getClassRegistry().getDisplayName(classType);
        Inventory inventory = Bukkit.createInventory(player, 27, MessageUtil.color(TITLE_PREFIX + className));

        ItemStack filler = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta fillerMeta = filler.getItemMeta();
        if (fillerMeta != null) {
            fillerMeta.setDisplayName(" ");
            filler.setItemMeta(fillerMeta);
        }

        for (int slot = 0; slot < inventory.getSize(); slot++) {
            inventory.setItem(slot, filler);
        }

        inventory.setItem(11, buildActionItem(
                Material.RED_CONCRETE,
                "&cCancel",
                List.of("&7Do not change anything."),
                "cancel",
                classType
        ));

        inventory.setItem(15, buildActionItem(
                Material.LIME_CONCRETE,
                "&aConfirm Respec",
                List.of("&7Refund points from this class skill tree.",
                        "&7This action keeps class level and XP."),
                "confirm",
                classType
        ));

        // The info item shows the preview's refund and cost; the messages after confirming use the
        // values that executeRespec returns instead.
        inventory.setItem(13, buildInfoItem(classType, preview.refundedPoints(), preview.cost()));
        player.openInventory(inventory);
    }

    public void handleClick(Player player, ItemStack clickedItem) {
        if (clickedItem == null || clickedItem.getType() == Material.AIR || !clickedItem.hasItemMeta()) {
            return;
        }

        ItemMeta meta = clickedItem.getItemMeta();
        String action = meta.getPersistentDataContainer().get(actionKey, PersistentDataType.STRING);
        String rawClass = meta.getPersistentDataContainer().get(classKey, PersistentDataType.STRING);
        // Both tags must be present; filler and the info paper have neither, so clicking them does
        // nothing.
        if (action == null || rawClass == null) {
            return;
        }

        if ("cancel".equals(action)) {
            player.closeInventory();
            player.sendMessage(MessageUtil.color("&7Respec cancelled."));
            return;
        }

        // Any action other than cancel or confirm is ignored and the menu stays open.
        if (!"confirm".equals(action)) {
            return;
        }

        // The class was stored as the enum name by buildActionItem and is parsed back here; an
        // unparsable value closes the menu with an error.
        ClassType classType = ClassType.fromInput(rawClass).orElse(null);
        if (classType == null) {
            player.closeInventory();
            player.sendMessage(MessageUtil.color("&cInvalid class for respec."));
            return;
        }

        // executeRespec makes its own decision, so a failure reported here can still occur even
        // though the preview allowed it.
        ClassManager.RespecResult result = plugin.getClassManager().executeRespec(player.getUniqueId(), classType);
        // The menu closes before any message is sent, whether the respec succeeded or failed.
        player.closeInventory();
        if (!result.success()) {
            player.sendMessage(MessageUtil.color("&c" + result.reason()));
            return;
        }

        player.sendMessage(MessageUtil.color("&aRespec complete for &e"
                + plugin.getClassRegistry().getDisplayName(classType) + "&a."));
        player.sendMessage(MessageUtil.color("&7Refunded points: &f" + result.refundedPoints()));
        // The cost line appears only when something was charged; Locale.US keeps a dot separator,
        // e.g. 12.5 prints as "$12.50".
        if (result.cost() > 0D) {
            player.sendMessage(MessageUtil.color("&7Cost paid: &f$" + String.format(Locale.US, "%.2f", result.cost())));
        }

        plugin.getSkillTreeGUI().open(player);
    }

    private ItemStack buildActionItem(Material material, String displayName, List<String> loreLines,
                                      String action, ClassType classType) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }

        meta.setDisplayName(MessageUtil.color(displayName));
        meta.setLore(MessageUtil.color(loreLines));
        meta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, action);
        // The enum name, not the display name, is stored, so handleClick can parse it back with
        // ClassType.fromInput.
        meta.getPersistentDataContainer().set(classKey, PersistentDataType.STRING, classType.name());
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack buildInfoItem(ClassType classType, int refundedPoints, double cost) {
        ItemStack item = new ItemStack(Material.PAPER);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }

        meta.setDisplayName(MessageUtil.color("&6Respec Preview"));
        List<String> lore = new ArrayList<>();
        lore.add(MessageUtil.color("&7Class: &f" + plugin.getClassRegistry().getDisplayName(classType)));
        lore.add(MessageUtil.color("&7Refunded points: &f" + refundedPoints));
        lore.add(MessageUtil.color("&7Cost: &f$" + String.format(Locale.US, "%.2f", cost)));

        // This is the configured cooldown that a respec would start, not any remaining time; zero
        // or negative is shown as "none".
        long cooldownMs = plugin.getRespecCooldownMs();
        if (cooldownMs > 0L) {
            lore.add(MessageUtil.color("&7Cooldown after use: &f" + formatDuration(cooldownMs)));
        } else {
            lore.add(MessageUtil.color("&7Cooldown after use: &fnone"));
        }

        lore.add(MessageUtil.color("&8Confirm to apply this reset."));
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    private String formatDuration(long ms) {
        // Integer division drops partial seconds, e.g. 125999 ms becomes 125 s and prints "2m 5s";
        // 42000 ms prints "42s", and negative input prints "0s".
        long totalSeconds = Math.max(0L, ms / 1000L);
        long minutes = totalSeconds / 60L;
        long seconds = totalSeconds % 60L;
        if (minutes <= 0L) {
            return seconds + "s";
        }

        return minutes + "m " + seconds + "s";
    }
}
