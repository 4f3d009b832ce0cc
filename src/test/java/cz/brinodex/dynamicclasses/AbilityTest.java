/*
 * Drives the plugin through a scripted harness to check abilities cast with a class token. Each
 * test grants XP, buys nodes by clicking skill-tree slots, takes a token, sneaks and left-clicks.
 * It then checks the harness log for damage, effects, arrows, energy and cooldown messages. The
 * harness hook onAbilityUse lets a test change or cancel the use event before the cast resolves.
 */
package cz.brinodex.dynamicclasses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AbilityTest {

    /**
     * Logged once for each arrow fired, so counting this text counts arrows.
     */
    private static final String LAUNCH = "Steve launched an arrow: ";

    @TempDir
    Path dir;

    /**
     * Splits on the literal text with limit -1 so trailing empty pieces are kept, and the number
     * of pieces minus one is the number of non-overlapping matches. For example, splitting "a: x
     * a: " on "a: " gives three pieces, so the count is 2.
     */
    private static long count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1L;
    }

    @Test
    void shieldBashHitsAndStunsTheTargetInFrontElseOneNearby() throws Exception {
        // A cooldown of 0 lets the test cast twice in a row. The husk is placed in front at z 3
        // and the zombie behind at z -2.5.
        try (PluginHarness harness = PluginHarness.start(dir, "abilities.knight.shield_bash.cooldown-seconds", 0)) {
            harness.run("join Steve", "class xp Steve knight 3000", "cmd Steve class skills", "click Steve 11", "click Steve 15",
                    "click Steve 15", "cmd Steve class token", "spawn husk 0 0 3", "spawn zombie 0 0 -2.5", "sneak Steve on");
            String bash = harness.run("leftclick Steve air");
            // 4 base + 1 per Blade Mastery level, then the knight's melee passive: 5 x (1.10 + 0.05).
            assertTrue(bash.contains("husk took 5.75 damage from Steve"));
            assertTrue(bash.contains("husk got SLOWNESS for 60 ticks, amplifier 8"));
            // Energy falls from 100 to 75, so a cast costs 25, and the left click that triggered
            // it is cancelled.
            assertTrue(bash.contains("[Steve] Used ability: Shield Bash. Energy: 75.0/100.0"));
            assertTrue(bash.contains("interaction cancelled true"));

            // With the husk moved 50 blocks away nothing is in front, so the bash falls back to
            // the nearby zombie.
            String nearby = harness.run("tp husk 0 0 50", "wait 0.2", "swing Steve");
            assertTrue(nearby.contains("zombie took 5.75 damage from Steve"));
        }
    }

    @Test
    void archerAbilitiesFollowTheUnlockedNode() throws Exception {
        try (PluginHarness harness = PluginHarness.start(dir)) {
            harness.run("join Steve", "class xp Steve archer 3000", "cmd Steve class", "click Steve 11", "cmd Steve class token",
                    "sneak Steve on");
            // The archer is selected but no node is bought yet, so the cast is refused.
            assertTrue(harness.run("leftclick Steve air").contains("[Steve] You must unlock a class skill before using this ability."));

            String rapid = harness.run("cmd Steve class skills", "click Steve 11", "click Steve 13", "leftclick Steve air");
            // One cast fires three arrows, each at speed 2.50 with 2.00 damage and pierce 0.
            assertEquals(3, count(rapid, LAUNCH));
            assertTrue(rapid.contains("(speed 2.50), damage 2.00, critical true, pierce 0, pickup CREATIVE_ONLY"));

            // Clearing the active class's skills refunds the spent points, so a different node
            // path can be bought.
            harness.plugin.getApi().getPlayerClassData(PluginHarness.STEVE, harness.plugin.getApi().getActiveClass(PluginHarness.STEVE))
                    .clearSkillsAndRefund();
            String focus = harness.run("cmd Steve class skills", "click Steve 11", "click Steve 15", "click Steve 15",
                    "wait 0.2", "leftclick Steve air");
            assertEquals(1, count(focus, LAUNCH));
            // 2 for the arrow, 4 bonus and 1 per Critical Training level.
            assertTrue(focus.contains("velocity (0.00, 0.00, 3.20) (speed 3.20), damage 8.00, critical true, pierce 1"));
            // A second cast 0.2 seconds later is refused, with about 1 second of cooldown left.
            assertTrue(harness.run("wait 0.2", "leftclick Steve air").contains("[Steve] Ability on cooldown: 1"));
        }
    }

    @Test
    void castIsRefusedForEnergyOrByTheUseEvent() throws Exception {
        // A maximum of 30 energy against a cast cost of 25 leaves room for exactly one cast.
        try (PluginHarness harness = PluginHarness.start(dir, "settings.energy.max", 30.0,
                "abilities.knight.shield_bash.cooldown-seconds", 0)) {
            harness.run("join Steve", "class xp Steve knight 500", "cmd Steve class skills", "click Steve 11", "click Steve 13",
                    "cmd Steve class token", "sneak Steve on");
            // Each handler below replaces the previous one and shapes only the casts that follow
            // it.
            harness.onAbilityUse = event -> event.setCancelled(true);
            assertTrue(harness.run("leftclick Steve air").contains("[Steve] Ability use was cancelled by another plugin."));
            // The raised cost of 40 is above the 30 maximum, so the refusal mentions modifiers.
            harness.onAbilityUse = event -> event.setEnergyCost(40.0);
            assertTrue(harness.run("leftclick Steve air").contains("[Steve] Not enough energy after modifiers."));
            harness.onAbilityUse = event -> event.setCooldownMs(60_000L);
            // This cast goes through: 30 - 25 leaves 5 energy, and the handler sets a 60 second
            // cooldown.
            assertTrue(harness.run("leftclick Steve air").contains("Energy: 5.0/30.0"));
            // 0.2 seconds into the 60 second cooldown, the remaining time reads 59.
            assertTrue(harness.run("wait 0.2", "leftclick Steve air").contains("[Steve] Ability on cooldown: 59."));

            harness.onAbilityUse = event -> { };
            // With the cooldown cleared through the API, only energy stands in the way, and 5 is
            // below the 25 needed.
            harness.plugin.getApi().getPlayerClassData(PluginHarness.STEVE, harness.plugin.getApi().getActiveClass(PluginHarness.STEVE))
                    .setCooldownUntil("shield_bash", 0L);
            assertTrue(harness.run("leftclick Steve air").contains("[Steve] Not enough energy. Need: 25.0"));
            // Without sneaking no cast is attempted, and the click is left uncancelled.
            assertTrue(harness.run("sneak Steve off", "leftclick Steve air").contains("interaction cancelled false"));
        }
    }

    @Test
    void energyRegeneratesAfterTheDelayUpToTheMaximum() throws Exception {
        // Energy regenerates at 20 per second after a 1.5 second pause that follows each cast.
        try (PluginHarness harness = PluginHarness.start(dir, "settings.energy.regen-per-second", 20.0,
                "settings.energy.regen-delay-seconds", 1.5)) {
            harness.run("join Steve", "class xp Steve knight 500", "cmd Steve class skills", "click Steve 11", "click Steve 13",
                    "cmd Steve class token", "sneak Steve on", "leftclick Steve air");
            // One second after the 25-point cast, energy is still 75 because the pause has not run
            // out. After that it rises, and 95 plus another 20 is capped at the 100 maximum.
            assertTrue(harness.run("wait 1", "papi Steve %classhelix_energy%").contains("75.00"));
            assertTrue(harness.run("wait 1", "papi Steve %classhelix_energy%").contains("95.00"));
            assertTrue(harness.run("wait 1", "papi Steve %classhelix_energy%").contains("100.00"));
        }
    }
}
