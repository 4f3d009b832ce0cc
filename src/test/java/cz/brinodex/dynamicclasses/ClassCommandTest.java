/*
 * Exercises /class end to end through the harness. Console and player commands are run as text,
 * and the tests check the logged replies, players.yml, the SQLite file written by migrate, and tab
 * completions. Steve and Alex are joined, opped or left offline to cover both sides of the player
 * and permission checks.
 */
package cz.brinodex.dynamicclasses;

import static cz.brinodex.dynamicclasses.PluginHarness.STEVE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClassCommandTest {

    @TempDir
    Path dir;

    @Test
    void xpLevelsUpOnlineAndSavesOfflinePlayers() throws Exception {
        try (PluginHarness harness = PluginHarness.start(dir)) {
            // 100 XP takes a new knight from level 1 to level 2, so one level is reported.
            String online = harness.run("join Steve", "class xp Steve knight 100");
            assertTrue(online.contains("[Steve] Class level up! Knight -> 2"));
            assertTrue(online.contains("[Console] Gave 100.0 XP to Steve for Knight. Levels gained: 1"));

            // Alex never joined, so the XP is saved straight to players.yml under the offline UUID
            // for that name, and 250 XP brings him to level 2.
            assertTrue(harness.run("class xp Alex archer 250").contains("Levels gained: 1"));
            YamlConfiguration players = YamlConfiguration.loadConfiguration(new File(harness.dataFolder(), "players.yml"));
            assertEquals(2, players.getInt("players." + Server.offlineUuid("Alex") + ".classes.ARCHER.level", 0));

            // With the cap lowered to 3, Steve at level 2 gains only one level from a huge grant,
            // and his XP at the cap reads 0.
            harness.plugin.getConfig().set("settings.max-level", 3);
            assertTrue(harness.run("class xp Steve knight 100000").contains("Levels gained: 1"));
            assertEquals(0.0, harness.plugin.getApi().getClassXp(STEVE, "knight"));
        }
    }

    @Test
    void backupCopiesStorageAndMigrateFillsSqlite() throws Exception {
        try (PluginHarness harness = PluginHarness.start(dir)) {
            // The label "Nightly Run" appears in the backup folder name as "nightly-run-" followed
            // by more text.
            String backup = harness.run("join Steve", "class xp Steve knight 10", "class backup Nightly Run");
            assertTrue(backup.contains("/backups/nightly-run-"));
            assertTrue(backup.contains("[Console] Files: players.yml"));

            // "moved" names the database file; the one player and that player's one class entry
            // are copied.
            String migrate = harness.run("class migrate moved");
            assertTrue(migrate.contains("[Console] Migrated 1 players and 1 class entries to "));
            File database = new File(harness.dataFolder(), "moved.db");
            // The test reads the new file directly over JDBC, so it checks the stored row and not
            // just the plugin's reply.
            try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + database.getAbsolutePath());
                 ResultSet row = connection.createStatement().executeQuery("SELECT uuid, class_type, xp FROM class_progress")) {
                assertTrue(row.next());
                assertEquals(STEVE.toString(), row.getString("uuid"));
                assertEquals("KNIGHT", row.getString("class_type"));
                assertEquals(10.0, row.getDouble("xp"), 1.0E-9);
            }
        }
    }

    @Test
    void migrateWithoutPlayersFails() throws Exception {
        try (PluginHarness harness = PluginHarness.start(dir)) {
            // No player has joined, so players.yml holds no players and migrate reports a failure.
            assertTrue(harness.run("class migrate").contains("[Console] No players found in players.yml."));
        }
    }

    @Test
    void reloadReadsChangedConfig() throws Exception {
        try (PluginHarness harness = PluginHarness.start(dir)) {
            // Steve picks the class in slot 13 before the config changes.
            harness.run("join Steve", "cmd Steve class", "click Steve 13");
            // The config is changed before the reload command is run, which then has to pick up
            // the change.
            harness.configure("classes.custom.sniper.base", "archer");
            assertTrue(harness.run("class reload").contains("[Console] Configuration and class registry reloaded."));
            assertTrue(harness.plugin.getClassRegistry().getDefinitionById("sniper").isPresent());
            // Sniper takes the first custom slot and Ranger's second slot is empty, so Steve falls back to
            // the default class.
            assertEquals("knight", harness.plugin.getApi().getActiveClassId(STEVE));
        }
    }

    @Test
    void tabCompletesWhatTheSenderMayUse() throws Exception {
        try (PluginHarness harness = PluginHarness.start(dir)) {
            harness.run("join Steve", "join Alex", "op Steve");
            // Steve is an operator, so he gets both lists, with player subcommands first.
            assertTrue(harness.run("tab Steve class ").contains("[select, skills, respec, token, xp, backup, migrate, reload]"));
            // The line separator right after the list shows that Alex is offered nothing more.
            assertTrue(harness.run("tab Alex class ").contains("completions: [select, skills, respec, token]" + System.lineSeparator()));
            // Only online names starting with A are offered, so Steve is left out.
            assertTrue(harness.run("tab Steve class xp A").contains("completions: [Alex]"));
            // Class ids are completed at the third word of xp.
            assertTrue(harness.run("tab Steve class xp Alex r").contains("completions: [ranger]"));
            assertTrue(harness.run("tab Alex class respec B").contains("completions: [berserker]"));
            // Alex lacks the admin permission, so the xp arguments get no completions.
            assertTrue(harness.run("tab Alex class xp ").contains("completions: []"));
        }
    }

    @Test
    void refusesConsoleOnPlayerSubcommandsMissingPermissionAndBadArguments() throws Exception {
        try (PluginHarness harness = PluginHarness.start(dir)) {
            harness.run("join Steve", "join Alex", "op Steve");
            // The console cannot use a player subcommand.
            assertTrue(harness.run("class token").contains("[Console] Only players can use /class token."));
            assertTrue(harness.run("cmd Alex class reload").contains("[Alex] You do not have permission to use this command."));
            // Unparsable and negative amounts are both refused before any XP is given.
            assertTrue(harness.run("cmd Steve class xp Alex knight lots").contains("[Steve] Invalid XP amount: lots"));
            assertTrue(harness.run("cmd Steve class xp Alex knight -5").contains("[Steve] Invalid XP amount: -5"));
            assertTrue(harness.run("cmd Steve class xp Alex wizard 5").contains("[Steve] Unknown class: wizard"));
            // All words after respec are joined, so the whole "Wizard King" is echoed back.
            assertTrue(harness.run("cmd Steve class respec Wizard King").contains("[Steve] Unknown class: Wizard King"));
            String usage = harness.run("cmd Alex class dance");
            assertTrue(usage.contains("[Alex] Usage: /class [select|skills|respec [class]|token]"));
            // The admin usage line stays hidden from a non-admin.
            assertTrue(!usage.contains("Admin:"));
        }
    }
}
