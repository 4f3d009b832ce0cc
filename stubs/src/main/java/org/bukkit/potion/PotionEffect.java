// Stand-in for the server API: an effect for a number of ticks at an amplifier.
package org.bukkit.potion;

public record PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles,
                           boolean icon) {
}
