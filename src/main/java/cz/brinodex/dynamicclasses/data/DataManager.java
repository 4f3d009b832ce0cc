/*
 * Stores each player's class progress either in an in-memory YAML document saved to players.yml or
 * in a SQLite database over one long-lived connection. The backend is picked once at construction
 * from the storage.type config key, and it falls back to YAML when SQLite cannot be opened.
 * loadPlayer, savePlayer, saveAll and close branch on that choice to the matching private helpers.
 * SQLite writes are wrapped in explicit transactions, and skill maps are packed into one
 * "id=level;..." text column. Backups copy both storage files, and migration fills a separate
 * SQLite file from players.yml without changing the active backend.
 */
package cz.brinodex.dynamicclasses.data;

import cz.brinodex.dynamicclasses.DynamicClasses;
import cz.brinodex.dynamicclasses.classsystem.ClassType;
import cz.brinodex.dynamicclasses.classsystem.PlayerClass;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Only one backend is live at a time: yamlStorage is loaded only in YAML mode and sqliteConnection
 * is opened only in SQLite mode. The public methods are synchronized on the instance, so they all
 * share that state one call at a time.
 */
public class DataManager {

    /**
     * Resolved once in initializeStorage and never reassigned afterwards.
     */
    private enum StorageMode {
        YAML,
        SQLITE
    }

    private final DynamicClasses plugin;
    /**
     * Always players.yml in the data folder. In SQLite mode it is still read by backups and as the
     * migration source.
     */
    private final File yamlFile;
    /**
     * Stays null in SQLite mode. In YAML mode it holds every player's data in memory, and writes
     * land here before saveYamlToDisk persists them.
     */
    private YamlConfiguration yamlStorage;
    private StorageMode storageMode;
    /**
     * Set only when SQLite setup succeeds and reset to null when it fails. Every SQLite helper
     * returns early or returns defaults while it is null.
     */
    private Connection sqliteConnection;

    /**
     * Storage is set up inside the constructor, so the plugin's config and data folder must
     * already be usable when this object is created.
     */
    public DataManager(DynamicClasses plugin) {
        this.plugin = plugin;
        this.yamlFile = new File(plugin.getDataFolder(), "players.yml");
        initializeStorage();
    }

    private void initializeStorage() {
        // A missing key, a typo or any value other than SQLITE (in any case) selects YAML. For
        // example, "sqlite" gives SQLITE and "mysql" gives YAML.
        String configuredMode = plugin.getConfig().getString("storage.type", "YAML");
        StorageMode requestedMode = "SQLITE".equalsIgnoreCase(configuredMode)
                ? StorageMode.SQLITE
                : StorageMode.YAML;

        // initializeSqlite runs only when SQLite was requested. If it returns false, control falls
        // through to YAML, so the plugin keeps working on players.yml.
        if (requestedMode == StorageMode.SQLITE && initializeSqlite()) {
            this.storageMode = StorageMode.SQLITE;
            plugin.getLogger().info("Using SQLite storage.");
            return;
        }

        initializeYaml();
        this.storageMode = StorageMode.YAML;
        plugin.getLogger().info("Using YAML storage.");
    }

    /**
     * Creates an empty players.yml if none exists. A failure to create it is only logged, and
     * loading goes ahead anyway.
     */
    private void initializeYaml() {
        ensureDataDirectory();
        if (!yamlFile.exists()) {
            try {
                if (!yamlFile.createNewFile()) {
                    plugin.getLogger().warning("Could not create players.yml.");
                }
            } catch (IOException exception) {
                plugin.getLogger().log(Level.SEVERE, "Could not create players.yml", exception);
            }
        }
        yamlStorage = YamlConfiguration.loadConfiguration(yamlFile);
    }

    /**
     * The database file name comes from storage.sqlite.file and is resolved against the data
     * folder, e.g. the default "classes.db". The method returns true only when both the connection
     * and the schema setup succeed.
     */
    private boolean initializeSqlite() {
        ensureDataDirectory();
        String sqliteFileName = plugin.getConfig().getString("storage.sqlite.file", "classes.db");
        File sqliteFile = new File(plugin.getDataFolder(), sqliteFileName);
        String jdbcUrl = "jdbc:sqlite:" + sqliteFile.getAbsolutePath();
        try {
            sqliteConnection = DriverManager.getConnection(jdbcUrl);
            createSqliteSchema();
            return true;
        } catch (SQLException exception) {
            plugin.getLogger().log(Level.SEVERE,
                    "Could not initialize SQLite storage, falling back to YAML.",
                    exception);
            sqliteConnection = null;
            return false;
        }
    }

