// Stand-in for the server API: a plug-in's base class, with its data folder plugins/<name>, its config.yml,
// its commands from plugin.yml and a logger that prints "[LEVEL] [name] message".
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin {

    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private YamlConfiguration config;
    private boolean enabled;
    private final Map<String, PluginCommand> commands = new HashMap<>();

    /**
     * Called by the stand-in server's loader before the plug-in is enabled.
     */
    public final void init(Server server, PluginDescriptionFile description, File pluginsFolder) {
        this.server = server;
        this.description = description;
        this.dataFolder = new File(pluginsFolder, description.getName());
        for (String command : description.getCommands()) {
            commands.put(command.toLowerCase(Locale.ROOT), new PluginCommand(command));
        }
        logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String thrown = record.getThrown() == null ? "" : " (" + record.getThrown() + ")";
                server.print("[" + record.getLevel() + "] [" + description.getName() + "] " + record.getMessage() + thrown);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public Server getServer() {
        return server;
    }

    public PluginDescriptionFile getDescription() {
        return description;
    }

    public String getName() {
        return description.getName();
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        return logger;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * This setter is public here and only flips the flag, while Bukkit's is protected and calls
     * onEnable or onDisable itself when the state changes.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    public InputStream getResource(String name) {
        return getClass().getClassLoader().getResourceAsStream(name);
    }

    /**
     * Copies the plug-in's own config.yml into the data folder unless one is there already.
     */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) {
            return;
        }
        try (InputStream defaults = getResource("config.yml")) {
            // A missing bundled config.yml is skipped silently here, while Bukkit's saveResource
            // throws IllegalArgumentException.
            if (defaults != null) {
                Files.createDirectories(dataFolder.toPath());
                Files.copy(defaults, file.toPath());
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public YamlConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        // No defaults from the jar's config.yml are attached here, while Bukkit's reloadConfig
        // sets them so that missing keys fall back to the bundled values.
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    }
}
