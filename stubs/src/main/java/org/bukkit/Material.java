// Stand-in for the server API: the materials the plug-in names, plus PLAYER_HEAD for the token's head skin.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR,
    ARROW,
    BARRIER,
    BLACK_STAINED_GLASS_PANE,
    BOOK,
    BOW,
    CROSSBOW,
    DIAMOND_AXE,
    EXPERIENCE_BOTTLE,
    FLINT,
    GLOW_INK_SAC,
    GOAT_HORN,
    GRAY_STAINED_GLASS_PANE,
    IRON_CHESTPLATE,
    IRON_SWORD,
    LIME_CONCRETE,
    LIME_DYE,
    NETHERITE_CHESTPLATE,
    NETHER_STAR,
    PAPER,
    PLAYER_HEAD,
    RED_CONCRETE,
    REDSTONE,
    SHIELD,
    SPECTRAL_ARROW,
    SPYGLASS,
    TARGET;

    /**
     * Null when the name is unknown; letter case and spaces for underscores do not matter.
     */
    public static Material matchMaterial(String name) {
        String key = name.trim().toUpperCase(Locale.ROOT).replace(' ', '_');
        for (Material material : values()) {
            if (material.name().equals(key)) {
                return material;
            }
        }
        return null;
    }
}
