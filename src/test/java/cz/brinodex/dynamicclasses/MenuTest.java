/*
 * Drives the plug-in's menus end to end through PluginHarness console lines. Each test joins a
 * player, opens a menu with a /class command, clicks slots by number, and then checks the printed
 * menu contents, the chat replies and the recorded events. A harness is started per test in a
 * fresh temporary folder and closed by try-with-resources, so no state carries between tests.
 * Clicks act on whichever menu the player has open at that moment, so the order of the lines
 * matters.
 */
package cz.brinodex.dynamicclasses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.brinodex.dynamicclasses.api.events.ClassChangeEvent;
import cz.brinodex.dynamicclasses.api.events.ClassSkillUpgradeEvent;
import cz.brinodex.dynamicclasses.classsystem.ClassType;

import java.nio.file.Path;
import java.util.List;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.MemoryEconomy;

class MenuTest {

    /**
     * JUnit gives each test a new empty folder, which becomes the server folder that holds the
     * plug-in's data.
     */
    @TempDir
    Path dir;

    @Test
    void classMenuClickSetsTheClassAndOpensItsSkillTree() throws Exception {
        try (PluginHarness harness = PluginHarness.start(dir)) {
            // Menus print slot by slot as slot number, material, count, quoted name and lore lines
            // joined by |, so each assertion matches exactly one slot.
            String menu = harness.run("join Steve", "cmd Steve class");
            assertTrue(menu.contains("opened menu \"Class Selection\" (54 slots)"));
            // A new player starts as Knight at level 1 with 0 of 100 XP, and the active class
            // carries the glint marker.
            assertTrue(menu.contains("10: IRON_SWORD x1 \"Knight\" lore: Frontline melee specialist | Level: 1 | XP: 0.0/100.0"
                    + " | Progress: |||||||||||||| | Skill Points: 0 | ID: knight | Currently active [glint]"));
            assertTrue(menu.contains("13: CROSSBOW x1 \"Ranger\""));

            // Slot 11 picks Archer, which then opens the Archer skill tree, so the later drag and
            // click act on that tree. The drag must come back cancelled so that items cannot be
            // moved out of a menu.
            String click = harness.run("click Steve 11", "drag Steve 4", "click Steve 0");
            assertTrue(click.contains("[Steve] Active class set to Archer."));
            assertTrue(click.contains("opened menu \"Skill Tree: Archer\" (27 slots)"));
            assertTrue(click.contains("drag cancelled: true"));
            // Exactly one change is expected, and it carries the class before the click and the
            // class after it.
            ClassChangeEvent event = harness.events(ClassChangeEvent.class).get(0);
            assertEquals(List.of(ClassType.KNIGHT, ClassType.ARCHER), List.of(event.getPreviousClass(), event.getNewClass()));
        }
    }

    @Test
    void skillTreeUpgradesOrSaysWhyNot() throws Exception {
        try (PluginHarness harness = PluginHarness.start(dir)) {
            // "class skills" opens the tree of the active class, which is Knight here.
            String tree = harness.run("join Steve", "cmd Steve class skills");
            assertTrue(tree.contains("13: IRON_CHESTPLATE x1 \"Heavy Armor\" lore: Status: LOCKED | Type: Skill"));
            // Heavy Armor needs Blade Mastery at level 1 first, so it stays locked.
            assertTrue(tree.contains("Requirements: | - Blade Mastery 0/1 | Upgrade unavailable"));
            assertTrue(harness.run("click Steve 11").contains("[Steve] No skill points available."));

            harness.run("class xp Steve knight 3000");
            // Even with points from the 3000 XP, slot 13 is refused, so requirements are checked
            // apart from the available points.
            assertTrue(harness.run("click Steve 13").contains("[Steve] Missing requirement: Blade Mastery 0/1"));
            String upgraded = harness.run("click Steve 11");
            assertTrue(upgraded.contains("[Steve] Upgraded Blade Mastery to level 1."));
            assertTrue(upgraded.contains("Skill Points: 4"));
            ClassSkillUpgradeEvent event = harness.events(ClassSkillUpgradeEvent.class).get(0);
            // The event names the skill by its id, knight_damage, and gives the level step from 0
            // to 1.
            assertEquals(List.of("knight_damage", 0, 1), List.of(event.getSkillId(), event.getOldLevel(), event.getNewLevel()));

            // Repeated clicks raise Blade Mastery until its cap, and the output of the batch must
            // include the refusal once the cap is hit.
            assertTrue(harness.run("click Steve 11", "click Steve 11", "click Steve 11").contains("[Steve] This node is already at max level."));
            // Heavy Armor (slot 13) and Stun Mastery (slot 15) share a branch in which only one
            // may be chosen. After 13 is taken, 15 shows as locked and refuses the click.
            String blocked = harness.run("click Steve 13", "click Steve 15");
            assertTrue(blocked.contains("15: SHIELD x1 \"Stun Mastery\" lore: Status: LOCKED"));
            assertTrue(blocked.contains("Blocked by selected skill: Heavy Armor"));
            assertTrue(blocked.contains("[Steve] You already selected Heavy Armor in this branch."));
        }
    }

