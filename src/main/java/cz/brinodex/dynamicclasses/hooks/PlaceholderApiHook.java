/*
 * Registers placeholder expansions with PlaceholderAPI when that plugin is loaded, and remembers
 * whether the primary registration succeeded. setup() does the work, and isRegistered() reports
 * its result afterwards. Before setup() runs, isRegistered() reports false.
 */
package cz.brinodex.dynamicclasses.hooks;

import cz.brinodex.dynamicclasses.DynamicClasses;
import cz.brinodex.dynamicclasses.placeholders.DynamicClassesExpansion;

import org.bukkit.Bukkit;

public class PlaceholderApiHook {

    private final DynamicClasses plugin;
    private boolean registered;

    public PlaceholderApiHook(DynamicClasses plugin) {
        this.plugin = plugin;
        this.registered = false;
    }

    public boolean setup() {
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") == null) {
            return false;
        }

        try {
            boolean primaryRegistered = new DynamicClassesExpansion(plugin, "classhelix").register();
            if (primaryRegistered) {
                // The second identifier is only registered once the primary one succeeded.
                new DynamicClassesExpansion(plugin, "dynamicclasses").register();
            }
            // Only the primary expansion's result counts; the second registration's outcome is not
            // kept.
            this.registered = primaryRegistered;
            return registered;
        } catch (NoClassDefFoundError error) {
            plugin.getLogger().warning("PlaceholderAPI detected but classes are unavailable: " + error.getMessage());
            this.registered = false;
            return false;
        }
    }

    public boolean isRegistered() {
        return registered;
    }
}