    /**
     * A failure here is only warned about, and callers continue. Any later file operation then
     * reports its own error.
     */
    private void ensureDataDirectory() {
        if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
            plugin.getLogger().warning("Could not create plugin data directory.");
        }
    }

    /**
     * Applies the schema to the long-lived connection used for normal loads and saves.
     */
    private void createSqliteSchema() throws SQLException {
        createSqliteSchema(sqliteConnection);
    }

    /**
     * class_progress is keyed by (uuid, class_type), so each player has at most one row per class.
     * Both upserts depend on that key for their ON CONFLICT targets.
     */
    private void createSqliteSchema(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS player_data (
                        uuid TEXT PRIMARY KEY,
                        active_class TEXT NOT NULL,
                        energy REAL NOT NULL
                    )
                    """);
            statement.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS class_progress (
                        uuid TEXT NOT NULL,
                        class_type TEXT NOT NULL,
                        level INTEGER NOT NULL,
                        xp REAL NOT NULL,
                        skill_points INTEGER NOT NULL,
                        respec_cooldown_until INTEGER NOT NULL DEFAULT 0,
                        skills TEXT NOT NULL,
                        PRIMARY KEY (uuid, class_type)
                    )
                    """);
        }
        // CREATE TABLE IF NOT EXISTS leaves an existing class_progress table unchanged, so this
        // adds the respec column when it is missing. On a table that already has the column, the
        // ALTER fails with a duplicate-column error, which ensureSqliteColumn ignores.
        ensureSqliteColumn(connection, "class_progress", "respec_cooldown_until", "INTEGER NOT NULL DEFAULT 0");
    }

    /**
     * Never returns null. The result starts from the registry's default class and max energy, and
     * stored values are laid over it, so an unknown player gets those defaults.
     */
    public synchronized PlayerData loadPlayer(UUID uuid) {
        return storageMode == StorageMode.SQLITE
                ? loadPlayerSqlite(uuid)
                : loadPlayerYaml(uuid);
    }

    /**
     * In YAML mode every single save rewrites the whole players.yml file.
     */
    public synchronized void savePlayer(PlayerData data) {
        if (storageMode == StorageMode.SQLITE) {
            savePlayerSqlite(data);
            return;
        }
        savePlayerYaml(data, true);
    }

    /**
     * In YAML mode each player is updated in memory and the file is written once at the end. In
     * SQLite mode the whole collection goes into one transaction, so one failure rolls back every
     * player in it.
     */
    public synchronized void saveAll(Collection<PlayerData> playerDataCollection) {
        if (storageMode == StorageMode.SQLITE) {
            saveAllSqlite(playerDataCollection);
            return;
        }

        for (PlayerData playerData : playerDataCollection) {
            savePlayerYaml(playerData, false);
        }
        saveYamlToDisk();
    }

    /**
     * YAML mode flushes pending memory to disk. SQLite mode closes the connection but leaves the
     * field set.
     */
    public synchronized void close() {
        if (storageMode == StorageMode.YAML) {
            saveYamlToDisk();
            return;
        }

        if (sqliteConnection != null) {
            try {
                sqliteConnection.close();
            } catch (SQLException exception) {
                plugin.getLogger().log(Level.SEVERE, "Failed to close SQLite connection.", exception);
            }
        }
    }

    /**
     * The folder name is the normalized label, a dash and a yyyyMMdd-HHmmss timestamp. For
     * example, "Weekly Backup!" becomes "weekly-backup-" and then "weekly-backup--<timestamp>".
     */
    public synchronized BackupResult createBackup(String label) {
        ensureDataDirectory();
        String normalizedLabel = normalizeLabel(label);
        String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        File backupsRoot = new File(plugin.getDataFolder(), "backups");
        if (!backupsRoot.exists() && !backupsRoot.mkdirs()) {
            return BackupResult.failed("Could not create backups directory.");
        }

        File backupDir = new File(backupsRoot, normalizedLabel + "-" + timestamp);
        // mkdirs returns false when the folder already exists. Two backups with the same label in
        // the same second therefore fail instead of overwriting each other.
        if (!backupDir.mkdirs()) {
            return BackupResult.failed("Could not create backup folder: " + backupDir.getName());
        }

        List<String> copiedFiles = new ArrayList<>();
        // Both possible storage files are copied whatever the active mode is, and a file that does
        // not exist is skipped.
        copyIfExists(yamlFile, new File(backupDir, "players.yml"), copiedFiles);

        String sqliteFileName = plugin.getConfig().getString("storage.sqlite.file", "classes.db");
        File sqliteFile = new File(plugin.getDataFolder(), sqliteFileName);
        copyIfExists(sqliteFile, new File(backupDir, sqliteFile.getName()), copiedFiles);

        // The backup fails only if nothing was copied. A copy error is logged and just leaves that
        // file out of the list.
        if (copiedFiles.isEmpty()) {
            return BackupResult.failed("No storage files found to backup.");
        }

        return BackupResult.success(backupDir.getAbsolutePath(), copiedFiles);
    }

    /**
     * Any pending YAML changes are flushed first (this does nothing in SQLite mode, where
     * yamlStorage is null). The file is then read again into a separate configuration, so the live
     * storage is neither used nor changed.
     */
    public synchronized MigrationResult migrateYamlToSqlite(String sqliteFileName) {
        ensureDataDirectory();
        saveYamlToDisk();

        if (!yamlFile.exists()) {
            return MigrationResult.failed("players.yml does not exist.");
        }

        YamlConfiguration sourceYaml = YamlConfiguration.loadConfiguration(yamlFile);
        ConfigurationSection playersSection = sourceYaml.getConfigurationSection("players");
        if (playersSection == null || playersSection.getKeys(false).isEmpty()) {
            return MigrationResult.failed("No players found in players.yml.");
        }

        // A null or blank name falls back to classes-migrated.db. A missing ".db" suffix is added,
        // so "archive" becomes "archive.db", while "Old.DB" is kept as it is.
        String fileName = sqliteFileName == null || sqliteFileName.isBlank()
                ? "classes-migrated.db"
                : sqliteFileName.trim();
        if (!fileName.toLowerCase(Locale.ROOT).endsWith(".db")) {
            fileName += ".db";
        }

        File sqliteFile = new File(plugin.getDataFolder(), fileName);
        String jdbcUrl = "jdbc:sqlite:" + sqliteFile.getAbsolutePath();
        int migratedPlayers = 0;
        int migratedClasses = 0;

        // This connection is separate from sqliteConnection and is closed when the block exits.
        // The active backend is not switched to the new file.
        try (Connection connection = DriverManager.getConnection(jdbcUrl)) {
            // All writes run in one transaction that is committed only at the end, so an
            // SQLException before commit leaves nothing committed.
            connection.setAutoCommit(false);
            createSqliteSchema(connection);

            // Both tables are emptied first, so the target file ends up holding exactly what
            // players.yml holds, replacing any earlier contents.
            try (Statement clearStatement = connection.createStatement()) {
                clearStatement.executeUpdate("DELETE FROM class_progress");
                clearStatement.executeUpdate("DELETE FROM player_data");
            }

            // Because the tables were just cleared, the ON CONFLICT clauses only matter when the
            // same key pair is added twice during this run.
            try (PreparedStatement playerStatement = connection.prepareStatement("""
                    INSERT INTO player_data (uuid, active_class, energy)
                    VALUES (?, ?, ?)
                    ON CONFLICT(uuid) DO UPDATE SET
                        active_class = excluded.active_class,
                        energy = excluded.energy
                    """);
                 PreparedStatement classStatement = connection.prepareStatement("""
                         INSERT INTO class_progress (uuid, class_type, level, xp, skill_points, respec_cooldown_until, skills)
                         VALUES (?, ?, ?, ?, ?, ?, ?)
                         ON CONFLICT(uuid, class_type) DO UPDATE SET
                             level = excluded.level,
                             xp = excluded.xp,
                             skill_points = excluded.skill_points,
                             respec_cooldown_until = excluded.respec_cooldown_until,
                             skills = excluded.skills
                         """)) {

                // Keys that do not parse as a UUID are logged and skipped, and they do not count
                // toward migratedPlayers.
                for (String uuidRaw : playersSection.getKeys(false)) {
                    UUID uuid;
                    try {
                        uuid = UUID.fromString(uuidRaw);
                    } catch (IllegalArgumentException exception) {
                        plugin.getLogger().warning("Skipping invalid UUID in YAML storage: " + uuidRaw);
                        continue;
                    }

                    String basePath = "players." + uuidRaw;
                    // A missing or unrecognized activeClass falls back to the registry default,
                    // and a missing energy value falls back to the configured maximum.
                    ClassType activeClass = ClassType.fromInput(sourceYaml.getString(basePath + ".activeClass"))
                            .orElse(plugin.getClassRegistry().getDefaultType());
                    double energy = sourceYaml.getDouble(basePath + ".energy", plugin.getEnergyMax());

                    playerStatement.setString(1, uuid.toString());
                    playerStatement.setString(2, activeClass.name());
                    playerStatement.setDouble(3, energy);
                    playerStatement.addBatch();
                    // The count goes up when a row is batched, before the batch runs. A failed
                    // batch returns a failure result, so the count is never reported in that case.
                    migratedPlayers++;

                    ConfigurationSection classesSection = sourceYaml.getConfigurationSection(basePath + ".classes");
                    if (classesSection == null) {
                        continue;
                    }

                    // Class keys that ClassType.fromInput does not recognize, and values that are
                    // not sections, are skipped without being counted.
                    for (String classKey : classesSection.getKeys(false)) {
                        ClassType classType = ClassType.fromInput(classKey).orElse(null);
                        if (classType == null) {
                            continue;
                        }

                        ConfigurationSection classSection = classesSection.getConfigurationSection(classKey);
                        if (classSection == null) {
                            continue;
                        }

                        // Values are clamped as they are copied: level 0 becomes 1, xp -5 becomes
                        // 0, and negative skill points or cooldowns become 0. Skills with level 0
                        // or below are dropped.
                        int level = Math.max(1, classSection.getInt("level", 1));
                        double xp = Math.max(0.0D, classSection.getDouble("xp", 0.0D));
                        int skillPoints = Math.max(0, classSection.getInt("skillPoints", 0));
                        long respecCooldownUntil = Math.max(0L, classSection.getLong("respecCooldownUntilMs", 0L));
                        Map<String, Integer> skills = new HashMap<>();
                        ConfigurationSection skillsSection = classSection.getConfigurationSection("skills");
                        if (skillsSection != null) {
                            for (String skillId : skillsSection.getKeys(false)) {
                                int skillLevel = Math.max(0, skillsSection.getInt(skillId, 0));
                                if (skillLevel > 0) {
                                    skills.put(skillId, skillLevel);
                                }
                            }
                        }

                        classStatement.setString(1, uuid.toString());
                        classStatement.setString(2, classType.name());
                        classStatement.setInt(3, level);
                        classStatement.setDouble(4, xp);
                        classStatement.setInt(5, skillPoints);
                        classStatement.setLong(6, respecCooldownUntil);
                        classStatement.setString(7, serializeSkills(skills));
                        classStatement.addBatch();
                        migratedClasses++;
                    }
                }

                // Rows are written only here, after the whole YAML tree has been walked.
                playerStatement.executeBatch();
                classStatement.executeBatch();
            }

            connection.commit();
            return MigrationResult.success(sqliteFile.getAbsolutePath(), migratedPlayers, migratedClasses);
        } catch (SQLException exception) {
            plugin.getLogger().log(Level.SEVERE, "YAML -> SQLite migration failed.", exception);
            return MigrationResult.failed("Migration failed: " + exception.getMessage());
        }
    }

    /**
     * A player with no section gets the defaults. Class keys that fromInput does not recognize are
     * ignored, and each recognized class is rebuilt by PlayerClass.fromSection.
     */
    private PlayerData loadPlayerYaml(UUID uuid) {
        String basePath = "players." + uuid;
        PlayerData data = new PlayerData(uuid, plugin.getClassRegistry().getDefaultType(), plugin.getEnergyMax());
        if (!yamlStorage.contains(basePath)) {
            return data;
        }

        ClassType.fromInput(yamlStorage.getString(basePath + ".activeClass"))
                .ifPresent(data::setActiveClass);
        data.setEnergy(yamlStorage.getDouble(basePath + ".energy", plugin.getEnergyMax()));

        ConfigurationSection classesSection = yamlStorage.getConfigurationSection(basePath + ".classes");
        if (classesSection != null) {
            for (String classKey : classesSection.getKeys(false)) {
                ClassType.fromInput(classKey).ifPresent(classType -> {
                    ConfigurationSection classSection = classesSection.getConfigurationSection(classKey);
                    data.setClassData(classType, PlayerClass.fromSection(classSection));
                });
            }
        }
        return data;
    }

    /**
     * The two queries have separate error handling. If one fails, its part is logged and left at
     * defaults while the other still loads. Stored values are passed through without clamping.
     */
    private PlayerData loadPlayerSqlite(UUID uuid) {
        PlayerData data = new PlayerData(uuid, plugin.getClassRegistry().getDefaultType(), plugin.getEnergyMax());
        if (sqliteConnection == null) {
            return data;
        }

        String uuidString = uuid.toString();

        try (PreparedStatement playerStatement = sqliteConnection.prepareStatement(
                "SELECT active_class, energy FROM player_data WHERE uuid = ?")) {
            playerStatement.setString(1, uuidString);
            try (ResultSet resultSet = playerStatement.executeQuery()) {
                // With no player_data row, the default active class and max energy stay in place.
                if (resultSet.next()) {
                    ClassType.fromInput(resultSet.getString("active_class")).ifPresent(data::setActiveClass);
                    data.setEnergy(resultSet.getDouble("energy"));
                }
            }
        } catch (SQLException exception) {
            plugin.getLogger().log(Level.SEVERE, "Failed to load player_data for " + uuidString, exception);
        }

        try (PreparedStatement progressStatement = sqliteConnection.prepareStatement(
                "SELECT class_type, level, xp, skill_points, respec_cooldown_until, skills FROM class_progress WHERE uuid = ?")) {
            progressStatement.setString(1, uuidString);
            try (ResultSet resultSet = progressStatement.executeQuery()) {
                while (resultSet.next()) {
                    String className = resultSet.getString("class_type");
                    ClassType classType = ClassType.fromInput(className).orElse(null);
                    if (classType == null) {
                        continue;
                    }

                    int level = resultSet.getInt("level");
                    double xp = resultSet.getDouble("xp");
                    int skillPoints = resultSet.getInt("skill_points");
                    long respecCooldownUntil = resultSet.getLong("respec_cooldown_until");
                    String skillsSerialized = resultSet.getString("skills");
                    // Skill keys come back exactly as stored, and serializeSkills lowercases them
                    // when it writes.
                    Map<String, Integer> skills = deserializeSkills(skillsSerialized);
                    data.setClassData(classType, PlayerClass.fromValues(level, xp, skillPoints, skills, respecCooldownUntil));
                }
            }
        } catch (SQLException exception) {
            plugin.getLogger().log(Level.SEVERE, "Failed to load class_progress for " + uuidString, exception);
        }
        return data;
    }

    /**
     * Setting the classes subtree to null first removes classes that are no longer in the player's
     * map, and each class's skills subtree is cleared the same way. When flushToDisk is false, the
     * write to disk is left to the caller, as saveAll does.
     */
    private void savePlayerYaml(PlayerData data, boolean flushToDisk) {
        String basePath = "players." + data.getUuid();
        yamlStorage.set(basePath + ".activeClass", data.getActiveClass().name());
        yamlStorage.set(basePath + ".energy", data.getEnergy());
        yamlStorage.set(basePath + ".classes", null);

        for (Map.Entry<ClassType, PlayerClass> entry : data.getClasses().entrySet()) {
            String classPath = basePath + ".classes." + entry.getKey().name();
            PlayerClass playerClass = entry.getValue();
            yamlStorage.set(classPath + ".level", playerClass.getLevel());
            yamlStorage.set(classPath + ".xp", playerClass.getXp());
            yamlStorage.set(classPath + ".skillPoints", playerClass.getSkillPoints());
            yamlStorage.set(classPath + ".respecCooldownUntilMs", playerClass.getRespecCooldownUntilMs());
            yamlStorage.set(classPath + ".skills", null);

            for (Map.Entry<String, Integer> skillEntry : playerClass.getSkills().entrySet()) {
                yamlStorage.set(classPath + ".skills." + skillEntry.getKey(), skillEntry.getValue());
            }
        }

        if (flushToDisk) {
            saveYamlToDisk();
        }
    }

    /**
     * Wraps one player's rows in a transaction. The finally block puts auto-commit back so that
     * later work on the shared connection does not run inside a manual transaction that is left
     * open.
     */
    private void savePlayerSqlite(PlayerData data) {
        if (sqliteConnection == null) {
            return;
        }

        try {
            sqliteConnection.setAutoCommit(false);
            writePlayerSqlite(data);
            sqliteConnection.commit();
        } catch (SQLException exception) {
            rollbackQuietly();
            plugin.getLogger().log(Level.SEVERE, "Failed to save player " + data.getUuid() + " to SQLite.", exception);
        } finally {
            setAutoCommitQuietly(true);
        }
    }

    /**
     * The same transaction pattern as savePlayerSqlite, but covering every player in the
     * collection.
     */
    private void saveAllSqlite(Collection<PlayerData> playerDataCollection) {
        if (sqliteConnection == null) {
            return;
        }

        try {
            sqliteConnection.setAutoCommit(false);
            for (PlayerData data : playerDataCollection) {
                writePlayerSqlite(data);
            }
            sqliteConnection.commit();
        } catch (SQLException exception) {
            rollbackQuietly();
            plugin.getLogger().log(Level.SEVERE, "Failed to save player collection to SQLite.", exception);
        } finally {
            setAutoCommitQuietly(true);
        }
    }

    /**
     * The caller owns the transaction. This only upserts: class_progress rows for classes missing
     * from data.getClasses() stay in the table.
     */
    private void writePlayerSqlite(PlayerData data) throws SQLException {
        try (PreparedStatement playerStatement = sqliteConnection.prepareStatement("""
                INSERT INTO player_data (uuid, active_class, energy)
                VALUES (?, ?, ?)
                ON CONFLICT(uuid) DO UPDATE SET
                    active_class = excluded.active_class,
                    energy = excluded.energy
                """)) {
            playerStatement.setString(1, data.getUuid().toString());
            playerStatement.setString(2, data.getActiveClass().name());
            playerStatement.setDouble(3, data.getEnergy());
            playerStatement.executeUpdate();
        }

        try (PreparedStatement progressStatement = sqliteConnection.prepareStatement("""
                INSERT INTO class_progress (uuid, class_type, level, xp, skill_points, respec_cooldown_until, skills)
                VALUES (?, ?, ?, ?, ?, ?, ?)
                ON CONFLICT(uuid, class_type) DO UPDATE SET
                    level = excluded.level,
                    xp = excluded.xp,
                    skill_points = excluded.skill_points,
                    respec_cooldown_until = excluded.respec_cooldown_until,
                    skills = excluded.skills
                """)) {
            for (Map.Entry<ClassType, PlayerClass> entry : data.getClasses().entrySet()) {
                PlayerClass playerClass = entry.getValue();
                progressStatement.setString(1, data.getUuid().toString());
                progressStatement.setString(2, entry.getKey().name());
                progressStatement.setInt(3, playerClass.getLevel());
                progressStatement.setDouble(4, playerClass.getXp());
                progressStatement.setInt(5, playerClass.getSkillPoints());
                progressStatement.setLong(6, playerClass.getRespecCooldownUntilMs());
                progressStatement.setString(7, serializeSkills(playerClass.getSkills()));
                progressStatement.addBatch();
            }
            progressStatement.executeBatch();
        }
    }

    /**
     * Does nothing while yamlStorage is null, which is always the case in SQLite mode. Save errors
     * are logged and not thrown.
     */
    private void saveYamlToDisk() {
        if (yamlStorage == null) {
            return;
        }
        try {
            yamlStorage.save(yamlFile);
        } catch (IOException exception) {
            plugin.getLogger().log(Level.SEVERE, "Could not save players.yml", exception);
        }
    }

    /**
     * For example, {Fireball=2, dash=0, heal=1} becomes "fireball=2;heal=1", with entry order
     * following the map's iteration order. Null or non-positive levels are dropped, and an empty
     * map gives "", which the NOT NULL skills column accepts.
     */
    private String serializeSkills(Map<String, Integer> skills) {
        if (skills.isEmpty()) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, Integer> entry : skills.entrySet()) {
            if (entry.getValue() == null || entry.getValue() <= 0) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(';');
            }
            builder.append(entry.getKey().toLowerCase(Locale.ROOT)).append('=').append(entry.getValue());
        }
        return builder.toString();
    }

    /**
     * Reverses serializeSkills while tolerating bad input. For example,
     * "fireball=2;bad;heal=x;dash=0" gives {fireball=2}: parts without exactly one "=", levels
     * that are not numbers, and levels of 0 or below are all skipped.
     */
    private Map<String, Integer> deserializeSkills(String serialized) {
        Map<String, Integer> skills = new HashMap<>();
        if (serialized == null || serialized.isBlank()) {
            return skills;
        }

        String[] entries = serialized.split(";");
        for (String entry : entries) {
            String[] split = entry.split("=");
            if (split.length != 2) {
                continue;
            }
            try {
                int level = Integer.parseInt(split[1]);
                if (level > 0) {
                    skills.put(split[0], level);
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return skills;
    }

    /**
     * A failed rollback is logged instead of thrown, so the caller still goes on to log its
     * original error.
     */
    private void rollbackQuietly() {
        if (sqliteConnection == null) {
            return;
        }
        try {
            sqliteConnection.rollback();
        } catch (SQLException rollbackException) {
            plugin.getLogger().log(Level.SEVERE, "SQLite rollback failed.", rollbackException);
        }
    }

    /**
     * Errors are logged and not thrown, so this can run from a finally block without hiding the
     * first exception.
     */
    private void setAutoCommitQuietly(boolean autoCommit) {
        if (sqliteConnection == null) {
            return;
        }
        try {
            sqliteConnection.setAutoCommit(autoCommit);
        } catch (SQLException exception) {
            plugin.getLogger().log(Level.SEVERE, "Could not set SQLite auto-commit.", exception);
        }
    }

    /**
     * Duplicate-column errors are recognized by the text of the exception message. Any other error
     * is logged but not thrown, so schema creation still counts as successful.
     */
    private void ensureSqliteColumn(Connection connection, String table, String column, String definition) {
        if (connection == null) {
            return;
        }
        String statement = "ALTER TABLE " + table + " ADD COLUMN " + column + " " + definition;
        try (Statement alter = connection.createStatement()) {
            alter.executeUpdate(statement);
        } catch (SQLException exception) {
            // Ignore duplicate column errors for existing databases.
            String message = exception.getMessage() == null ? "" : exception.getMessage().toLowerCase(Locale.ROOT);
            if (!message.contains("duplicate column")) {
                plugin.getLogger().log(Level.SEVERE, "Could not ensure SQLite column " + table + "." + column, exception);
            }
        }
    }

    /**
     * Overwrites an existing target. The target's name is recorded only after the copy succeeds.
     */
    private void copyIfExists(File source, File target, List<String> copiedFiles) {
        if (source == null || !source.exists()) {
            return;
        }
        try {
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            copiedFiles.add(target.getName());
        } catch (IOException exception) {
            plugin.getLogger().log(Level.SEVERE, "Failed to copy backup file: " + source.getName(), exception);
        }
    }

    /**
     * For example, "Weekly Backup!" becomes "weekly-backup-": the label is lowercased, then every
     * character outside a-z, 0-9, underscore and dash becomes a dash. A null or blank label
     * becomes "backup".
     */
    private String normalizeLabel(String label) {
        if (label == null || label.isBlank()) {
            return "backup";
        }
        String normalized = label.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "-");
        return normalized.isBlank() ? "backup" : normalized;
    }

    /**
     * A success carries an empty message and an unmodifiable copy of the file list. A failure
     * carries an empty directory and an empty list, so no field is null.
     */
    public record BackupResult(boolean success, String message, String backupDirectory, List<String> files) {
        public static BackupResult success(String backupDirectory, List<String> files) {
            return new BackupResult(true, "", backupDirectory, List.copyOf(files));
        }

        public static BackupResult failed(String message) {
            return new BackupResult(false, message, "", List.of());
        }
    }

    /**
     * A failure always reports zero players, zero class entries and an empty path.
     */
    public record MigrationResult(boolean success, String message, String sqlitePath, int players, int classEntries) {
        public static MigrationResult success(String sqlitePath, int players, int classEntries) {
            return new MigrationResult(true, "", sqlitePath, players, classEntries);
        }

        public static MigrationResult failed(String message) {
            return new MigrationResult(false, message, "", 0, 0);
        }
    }
}