    @Test
    void respecRefusesOrConfirmsWithVaultCostAndCooldown() throws Exception {
        // Settings are passed as path and value pairs, and Vault is enabled here so that respecs
        // are charged.
        try (PluginHarness harness = PluginHarness.start(dir, "integrations.vault.enabled", true)) {
            harness.run("join Steve", "class xp Steve knight 500");
            assertTrue(harness.run("cmd Steve class respec").contains("[Steve] No skill points spent in this class."));
            // Two nodes are bought, and then the balance is set to 10, which is below the 100
            // respec cost.
            harness.run("cmd Steve class skills", "click Steve 11", "click Steve 13", "money Steve 10");
            assertTrue(harness.run("cmd Steve class respec knight").contains("[Steve] Not enough money for respec."));

            // With 500 the confirmation menu opens. It previews the 2 spent points as the refund,
            // along with the price and the 30 minute cooldown.
            String confirm = harness.run("money Steve 500", "cmd Steve class respec");
            assertTrue(confirm.contains("opened menu \"Respec: Knight\" (27 slots)"));
            assertTrue(confirm.contains("13: PAPER x1 \"Respec Preview\" lore: Class: Knight | Refunded points: 2 | Cost: $100.00"
                    + " | Cooldown after use: 30m 0s"));
            // In the confirmation menu, slot 11 cancels and slot 15 confirms.
            assertTrue(harness.run("click Steve 11").contains("[Steve] Respec cancelled."));

            // Confirming takes 100 of the 500, which leaves 400, and reopens the Knight tree.
            String done = harness.run("cmd Steve class respec", "click Steve 15", "money Steve");
            assertTrue(done.contains("[Steve] Respec complete for Knight."));
            assertTrue(done.contains("[Steve] Refunded points: 2"));
            assertTrue(done.contains("[Steve] Cost paid: $100.00"));
            assertTrue(done.contains("opened menu \"Skill Tree: Knight\""));
            assertTrue(done.contains("Steve has $400.00"));

            // Slot 11 is a click back in the skill tree. The regex also accepts 29m 59s because a
            // second may pass between the respec and this check.
            String cooldown = harness.run("click Steve 11", "cmd Steve class respec");
            assertTrue(cooldown.matches("(?s).*\\[Steve] Respec is on cooldown. \\((29m 59s|30m 0s)\\).*"));
        }
    }

    @Test
    void chargesAndRewardsThatTheEconomyDeclinesAreNotDone() throws Exception {
        // Each level up should deposit 25, but the economy used here declines every deposit and
        // every withdrawal.
        try (PluginHarness harness = PluginHarness.start(dir, "integrations.vault.enabled", true,
                "integrations.vault.reward-per-level", 25.0)) {
            FrozenEconomy economy = new FrozenEconomy();
            // The economy is registered as a service and the hook is set up again, so that this
            // economy is the one in use.
            harness.standIn.getServer().getServicesManager().register(Economy.class, economy);
            harness.plugin.getVaultHook().setup();
            String levelUp = harness.run("join Steve", "class xp Steve knight 100");
            assertTrue(levelUp.contains("[Steve] Class level up! Knight -> 2"));
            // The deposit is declined, so no reward message appears, while the level up itself
            // still happens.
            assertFalse(levelUp.contains("for class level up"));

            // setBalance sets the money directly, because deposits are declined.
            economy.setBalance(harness.player("Steve"), 500.0);
            harness.run("cmd Steve class skills", "click Steve 11");
            // Confirming with slot 15 fails at the withdrawal, so the respec must not complete.
            String declined = harness.run("cmd Steve class respec", "click Steve 15", "cmd Steve class respec");
            assertTrue(declined.contains("[Steve] Failed to charge respec cost."));
            assertTrue(declined.contains("opened menu \"Respec: Knight\" (27 slots)"));
            assertFalse(declined.contains("Respec complete"));
        }
    }

    @Test
    void respecRefusedWhenDisabledOrVaultIsNeeded() throws Exception {
        try (PluginHarness harness = PluginHarness.start(dir)) {
            harness.run("join Steve", "class xp Steve knight 100", "cmd Steve class skills", "click Steve 11");
            // Vault is not enabled in this test, so a respec that costs money is refused.
            assertTrue(harness.run("cmd Steve class respec").contains("[Steve] Vault economy is required for paid respecs."));
            // The setting is changed in memory without a reload, and the very next command already
            // honours it.
            harness.plugin.getConfig().set("settings.respec.enabled", false);
            assertTrue(harness.run("cmd Steve class respec").contains("[Steve] Respec is disabled on this server."));
        }
    }

    @Test
    void tokenIsGivenAndCannotBePlaced() throws Exception {
        try (PluginHarness harness = PluginHarness.start(dir)) {
            // The token lands in the first inventory slot, which is slot 0.
            String inventory = harness.run("join Steve", "cmd Steve class token", "inventory Steve");
            assertTrue(inventory.contains("0: NETHER_STAR x1 \"Class Token\" lore: Shift + Left Click to cast | your active class ability."));
            // Right-clicking a block with the token is cancelled, and both block use and item use
            // are denied. Right-clicking in air lets the interaction go ahead.
            String placed = harness.run("rightclick Steve block");
            assertTrue(placed.contains("[Steve] Class token cannot be placed."));
            assertTrue(placed.contains("interaction cancelled true, block use DENY, item use DENY"));
            assertTrue(harness.run("rightclick Steve air").contains("interaction cancelled false"));
        }
    }

    /**
     * Holds the money but declines every deposit and withdrawal, as an economy does for a frozen account.
     */
    public static class FrozenEconomy extends MemoryEconomy {

        @Override
        public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
            return new EconomyResponse(false);
        }

        @Override
        public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
            return new EconomyResponse(false);
        }
    }
}
