// Stand-in for the server API: the particles the plug-in names. The stand-in world shows none.
package org.bukkit;

public enum Particle {
    CRIT,
    ENCHANT,
    SWEEP_ATTACK
}
