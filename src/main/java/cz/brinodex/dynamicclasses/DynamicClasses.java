/*
 * Starts the plugin. It first moves an old data folder into place and writes the default config.
 * It then builds the registry, data and class managers, GUIs, token util, API and hooks, and
 * registers the /class command and four listeners. Other components reach each other through the
 * getters here, so each field is set once in onEnable and only read afterwards. Two repeating
 * scheduler tasks regenerate energy and save all player data. Players already online are loaded at
 * startup. Most of the settings getters clamp config values to a floor, but the balance getters
 * pass values through unchanged.
 */
package cz.brinodex.dynamicclasses;

import cz.brinodex.dynamicclasses.api.DynamicClassesApi;
import cz.brinodex.dynamicclasses.classsystem.ClassManager;
import cz.brinodex.dynamicclasses.classsystem.ClassRegistry;
import cz.brinodex.dynamicclasses.classsystem.SkillTree;
import cz.brinodex.dynamicclasses.classsystem.SynergyManager;
import cz.brinodex.dynamicclasses.classsystem.ability.AbilityManager;
import cz.brinodex.dynamicclasses.commands.ClassCommand;
import cz.brinodex.dynamicclasses.data.DataManager;
import cz.brinodex.dynamicclasses.gui.ClassSelectGUI;
import cz.brinodex.dynamicclasses.gui.RespecConfirmGUI;
import cz.brinodex.dynamicclasses.gui.SkillTreeGUI;
import cz.brinodex.dynamicclasses.hooks.PlaceholderApiHook;
import cz.brinodex.dynamicclasses.hooks.VaultHook;
import cz.brinodex.dynamicclasses.listeners.AbilityListener;
import cz.brinodex.dynamicclasses.listeners.DamageListener;
import cz.brinodex.dynamicclasses.listeners.GUIListener;
import cz.brinodex.dynamicclasses.listeners.PlayerJoinListener;
import cz.brinodex.dynamicclasses.utils.TokenUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class DynamicClasses extends JavaPlugin {

    private DataManager dataManager;
    private ClassManager classManager;
    private ClassRegistry classRegistry;
    private SkillTree skillTree;
    private AbilityManager abilityManager;
    private SynergyManager synergyManager;
    private ClassSelectGUI classSelectGUI;
    private SkillTreeGUI skillTreeGUI;
    private RespecConfirmGUI respecConfirmGUI;
    private TokenUtil tokenUtil;
    private DynamicClassesApi api;
    private VaultHook vaultHook;
    private PlaceholderApiHook placeholderApiHook;

    @Override
    public void onEnable() {
        // Must run before saveDefaultConfig, because writing config.yml creates the data folder,
        // and the migration skips itself once that folder exists.
        migrateLegacyDataFolder();
        saveDefaultConfig();

        classRegistry = new ClassRegistry(this);
        // Class definitions are read from config right after the registry is built, before any
        // other component is constructed.
        classRegistry.reload();
        skillTree = new SkillTree(this);
        dataManager = new DataManager(this);
        // ClassManager receives the DataManager directly, so the data manager has to exist first.
        classManager = new ClassManager(this, dataManager);
        abilityManager = new AbilityManager(this, classManager);
        synergyManager = new SynergyManager(this, classManager);
        classSelectGUI = new ClassSelectGUI(this);
        skillTreeGUI = new SkillTreeGUI(this);
        respecConfirmGUI = new RespecConfirmGUI(this);
        tokenUtil = new TokenUtil(this);
        api = new DynamicClassesApi(this);
        vaultHook = new VaultHook(this);
        placeholderApiHook = new PlaceholderApiHook(this);

        registerCommand();
        registerListeners();

        // Each setup call reports whether its optional dependency was hooked; a false result only
        // skips the log line, and the plugin keeps running without that integration.
        if (vaultHook.setup()) {
            getLogger().info("Vault economy hook enabled.");
        }
        if (placeholderApiHook.setup()) {
            getLogger().info("PlaceholderAPI expansion registered.");
        }

        // 20 ticks is one second at the normal tick rate, so energy regenerates once per second,
        // starting one second after enable.
        getServer().getScheduler().runTaskTimer(this, classManager::regenEnergy, 20L, 20L);
        // 20 * 30 = 600 ticks, so all data is saved every 30 seconds, with the first save 30
        // seconds after enable.
        getServer().getScheduler().runTaskTimer(this, classManager::saveAll, 20L * 30L, 20L * 30L);

        // Players already on the server when the plugin enables (for example after a reload) get
        // no join event, so their data is loaded here instead.
        for (Player player : Bukkit.getOnlinePlayers()) {
            classManager.loadPlayer(player.getUniqueId());
        }

        getLogger().info("ClassHelix enabled.");
    }

    @Override
    public void onDisable() {
        // The null checks cover an onEnable that failed before these fields were assigned; saving
        // happens before close so the final writes reach an open data manager.
        if (classManager != null) {
            classManager.saveAll();
        }
        if (dataManager != null) {
            dataManager.close();
        }
        getLogger().info("ClassHelix disabled.");
    }

    /**
     * Moves a sibling folder named DynamicClasses into the current data folder, but only when the
     * current folder is absent and the old one exists. A failed move is logged as a warning and
     * startup continues with a fresh folder.
     */
    private void migrateLegacyDataFolder() {
        File dataFolder = getDataFolder();
        File parent = dataFolder.getParentFile();
        // getParentFile returns null when the data folder path has no parent component, and then
        // there is nowhere to look for the old folder.
        if (parent == null) {
            return;
        }

        File legacy = new File(parent, "DynamicClasses");
        if (dataFolder.exists() || !legacy.exists()) {
            return;
        }

        try {
            Files.move(legacy.toPath(), dataFolder.toPath());
            getLogger().info("Migrated legacy data folder from DynamicClasses to ClassHelix.");
        } catch (IOException exception) {
            getLogger().warning("Could not migrate legacy DynamicClasses data folder: " + exception.getMessage());
        }
    }

    private void registerCommand() {
        // getCommand returns null when plugin.yml does not declare the command, and in that case
        // the plugin disables itself.
        PluginCommand command = getCommand("class");
        if (command == null) {
            getLogger().severe("Command /class was not found in plugin.yml");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        // One ClassCommand instance serves as both executor and tab completer.
        ClassCommand executor = new ClassCommand(this);
        command.setExecutor(executor);
        command.setTabCompleter(executor);
    }

    private void registerListeners() {
        PluginManager pm = getServer().getPluginManager();
        pm.registerEvents(new PlayerJoinListener(this), this);
        pm.registerEvents(new DamageListener(this), this);
        pm.registerEvents(new AbilityListener(this), this);
        pm.registerEvents(new GUIListener(this), this);
    }

    public DataManager getDataManager() {
        return dataManager;
    }

    public ClassManager getClassManager() {
        return classManager;
    }

    public ClassRegistry getClassRegistry() {
        return classRegistry;
    }

    public SkillTree getSkillTree() {
        return skillTree;
    }

    public AbilityManager getAbilityManager() {
        return abilityManager;
    }

    public SynergyManager getSynergyManager() {
        return synergyManager;
    }

    public ClassSelectGUI getClassSelectGUI() {
        return classSelectGUI;
    }

    public SkillTreeGUI getSkillTreeGUI() {
        return skillTreeGUI;
    }

    public RespecConfirmGUI getRespecConfirmGUI() {
        return respecConfirmGUI;
    }

    public TokenUtil getTokenUtil() {
        return tokenUtil;
    }

    public DynamicClassesApi getApi() {
        return api;
    }

    public VaultHook getVaultHook() {
        return vaultHook;
    }

    public PlaceholderApiHook getPlaceholderApiHook() {
        return placeholderApiHook;
    }

    /**
     * A missing key gives 50, and zero or negative values are raised to 1.
     */
    public int getMaxLevel() {
        return Math.max(1, getConfig().getInt("settings.max-level", 50));
    }

    public double getEnergyMax() {
        return Math.max(1.0, getConfig().getDouble("settings.energy.max", 100.0));
    }

    public double getEnergyRegenPerSecond() {
        return Math.max(0.0, getConfig().getDouble("settings.energy.regen-per-second", 1.0));
    }

    /**
     * Seconds from config become milliseconds, rounded to the nearest whole: the default 3.0 gives
     * 3000, and 2.5 gives 2500; negative values count as 0.
     */
    public long getEnergyRegenDelayMs() {
        double seconds = Math.max(0.0, getConfig().getDouble("settings.energy.regen-delay-seconds", 3.0));
        return Math.round(seconds * 1000.0);
    }

    public boolean isClassTokenRequired() {
        return getConfig().getBoolean("settings.ability.require-class-token", true);
    }

    public boolean useItemModelComponent() {
        return getConfig().getBoolean("settings.visuals.use-item-model-component", false);
    }

    /**
     * Negative values are raised to 0, which is also the default.
     */
    public int getClassTokenModelData() {
        return Math.max(0, getConfig().getInt("settings.class-token.custom-model-data", 0));
    }

    public boolean isRespecEnabled() {
        return getConfig().getBoolean("settings.respec.enabled", true);
    }

    /**
     * The default 1800 seconds gives 1,800,000 ms; negative values count as 0.
     */
    public long getRespecCooldownMs() {
        double seconds = Math.max(0.0, getConfig().getDouble("settings.respec.cooldown-seconds", 1800));
        return Math.round(seconds * 1000.0);
    }

    public double getRespecBaseCost() {
        return Math.max(0.0, getConfig().getDouble("settings.respec.base-cost", 0.0));
    }

    public double getRespecCostPerRefundedPoint() {
        return Math.max(0.0, getConfig().getDouble("settings.respec.cost-per-refunded-point", 50.0));
    }

    /**
     * Upper-cased with Locale.ROOT so that "pve" and "PVE" select the same profile on any server
     * locale.
     */
    public String getBalanceProfile() {
        return getConfig().getString("balance.profile", "PVE").toUpperCase(Locale.ROOT);
    }

    /**
     * Builds the key under the active profile: with balance.profile set to pvp and key dmg it
     * reads balance.profiles.PVP.dmg. A missing key returns the fallback, and no clamping is
     * applied.
     */
    public double getBalanceDouble(String key, double fallback) {
        String activeProfile = getBalanceProfile();
        String path = "balance.profiles." + activeProfile + "." + key;
        return getConfig().getDouble(path, fallback);
    }
}
