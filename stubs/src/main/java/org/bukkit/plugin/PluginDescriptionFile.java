// Stand-in for the server API: what a plug-in's plugin.yml says of it.
package org.bukkit.plugin;

import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;

public class PluginDescriptionFile {

    private final String name;
    private final String version;
    private final String main;
    private final Set<String> commands;

    public PluginDescriptionFile(String name, String version, String main, Set<String> commands) {
        this.name = name;
        this.version = version;
        this.main = main;
        this.commands = Set.copyOf(commands);
    }

    public PluginDescriptionFile(ConfigurationSection pluginYml) {
        this(pluginYml.getString("name"), pluginYml.getString("version"), pluginYml.getString("main"),
                pluginYml.contains("commands") ? pluginYml.getConfigurationSection("commands").getKeys(false) : Set.of());
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    /**
     * Only command names are kept here, while Bukkit's getCommands maps each name to its settings.
     */
    public Set<String> getCommands() {
        return commands;
    }
}
