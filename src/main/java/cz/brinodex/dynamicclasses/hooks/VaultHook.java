/*
 * Reaches a Vault economy provider through reflection, so the plugin compiles and loads without
 * Vault's classes, and exposes deposit, balance check and withdrawal. setup() must run first: it
 * looks up the registered economy service and caches the provider and three Method handles, which
 * isEnabled() and every money method then read. Each money call turns a reflective failure into a
 * logged warning and a false result.
 */
package cz.brinodex.dynamicclasses.hooks;

import cz.brinodex.dynamicclasses.DynamicClasses;

import java.lang.reflect.Method;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

public class VaultHook {

    private final DynamicClasses plugin;

    /**
     * These are set together in setup(); until all four are non-null the hook counts as disabled.
     */
    private Object economyProvider;
    private Method depositMethod;
    private Method withdrawMethod;
    private Method hasMethod;

    public VaultHook(DynamicClasses plugin) {
        this.plugin = plugin;
    }

    public boolean setup() {
        // The integration is opt-in: a missing config key reads as false.
        if (!plugin.getConfig().getBoolean("integrations.vault.enabled", false)) {
            return false;
        }

        if (Bukkit.getPluginManager().getPlugin("Vault") == null) {
            return false;
        }

        try {
            // The interface is loaded by name, so it is only resolved when Vault is installed; a
            // ClassNotFoundException lands in the catch below.
            Class<?> economyClass = Class.forName("net.milkbowl.vault.economy.Economy");
            RegisteredServiceProvider<?> registration = Bukkit.getServicesManager().getRegistration(economyClass);
            if (registration == null || registration.getProvider() == null) {
                return false;
            }

            economyProvider = registration.getProvider();
            // Each method is looked up on the provider's runtime class with the OfflinePlayer
            // signature, which is why the Player overload of deposit casts before delegating.
            depositMethod = economyProvider.getClass().getMethod("depositPlayer", OfflinePlayer.class, double.class);
            withdrawMethod = economyProvider.getClass().getMethod("withdrawPlayer", OfflinePlayer.class, double.class);
            hasMethod = economyProvider.getClass().getMethod("has", OfflinePlayer.class, double.class);
            return true;
        } catch (ReflectiveOperationException exception) {
            plugin.getLogger().warning("Vault detected but economy hook could not be initialized: " + exception.getMessage());
            return false;
        }
    }

    public boolean isEnabled() {
        return economyProvider != null && depositMethod != null && withdrawMethod != null && hasMethod != null;
    }

    public boolean deposit(Player player, double amount) {
        // The cast selects the OfflinePlayer overload instead of recursing into this method.
        return deposit((OfflinePlayer) player, amount);
    }

    public boolean deposit(OfflinePlayer player, double amount) {
        // Non-positive amounts and a missing economy are silent no-ops that pay nothing.
        if (!isEnabled() || amount <= 0.0) {
            return false;
        }

        try {
            return transactionSucceeded(depositMethod.invoke(economyProvider, player, amount));
        } catch (ReflectiveOperationException exception) {
            plugin.getLogger().warning("Vault deposit failed for " + player.getName() + ": " + exception.getMessage());
            return false;
        }
    }

    public boolean has(OfflinePlayer player, double amount) {
        // A disabled economy or a non-positive price counts as affordable, so callers can charge
        // nothing without Vault; a failed lookup instead reports false.
        if (!isEnabled() || amount <= 0.0) {
            return true;
        }

        try {
            Object response = hasMethod.invoke(economyProvider, player, amount);
            // Any non-Boolean reply, including null, is read as not enough money.
            if (!(response instanceof Boolean bool)) {
                return false;
            }
            return bool;
        } catch (ReflectiveOperationException exception) {
            plugin.getLogger().warning("Vault balance check failed for " + player.getName() + ": " + exception.getMessage());
            return false;
        }
    }

    public boolean withdraw(OfflinePlayer player, double amount) {
        // This mirrors has(): taking nothing succeeds, while deposit() reports false for the same
        // inputs.
        if (!isEnabled() || amount <= 0.0) {
            return true;
        }

        try {
            return transactionSucceeded(withdrawMethod.invoke(economyProvider, player, amount));
        } catch (ReflectiveOperationException exception) {
            plugin.getLogger().warning("Vault withdrawal failed for " + player.getName() + ": " + exception.getMessage());
            return false;
        }
    }

    /**
     * Vault answers a deposit or withdrawal with an EconomyResponse; only its transactionSuccess()
     * says the money moved.
     */
    private static boolean transactionSucceeded(Object response) throws ReflectiveOperationException {
        return Boolean.TRUE.equals(response.getClass().getMethod("transactionSuccess").invoke(response));
    }
}
