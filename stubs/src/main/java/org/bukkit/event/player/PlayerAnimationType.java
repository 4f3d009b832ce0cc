// Stand-in for the server API: the animations a player shows.
package org.bukkit.event.player;

public enum PlayerAnimationType {
    ARM_SWING
}
