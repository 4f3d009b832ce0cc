/*
 * Covers the plugin's links outward: PlaceholderAPI placeholders, Vault payments, custom classes
 * and skill nodes read from config, the public API, and item appearance settings. Each test starts
 * the harness, sometimes with extra config, runs scripted actions, and checks the log, the
 * registry or the API results. When the optional plugins are absent, the test checks that the
 * hooks stay off.
 */
package cz.brinodex.dynamicclasses;

import static cz.brinodex.dynamicclasses.PluginHarness.STEVE;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.brinodex.dynamicclasses.api.DynamicClassesApi;
import cz.brinodex.dynamicclasses.api.events.ClassChangeEvent;
import cz.brinodex.dynamicclasses.classsystem.ClassDefinition;
import cz.brinodex.dynamicclasses.classsystem.ClassType;

import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IntegrationTest {

    @TempDir
    Path dir;

    @Test
    void placeholdersAnswerUnderBothIdentifiers() throws Exception {
        try (PluginHarness harness = PluginHarness.start(dir)) {
            harness.run("join Steve", "class xp Steve archer 50");
            // Both the classhelix and dynamicclasses prefixes are queried in one string, mixed
            // with an unknown class, an unknown key and a foreign prefix.
            String filled = harness.run("papi Steve %classhelix_active_class_id%/%dynamicclasses_active_class_name%/"
                    + "%classhelix_active_level%/%classhelix_energy_max%/%classhelix_class_archer_xp%/"
                    + "%dynamicclasses_class_archer_xp_required%/%classhelix_class_ranger_skill_points%/"
                    + "%classhelix_balance_profile%/%classhelix_class_wizard_level%/%classhelix_bogus%/%other_energy%");
            // 50 XP is below the 100.00 shown as required, so no level is gained. The unknown
            // class gives an empty value, while the unknown key and the other plugin's placeholder
            // come back unchanged.
            assertTrue(filled.contains("knight/Knight/1/100.00/50.00/100.00/0/PVE//%classhelix_bogus%/%other_energy%"));
        }
    }

    @Test
    void withoutVaultAndPlaceholderApiNothingIsPaidOrRegistered() throws Exception {
        // Vault and PlaceholderAPI are not present here, although the Vault reward is switched on
        // in config.
        try (PluginHarness harness = PluginHarness.startWithoutStandInPlugins(dir, "integrations.vault.enabled", true,
                "integrations.vault.reward-per-level", 25.0)) {
            String run = harness.run("join Steve", "class xp Steve knight 100", "cmd Steve class skills", "click Steve 11",
                    "cmd Steve class respec");
            assertFalse(harness.plugin.getVaultHook().isEnabled());
            assertFalse(harness.plugin.getPlaceholderApiHook().isRegistered());
            assertFalse(run.contains("for class level up"));
            // With no economy available, the respec is refused with this message.
            assertTrue(run.contains("[Steve] Vault economy is required for paid respecs."));
        }
    }

    @Test
    void customClassesAndConfigSkillNodesReplaceTheBuiltInOnes() throws Exception {
        // The config holds four custom class entries: a full section, a base-only entry, one
        // reusing the built-in id knight, and one that is not a section. It also holds four node
        // entries, two valid and two bad.
        try (PluginHarness harness = PluginHarness.start(dir,
                "classes.custom.blood_knight", Map.of("base", "knight", "display-name", "&4Blood Knight", "icon", "DIAMOND_AXE"),
                "classes.custom.sniper.base", "archer",
                "classes.custom.knight.base", "archer",
                "classes.custom.broken", "not a section",
                "skill-tree.nodes.blood_rage", Map.of("class", "Blood Knight", "type", "SKILL", "grants-ability", "shield_bash"),
                "skill-tree.nodes.iron_skin", Map.of("class", "knight", "requirements", List.of("Blood Rage:x")),
                "skill-tree.nodes.bad_class.class", "wizard",
                "skill-tree.nodes.bad_type", Map.of("class", "knight", "type", "MAGIC"))) {
            String log = harness.run();
            // Only the valid custom classes follow the two built-in ones, and ranger and berserker
            // are no longer listed.
            assertEquals(List.of("knight", "archer", "blood_knight", "sniper"),
                    harness.plugin.getClassRegistry().getPlayableClasses().stream().map(ClassDefinition::getId).toList());
            assertTrue(log.contains("Skipping duplicate/invalid custom class id: knight"));
            assertTrue(log.contains("Skipping skill node 'bad_class' (invalid class)."));
            assertTrue(log.contains("Skipping skill node 'bad_type' (invalid type)."));
            // The requirement "Blood Rage:x" does not stop Iron Skin from loading, so two nodes
            // load.
            assertTrue(log.contains("Loaded 2 skill tree nodes from config."));

            String menu = harness.run("join Steve", "cmd Steve class");
            // Blood Knight keeps its configured icon, while Sniper gets a nether star and generic
            // lore.
            assertTrue(menu.contains("12: DIAMOND_AXE x1 \"Blood Knight\""));
            assertTrue(menu.contains("13: NETHER_STAR x1 \"Sniper\" lore: Custom class"));
            // Clicking Blood Knight opens its skill tree. The tree also shows Iron Skin, which is
            // declared for knight, and lists Blood Rage at 0/1.
            String tree = harness.run("click Steve 12");
            assertTrue(tree.contains("opened menu \"Skill Tree: Blood Knight\""));
            assertTrue(tree.contains("11: BOOK x1 \"Blood Rage\""));
            assertTrue(tree.contains("13: BOOK x1 \"Iron Skin\""));
            assertTrue(tree.contains("- Blood Rage 0/1"));
            // The class is found from lower-case words with a space between them.
            assertTrue(harness.run("cmd Steve class respec blood knight").contains("[Steve] No skill points spent in this class."));
            // The menu reached through slot 10 shows no Blood Rage, since that node belongs to
            // Blood Knight.
            assertFalse(harness.run("cmd Steve class", "click Steve 10").contains("\"Blood Rage\""));
        }
    }

    @Test
    void apiAnswersByConfigIdAndByType() throws Exception {
        try (PluginHarness harness = PluginHarness.start(dir)) {
            harness.run("join Steve");
            Player steve = harness.player("Steve");
            DynamicClassesApi api = harness.plugin.getApi();
            // Names match regardless of case. An unknown class name changes nothing, and queries
            // for it read as zero.
            api.addClassXp(steve, "Ranger", 150.0);
            api.addClassXp(steve, "wizard", 150.0);
            assertEquals(2, api.getClassLevel(STEVE, "ranger"));
            // Ranger is the CUSTOM_2 type, so the queries by id and by type agree.
            assertEquals(2, api.getClassLevel(STEVE, ClassType.CUSTOM_2));
            assertEquals(0, api.getClassLevel(STEVE, "wizard"));
            assertEquals(0.0, api.getClassXp(STEVE, "wizard"));
            assertEquals(0, api.getSkillLevel(STEVE, "wizard", "ranger_volley"));

            // A switch to an unknown class is refused and knight stays active; the single event
            // counted is from the switch to ranger.
            api.setActiveClass(steve, "wizard");
            assertEquals("knight", api.getActiveClassId(STEVE));
            api.setActiveClass(steve, "ranger");
            assertEquals(ClassType.CUSTOM_2, api.getActiveClass(STEVE));
            assertEquals("Ranger", api.getActiveClassDisplayName(STEVE));
            assertEquals(1, harness.events(ClassChangeEvent.class).size());
        }
    }

    @Test
    void itemsCarryModelDataItemModelsAndHeadSkins() throws Exception {
        try (PluginHarness harness = PluginHarness.start(dir, "settings.visuals.use-item-model-component", true,
                "settings.class-token.custom-model-data", 7, "classes.defaults.knight.gui-model-data", 3)) {
            assertTrue(harness.run("join Steve", "cmd Steve class")
                    .contains("\"Knight\" lore: Frontline melee specialist | Level: 1 | XP: 0.0/100.0 | Progress: |||||||||||||| "
                            + "| Skill Points: 0 | ID: knight | Currently active [glint] [model data 3] [item model classhelix:knight_icon]"));
            assertTrue(harness.run("cmd Steve class token", "inventory Steve")
                    .contains("your active class ability. [model data 7] [item model classhelix:class_token]"));

            harness.plugin.getConfig().set("settings.class-token.material", "player_head");
            // The base64 texture is set together with a url and both owner options, and the skin
            // taken from the base64 value wins.
            String texture = "{\"textures\":{\"SKIN\":{\"url\":\"http:\\/\\/textures.example\\/one\"}}}";
            harness.plugin.getConfig().set("settings.class-token.head-texture-base64", Base64.getEncoder().encodeToString(texture.getBytes(UTF_8)));
            harness.plugin.getConfig().set("settings.class-token.head-texture-url", "http://textures.example/two");
            harness.plugin.getConfig().set("settings.class-token.head-owner-uuid", STEVE.toString());
            harness.plugin.getConfig().set("settings.class-token.head-owner", "Notch");
            assertTrue(harness.run("cmd Steve class token", "inventory Steve").contains("1: PLAYER_HEAD x1 \"Class Token\""));
            assertTrue(harness.run("inventory Steve").contains("[skin http://textures.example/one]"));

            // Invalid base64 is logged and the url is used instead. Each new token lands in the
            // next inventory slot.
            harness.plugin.getConfig().set("settings.class-token.head-texture-base64", "not base64!");
            String url = harness.run("cmd Steve class token", "inventory Steve");
            assertTrue(url.contains("Class token head-texture-base64 is invalid; falling back to other head options."));
            assertTrue(url.contains("2: PLAYER_HEAD x1 \"Class Token\" lore: Shift + Left Click to cast | your active class ability. "
                    + "[model data 7] [item model classhelix:class_token] [skin http://textures.example/two]"));

            // With the url empty the owner uuid is used, and when that is empty too, the owner
            // name is used.
            harness.plugin.getConfig().set("settings.class-token.head-texture-url", "");
            assertTrue(harness.run("cmd Steve class token", "inventory Steve").contains("[owner Steve " + STEVE + "]"));
            harness.plugin.getConfig().set("settings.class-token.head-owner-uuid", "");
            assertTrue(harness.run("cmd Steve class token", "inventory Steve").contains("[owner Notch "));
        }
    }
}
