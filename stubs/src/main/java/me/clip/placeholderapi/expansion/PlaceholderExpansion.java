// Stand-in for the placeholder plug-in's API: an expansion that answers %identifier_params% placeholders.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    /**
     * Null marks the placeholder as unknown, and it is left as written.
     */
    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    /**
     * False when the placeholder plug-in is not loaded or the identifier is taken.
     */
    public boolean register() {
        return Bukkit.getPluginManager().getPlugin("PlaceholderAPI") instanceof PlaceholderAPIPlugin registry
                && registry.register(this);
    }
}
