// Stand-in for the server API: the enchantment the plug-in names.
package org.bukkit.enchantments;

public enum Enchantment {
    UNBREAKING
}
