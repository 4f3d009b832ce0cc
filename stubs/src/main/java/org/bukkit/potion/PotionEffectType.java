// Stand-in for the server API: the potion effects the plug-in names.
package org.bukkit.potion;

public enum PotionEffectType {
    JUMP_BOOST,
    SLOWNESS
}
