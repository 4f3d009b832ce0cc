/*
 * Checks the plug-in's start and stop behaviour: what enable loads, what disable, quit and kick
 * save, moving an older data folder, and keeping progress in SQLite across a restart or falling
 * back to YAML. savedXp reads saved progress straight from players.yml, so the tests see what
 * storage holds rather than what is loaded in memory. Restarts reuse the same temporary folder, so
 * files written by one harness are read by the next.
 */
package cz.brinodex.dynamicclasses;

import static cz.brinodex.dynamicclasses.PluginHarness.STEVE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.brinodex.dynamicclasses.classsystem.ClassDefinition;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.PluginManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginLifecycleTest {

    @TempDir
    Path dir;

    /**
     * Reads players.<uuid>.classes.<CLASS>.xp with the class name in upper case. The default of -1
     * marks a missing entry, which tells unsaved data apart from a saved 0.
     */
    private double savedXp(PluginHarness harness, String classKey) {
        YamlConfiguration players = YamlConfiguration.loadConfiguration(new File(harness.dataFolder(), "players.yml"));
        return players.getDouble("players." + STEVE + ".classes." + classKey + ".xp", -1.0);
    }

    @Test
    void enableLoadsClassesAndCommandAndOnlinePlayersAndDisableSavesThem() throws Exception {
        try (PluginHarness harness = PluginHarness.start(dir)) {
            assertTrue(new File(dir.toFile(), "plugins/ClassHelix/config.yml").isFile());
            // The playable classes are expected in exactly this order.
            assertEquals(List.of("knight", "archer", "berserker", "ranger"),
                    harness.plugin.getClassRegistry().getPlayableClasses().stream().map(ClassDefinition::getId).toList());
            assertTrue(harness.run("join Steve", "cmd Steve class").contains("opened menu \"Class Selection\""));

            harness.run("class xp Steve knight 50");
            PluginManager plugins = harness.standIn.getServer().getPluginManager();
            // Disabling must write the loaded players to players.yml while Steve is still online.
            plugins.disablePlugin(harness.plugin);
            assertEquals(50.0, savedXp(harness, "KNIGHT"), 1.0E-9);

            // Steve is still online, so a new enable loads him without a join.
            plugins.enablePlugin(harness.plugin);
            assertNotNull(harness.plugin.getClassManager().getLoadedData(STEVE));
        }
    }

    @Test
    void legacyDataFolderIsMovedOnFirstEnable() throws Exception {
        Path legacy = dir.resolve("plugins/DynamicClasses");
        Files.createDirectories(legacy);
        // Writes a minimal players.yml under the old folder name, with Steve's active class set to
        // Archer.
        Files.writeString(legacy.resolve("players.yml"), "players:\n  " + STEVE + ":\n    activeClass: ARCHER\n");

        try (PluginHarness harness = PluginHarness.start(dir)) {
            assertFalse(Files.exists(legacy));
            // Seeing Archer instead of the default Knight proves that the old file was moved and
            // read.
            assertTrue(harness.run("join Steve").contains("[Steve] Active class: Archer | Energy: 100.0"));
        }
    }

    @Test
    void joinLoadsAndQuitOrKickSavesAndDrops() throws Exception {
        try (PluginHarness harness = PluginHarness.start(dir)) {
            assertTrue(harness.run("join Steve").contains("[Steve] Active class: Knight | Energy: 100.0"));
            // Quitting both drops Steve from memory and saves his 10 XP.
            harness.run("class xp Steve archer 10", "quit Steve");
            assertNull(harness.plugin.getClassManager().getLoadedData(STEVE));
            assertEquals(10.0, savedXp(harness, "ARCHER"), 1.0E-9);

            harness.run("join Steve", "class xp Steve archer 5", "kick Steve");
            assertNull(harness.plugin.getClassManager().getLoadedData(STEVE));
            // The saved 15 is the 10 loaded back on join plus the 5 added, so the second save
            // built on the first.
            assertEquals(15.0, savedXp(harness, "ARCHER"), 1.0E-9);
        }
    }

    @Test
    void sqliteStorageKeepsProgressAcrossRestart() throws Exception {
        try (PluginHarness harness = PluginHarness.start(dir, "storage.type", "SQLITE")) {
            // run with no lines returns the startup log.
            assertTrue(harness.run().contains("Using SQLite storage."));
            harness.run("join Steve", "class xp Steve archer 150", "quit Steve");
        }
        // No settings are passed, so the config.yml left by the first start, with storage.type set
        // to SQLITE, is used again.
        try (PluginHarness harness = PluginHarness.start(dir)) {
            // Level 2 with 50 XP left means that 100 of the 150 XP went into reaching the level.
            assertEquals(2, harness.plugin.getApi().getClassLevel(STEVE, "archer"));
            assertEquals(50.0, harness.plugin.getApi().getClassXp(STEVE, "archer"), 1.0E-9);
        }
        assertTrue(new File(dir.toFile(), "plugins/ClassHelix/classes.db").isFile());
    }

    @Test
    void sqliteThatCannotOpenFallsBackToYaml() throws Exception {
        // The file's folder does not exist, so SQLite cannot open it. The fallback message shows
        // that the lowercase type still selected SQLite.
        try (PluginHarness harness = PluginHarness.start(dir, "storage.type", "sqlite", "storage.sqlite.file", "missing/classes.db")) {
            String log = harness.run("join Steve", "quit Steve");
            assertTrue(log.contains("Could not initialize SQLite storage, falling back to YAML."));
            assertTrue(log.contains("Using YAML storage."));
            // After the quit, the default Knight entry is saved to players.yml with 0 XP.
            assertEquals(0.0, savedXp(harness, "KNIGHT"));
        }
    }
}
