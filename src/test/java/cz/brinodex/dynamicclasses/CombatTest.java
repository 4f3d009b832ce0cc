/*
 * Checks class damage modifiers through the harness by scripting hits and arrow shots between
 * players and mobs and comparing the logged damage. XP, level-up rewards and events are checked as
 * well. Config values and skill levels are set directly between runs, so each assertion depends on
 * the steps before it.
 */
package cz.brinodex.dynamicclasses;

import static cz.brinodex.dynamicclasses.PluginHarness.STEVE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.brinodex.dynamicclasses.api.events.ClassLevelUpEvent;
import cz.brinodex.dynamicclasses.classsystem.ClassType;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CombatTest {

    @TempDir
    Path dir;

    @Test
    void knightDealsMoreMeleeAndTakesLessAndLevelsUpWithAReward() throws Exception {
        try (PluginHarness harness = PluginHarness.start(dir, "integrations.vault.enabled", true,
                "integrations.vault.reward-per-level", 25.0)) {
            harness.run("join Steve", "spawn zombie 0 0 2");
            // A knight's melee hit of 10 becomes 11, and the 11 dealt is also the XP earned.
            assertTrue(harness.run("hit Steve zombie 10").contains("zombie took 11.00 damage from Steve"));
            assertEquals(11.0, harness.plugin.getApi().getClassXp(STEVE, ClassType.KNIGHT), 1.0E-9);

            harness.plugin.getApi().getPlayerClassData(STEVE, ClassType.KNIGHT).setSkillLevel("heavy_armor", 2);
            // With heavy_armor at level 2, 10 incoming damage is cut to 9.40.
            assertTrue(harness.run("hit zombie Steve 10").contains("Steve took 9.40 damage from zombie"));

            // The 110 damage dealt brings XP past the 100 needed for level 2, which pays the 25
            // reward.
            String levelUp = harness.run("hit Steve zombie 100", "money Steve");
            assertTrue(levelUp.contains("[Steve] Class level up! Knight -> 2"));
            assertTrue(levelUp.contains("[Steve] + $25.00 for class level up."));
            assertTrue(levelUp.contains("Steve has $25.00"));
            ClassLevelUpEvent event = harness.events(ClassLevelUpEvent.class).get(0);
            assertEquals(List.of(1, 2, 1), List.of(event.getOldLevel(), event.getNewLevel(), event.getLevelsGained()));

            harness.plugin.getConfig().set("balance.profile", "pvp");
            // The profile is set as "pvp" while its section is named "PVP", and damage doubles: 10
            // x 1.10 x 2 = 22.
            harness.plugin.getConfig().set("balance.profiles.PVP.damage-multiplier", 2.0);
            assertTrue(harness.run("hit Steve zombie 10").contains("zombie took 22.00 damage from Steve"));
        }
    }

    @Test
    void archerBowDamageWithHeadshotAndCrit() throws Exception {
        try (PluginHarness harness = PluginHarness.start(dir, "passives.archer.base-crit-chance", 0.0)) {
            harness.run("join Steve", "cmd Steve class", "click Steve 11", "spawn zombie 0 0 5");
            // A base crit chance of 0 keeps the result fixed: 10 x 1.10 = 11.
            assertTrue(harness.run("shoot Steve zombie 10").contains("zombie took 11.00 damage from Steve's arrow"));
            // A headshot multiplies by 1.2, so 11 x 1.2 = 13.20. The headshot skill raises the
            // multiplier to 1.3, giving 14.30.
            assertTrue(harness.run("shoot Steve zombie 10 head").contains("zombie took 13.20 damage"));
            harness.plugin.getApi().getPlayerClassData(STEVE, ClassType.ARCHER).setSkillLevel("headshot", 1);
            assertTrue(harness.run("shoot Steve zombie 10 head").contains("zombie took 14.30 damage"));

            harness.plugin.getConfig().set("passives.archer.base-crit-chance", 1.0);
            // With a certain crit, 11 x 1.5 = 16.50.
            assertTrue(harness.run("shoot Steve zombie 10").contains("zombie took 16.50 damage"));
            // A melee hit by the archer gets neither the bow bonus nor the crit.
            assertTrue(harness.run("hit Steve zombie 10").contains("zombie took 10.00 damage"));
        }
    }

    @Test
    void knightNearAnArcherGetsTheSynergyBonus() throws Exception {
        try (PluginHarness harness = PluginHarness.start(dir)) {
            harness.run("join Steve", "join Alex", "cmd Alex class", "click Alex 11", "spawn zombie 0 0 2", "tp Alex 30 0 0");
            // The archer 30 blocks away gives no bonus. Moved to 5 blocks away, the archer lets
            // the knight deal 10 x 1.15 = 11.50 and take only 9.50.
            assertTrue(harness.run("hit Steve zombie 10").contains("zombie took 11.00 damage"));
            assertTrue(harness.run("tp Alex 5 0 0", "hit Steve zombie 10").contains("zombie took 11.50 damage"));
            assertTrue(harness.run("hit zombie Steve 10").contains("Steve took 9.50 damage"));
        }
    }
}
