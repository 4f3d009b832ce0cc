/*
 * Contract for an active class ability: a lookup id, plus a per-class name, energy cost and
 * cooldown, and a cast that reports whether it took effect, because the manager charges energy and
 * cooldown only on true.
 */
package cz.brinodex.dynamicclasses.classsystem.ability;

import cz.brinodex.dynamicclasses.classsystem.ClassType;
import cz.brinodex.dynamicclasses.classsystem.PlayerClass;
import cz.brinodex.dynamicclasses.data.PlayerData;

import org.bukkit.entity.Player;

public interface Ability {
    String getId();

    String getDisplayName(ClassType activeClass);

    double getEnergyCost(ClassType activeClass, PlayerClass playerClass);

    long getCooldownMs(ClassType activeClass, PlayerClass playerClass);

    boolean cast(Player player, PlayerData playerData, ClassType activeClass, PlayerClass playerClass);
}
