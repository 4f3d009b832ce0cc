/*
 * Holds per-player data in a concurrent cache that is loaded and saved through DataManager, and
 * applies the class rules to it: switching the active class, adding XP with level-up rewards,
 * spending and regenerating energy, and refunding spent skill points for a fee. getOrLoadData is
 * the common entry point. It loads a player on first access and resets any active class the
 * registry no longer knows to the default type. Online players get chat messages and events, while
 * XP given to an offline player is saved at once. A respec runs in two steps: previewRespec checks
 * the conditions, and executeRespec repeats those checks before charging money and clearing
 * skills.
 */
package cz.brinodex.dynamicclasses.classsystem;

import cz.brinodex.dynamicclasses.DynamicClasses;
import cz.brinodex.dynamicclasses.api.events.ClassChangeEvent;
import cz.brinodex.dynamicclasses.api.events.ClassLevelUpEvent;
import cz.brinodex.dynamicclasses.data.DataManager;
import cz.brinodex.dynamicclasses.data.PlayerData;
import cz.brinodex.dynamicclasses.utils.MessageUtil;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public class ClassManager {

    private final DynamicClasses plugin;
    private final DataManager dataManager;
    /**
     * Keyed by player UUID. An entry stays until unloadPlayer removes it, and that method saves it
     * first.
     */
    private final Map<UUID, PlayerData> cache;

    public ClassManager(DynamicClasses plugin, DataManager dataManager) {
        this.plugin = plugin;
        this.dataManager = dataManager;
        this.cache = new ConcurrentHashMap<>();
    }

    public PlayerData getOrLoadData(UUID uuid) {
        // Storage is read only on a cache miss, but the registered-class check runs on every call,
        // so a class dropped by a registry reload is corrected the next time the player is
        // accessed.
        PlayerData data = cache.computeIfAbsent(uuid, dataManager::loadPlayer);
        ensureActiveClassIsRegistered(data);
        return data;
    }

    public PlayerData getLoadedData(UUID uuid) {
        // Returns null for a player who is not cached and never loads from storage.
        return cache.get(uuid);
    }

    public void loadPlayer(UUID uuid) {
        // Unlike getOrLoadData, this always reads from storage and replaces any cached entry, so
        // unsaved changes in the old entry are lost.
        PlayerData data = dataManager.loadPlayer(uuid);
        ensureActiveClassIsRegistered(data);
        cache.put(uuid, data);
    }

    public void unloadPlayer(UUID uuid) {
        // The entry is removed before saving, so only players that were actually cached get saved.
        PlayerData data = cache.remove(uuid);
        if (data != null) {
            dataManager.savePlayer(data);
        }
    }

    public void saveAll() {
        dataManager.saveAll(cache.values());
    }

    public void savePlayer(UUID uuid) {
        PlayerData data = cache.get(uuid);
        if (data != null) {
            dataManager.savePlayer(data);
        }
    }

    public Collection<PlayerData> getAllLoadedData() {
        // A live view of the cache values rather than a copy, so it changes as players load and
        // unload.
        return cache.values();
    }

    public void setActiveClass(Player player, ClassType classType) {
        // Unregistered types are rejected before any player data is loaded.
        if (!plugin.getClassRegistry().isRegistered(classType)) {
            player.sendMessage(MessageUtil.color("&cThis class is not available."));
            return;
        }

        PlayerData data = getOrLoadData(player.getUniqueId());
        ClassType previous = data.getActiveClass();
        // Choosing the class that is already active only sends a message, and no change event
        // fires.
        if (previous == classType) {
            player.sendMessage(MessageUtil.color("&7You already have &e" + plugin.getClassRegistry().getDisplayName(classType) + " &7active."));
            return;
        }
        data.setActiveClass(classType);
        // The event fires after the data has changed and carries the previous class.
        Bukkit.getPluginManager().callEvent(new ClassChangeEvent(player, previous, classType));
        player.sendMessage(MessageUtil.color("&aActive class set to &e" + plugin.getClassRegistry().getDisplayName(classType) + "&a."));
    }

    public int addXp(Player player, ClassType classType, double amount) {
        // Zero or negative XP does nothing and reports 0 levels.
        if (amount <= 0) {
            return 0;
        }

        PlayerData data = getOrLoadData(player.getUniqueId());
        PlayerClass playerClass = data.getClassData(classType);
        // The old level is captured before adding XP so that the level-up event can report the
        // range gained.
        int oldLevel = playerClass.getLevel();
        int levels = playerClass.addXp(amount, plugin.getMaxLevel());

        if (levels > 0) {
            player.sendMessage(MessageUtil.color("&6Class level up! &e" + plugin.getClassRegistry().getDisplayName(classType) + " &7-> &f" + playerClass.getLevel()));
            player.sendMessage(MessageUtil.color("&7You gained &f" + levels + " &7skill point(s)."));
            Bukkit.getPluginManager().callEvent(new ClassLevelUpEvent(player, classType, oldLevel, playerClass.getLevel(), levels));

            double rewardPerLevel = plugin.getConfig().getDouble("integrations.vault.reward-per-level", 0.0);
            // Reward scales with levels gained, e.g. 2 levels at 50.0 each gives 100.0. It is paid
            // only when positive and Vault is enabled, and announced only when the economy took it.
            double totalReward = rewardPerLevel * levels;
            if (totalReward > 0 && plugin.getVaultHook().isEnabled() && plugin.getVaultHook().deposit(player, totalReward)) {
                player.sendMessage(MessageUtil.color("&6+ $" + String.format("%.2f", totalReward) + " &7for class level up."));
            }
        }

        return levels;
    }

    public int addXp(UUID uuid, ClassType classType, double amount) {
        // Online players go to the Player overload, which sends messages and fires the event but
        // does not save. The offline path below sends neither but saves at once.
        Player online = Bukkit.getPlayer(uuid);
        if (online != null) {
            return addXp(online, classType, amount);
        }

        // This check is repeated here because the online branch above returns before reaching it.
        if (amount <= 0) {
            return 0;
        }

        PlayerData data = getOrLoadData(uuid);
        PlayerClass playerClass = data.getClassData(classType);
        int levels = playerClass.addXp(amount, plugin.getMaxLevel());
        if (levels > 0) {
            double rewardPerLevel = plugin.getConfig().getDouble("integrations.vault.reward-per-level", 0.0);
            double totalReward = rewardPerLevel * levels;
            if (totalReward > 0 && plugin.getVaultHook().isEnabled()) {
                OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(uuid);
                // The deposit result is ignored, and nothing tells the offline player about the
                // reward.
                plugin.getVaultHook().deposit(offlinePlayer, totalReward);
            }
        }
        // The save happens even when no level was gained, so every positive XP grant to an offline
        // player is written to storage.
        savePlayer(uuid);
        return levels;
    }

    private void ensureActiveClassIsRegistered(PlayerData data) {
        if (!plugin.getClassRegistry().isRegistered(data.getActiveClass())) {
            data.setActiveClass(plugin.getClassRegistry().getDefaultType());
        }
    }

    /**
     * Returns false and changes nothing when there is not enough energy. A zero or negative cost
     * always succeeds and does not delay regeneration.
     */
    public boolean consumeEnergy(PlayerData data, double cost) {
        if (cost <= 0) {
            return true;
        }

        // The small tolerance lets a rounding leftover such as 9.9999999999 still pay a cost of
        // 10.
        if (data.getEnergy() + 1.0E-9 < cost) {
            return false;
        }

        data.setEnergy(data.getEnergy() - cost);
        // Each successful spend pushes regeneration back by the configured delay, measured from
        // now.
        data.setEnergyRegenBlockedUntilMs(System.currentTimeMillis() + plugin.getEnergyRegenDelayMs());
        return true;
    }

    /**
     * Adds the whole per-second amount on each call, so how often this is scheduled sets the real
     * regeneration rate. Only online players who are in the cache are updated.
     */
    public void regenEnergy() {
        double regenPerSecond = plugin.getEnergyRegenPerSecond();
        if (regenPerSecond <= 0) {
            return;
        }

        double maxEnergy = plugin.getEnergyMax();
        long now = System.currentTimeMillis();

        for (Player player : Bukkit.getOnlinePlayers()) {
            PlayerData data = cache.get(player.getUniqueId());
            if (data == null) {
                continue;
            }

            if (now < data.getEnergyRegenBlockedUntilMs()) {
                continue;
            }

            if (data.getEnergy() >= maxEnergy) {
                continue;
            }

            // Capped at the maximum: with energy 95, a maximum of 100 and regeneration of 10, the
            // result is 100 rather than 105.
            data.setEnergy(Math.min(maxEnergy, data.getEnergy() + regenPerSecond));
        }
    }

    /**
     * Checks run in order (respec enabled, class registered, points spent, cooldown, cost and
     * funds), and the first failure is returned. Nothing is changed or charged here.
     */
    public RespecPreview previewRespec(UUID uuid, ClassType classType) {
        if (!plugin.isRespecEnabled()) {
            return RespecPreview.failed("Respec is disabled on this server.");
        }

        if (!plugin.getClassRegistry().isRegistered(classType)) {
            return RespecPreview.failed("This class is not available.");
        }

        PlayerData data = getOrLoadData(uuid);
        PlayerClass playerClass = data.getClassData(classType);
        int refundedPoints = calculateRefundedPoints(playerClass);
        if (refundedPoints <= 0) {
            return RespecPreview.failed("No skill points spent in this class.");
        }

        long remainingCooldownMs = playerClass.getRemainingRespecCooldownMs();
        if (remainingCooldownMs > 0L) {
            // A cooldown failure still carries the remaining time and the point count so the
            // caller can show them. The cost is left at 0.0 because it has not been computed yet.
            return RespecPreview.failed("Respec is on cooldown.", remainingCooldownMs, refundedPoints, 0.0);
        }

        // For example, a base cost of 100 plus 10 per point with 5 points spent gives 150. A total
        // of zero or less skips all economy checks.
        double cost = plugin.getRespecBaseCost() + (refundedPoints * plugin.getRespecCostPerRefundedPoint());
        if (cost > 0.0) {
            if (!plugin.getVaultHook().isEnabled()) {
                return RespecPreview.failed("Vault economy is required for paid respecs.", 0L, refundedPoints, cost);
            }

            OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(uuid);
            if (!plugin.getVaultHook().has(offlinePlayer, cost)) {
                return RespecPreview.failed("Not enough money for respec.", 0L, refundedPoints, cost);
            }
        }

        return RespecPreview.available(refundedPoints, cost);
    }

    public RespecResult executeRespec(UUID uuid, ClassType classType) {
        // Reruns every preview check, then recomputes the points and cost from the current data
        // before charging.
        RespecPreview preview = previewRespec(uuid, classType);
        if (!preview.available()) {
            return RespecResult.failed(preview.reason());
        }

        PlayerData data = getOrLoadData(uuid);
        PlayerClass playerClass = data.getClassData(classType);
        int refundedPoints = calculateRefundedPoints(playerClass);
        if (refundedPoints <= 0) {
            return RespecResult.failed("No skill points to refund.");
        }

        double cost = plugin.getRespecBaseCost() + (refundedPoints * plugin.getRespecCostPerRefundedPoint());
        if (cost > 0.0) {
            if (!plugin.getVaultHook().isEnabled()) {
                return RespecResult.failed("Vault economy is not available.");
            }

            OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(uuid);
            if (!plugin.getVaultHook().has(offlinePlayer, cost)) {
                return RespecResult.failed("Not enough money for respec.");
            }

            // Money is withdrawn before the skills are cleared, so a failed withdrawal leaves the
            // skills untouched.
            if (!plugin.getVaultHook().withdraw(offlinePlayer, cost)) {
                return RespecResult.failed("Failed to charge respec cost.");
            }
        }

        int actuallyRefunded = playerClass.clearSkillsAndRefund();
        if (actuallyRefunded <= 0) {
            return RespecResult.failed("No skill points to refund.");
        }

        long cooldownMs = plugin.getRespecCooldownMs();
        if (cooldownMs > 0L) {
            // The cooldown is only set when the configured value is positive.
            playerClass.setRespecCooldownUntilMs(System.currentTimeMillis() + cooldownMs);
        }

        // The result is saved at once whether or not the player is online.
        savePlayer(uuid);
        return RespecResult.success(actuallyRefunded, cost);
    }

    /**
     * Sums the positive skill levels, skipping null and non-positive values, e.g. {a=3, b=0, c=2}
     * gives 5.
     */
    private int calculateRefundedPoints(PlayerClass playerClass) {
        int refundedPoints = 0;
        for (Integer value : playerClass.getSkills().values()) {
            if (value == null || value <= 0) {
                continue;
            }
            refundedPoints += value;
        }
        return refundedPoints;
    }

    /**
     * The reason is an empty string when the respec is available. Failures from the one-argument
     * factory carry zero time, points and cost.
     */
    public record RespecPreview(boolean available, String reason, long remainingCooldownMs, int refundedPoints, double cost) {

        public static RespecPreview available(int refundedPoints, double cost) {
            return new RespecPreview(true, "", 0L, refundedPoints, cost);
        }

        public static RespecPreview failed(String reason) {
            return new RespecPreview(false, reason, 0L, 0, 0.0);
        }

        public static RespecPreview failed(String reason, long remainingCooldownMs, int refundedPoints, double cost) {
            return new RespecPreview(false, reason, remainingCooldownMs, refundedPoints, cost);
        }
    }

    public record RespecResult(boolean success, String reason, int refundedPoints, double cost) {

        public static RespecResult success(int refundedPoints, double cost) {
            return new RespecResult(true, "", refundedPoints, cost);
        }

        public static RespecResult failed(String reason) {
            return new RespecResult(false, reason, 0, 0.0);
        }
    }
}
