// Stand-in for the server API: the item flag the plug-in names.
package org.bukkit.inventory;

public enum ItemFlag {
    HIDE_ENCHANTS
}
