/*
 * Boots the plug-in inside a test server built on a temporary folder, writing settings into
 * config.yml first when any are given. Tests then feed it console lines and read back only the
 * output those lines produced. A listener registered right after enable records the plug-in's
 * class change, skill upgrade, level up and ability use events in firing order, and close stops
 * the server. The harness owns the print stream the server writes to, and run tracks how much of
 * that stream has already been returned.
 */
package cz.brinodex.dynamicclasses;

import static java.nio.charset.StandardCharsets.UTF_8;

import cz.brinodex.dynamicclasses.api.events.ClassAbilityUseEvent;
import cz.brinodex.dynamicclasses.api.events.ClassChangeEvent;
import cz.brinodex.dynamicclasses.api.events.ClassLevelUpEvent;
import cz.brinodex.dynamicclasses.api.events.ClassSkillUpgradeEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

import standin.StandInServer;

/**
 * Starts the plug-in in the stand-in server as its console does, runs console lines and keeps what the
 * server prints and the plug-in's events.
 */
final class PluginHarness implements AutoCloseable {

    /**
     * This is the same id the server gives a player named Steve who is not online, so tests can
     * look up loaded or saved data by this id.
     */
    static final UUID STEVE = Server.offlineUuid("Steve");

    final StandInServer standIn;
    final DynamicClasses plugin;
    final List<Event> events = new ArrayList<>();
    /**
     * Runs on each ClassAbilityUseEvent, before it is recorded.
     */
    Consumer<ClassAbilityUseEvent> onAbilityUse = event -> { };
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Holds the length of the output that run has already handed out.
     */
    private int seen;

    private PluginHarness(Path folder, boolean standInPlugins, Object... settings) throws IOException {
        standIn = new StandInServer(folder.toFile(), new PrintStream(out, true, UTF_8));
        // The config is written before enable so that the plug-in reads these settings at startup.
        if (settings.length > 0) {
            configure(settings);
        }
        if (standInPlugins) {
            standIn.addStandInPlugins();
        }
        // Events fired during enable happen before this listener exists, so they are not recorded.
        plugin = (DynamicClasses) standIn.enable();
        standIn.getServer().getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void on(ClassChangeEvent event) {
                events.add(event);
            }

            @EventHandler
            public void on(ClassSkillUpgradeEvent event) {
                events.add(event);
            }

            @EventHandler
            public void on(ClassLevelUpEvent event) {
                events.add(event);
            }

            @EventHandler
            public void on(ClassAbilityUseEvent event) {
                onAbilityUse.accept(event);
                events.add(event);
            }
        }, plugin);
    }

    /**
     * Settings are path and value pairs written into the data folder's config.yml, which starts as the
     * plug-in's own.
     */
    static PluginHarness start(Path folder, Object... settings) throws IOException {
        return new PluginHarness(folder, true, settings);
    }

    static PluginHarness startWithoutStandInPlugins(Path folder, Object... settings) throws IOException {
        return new PluginHarness(folder, false, settings);
    }

    File dataFolder() {
        return new File(standIn.getPluginsFolder(), "ClassHelix");
    }

    /**
     * An existing config file is kept and edited; otherwise the bundled /config.yml is the base.
     * Settings must come in key and value pairs with String keys.
     */
    void configure(Object... settings) throws IOException {
        File file = new File(dataFolder(), "config.yml");
        YamlConfiguration config = file.exists() ? YamlConfiguration.loadConfiguration(file)
                : YamlConfiguration.loadConfiguration(new InputStreamReader(getClass().getResourceAsStream("/config.yml"), UTF_8));
        for (int i = 0; i < settings.length; i += 2) {
            config.set((String) settings[i], settings[i + 1]);
        }
        file.getParentFile().mkdirs();
        config.save(file);
    }

    Player player(String name) {
        return standIn.getServer().getPlayer(name);
    }

    <T extends Event> List<T> events(Class<T> type) {
        // Returns the recorded events of the given type in firing order, so get(0) is the first
        // one fired.
        return events.stream().filter(type::isInstance).map(type::cast).toList();
    }

    /**
     * Runs the console lines and returns what the server printed since the last call.
     */
    String run(String... lines) {
        for (String line : lines) {
            standIn.execute(line);
        }
        String all = out.toString(UTF_8);
        // For example, if 120 characters had been returned before and 200 are printed now,
        // characters 120 to 199 are returned and seen becomes 200.
        String fresh = all.substring(seen);
        seen = all.length();
        return fresh;
    }

    @Override
    public void close() {
        standIn.stop();
    }
}
