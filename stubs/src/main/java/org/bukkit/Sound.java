// Stand-in for the server API: the sounds the plug-in names. The stand-in world plays none.
package org.bukkit;

public enum Sound {
    ENTITY_ARROW_SHOOT,
    ENTITY_PLAYER_ATTACK_CRIT,
    ITEM_SHIELD_BLOCK
}
