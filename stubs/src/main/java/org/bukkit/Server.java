// Stand-in for the game server: the state the server API exposes (players, one world, plug-ins, services,
// scheduler, console) and the output it prints. The console lines are read by standin.StandInServer.
package org.bukkit;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * This is a class here, unlike the server API's Server, which is an interface.
 */
public class Server {

    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager(this);
    private final ServicesManager servicesManager = new ServicesManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final World world = new World();
    private final Map<String, Player> onlinePlayers = new LinkedHashMap<>();
    private final Map<UUID, String> knownNames = new HashMap<>();
    private final Set<String> operators = new HashSet<>();
    private final List<Arrow> launched = new ArrayList<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print("[Console] " + ChatColor.stripColor(message));
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };

    public Server(PrintStream out) {
        this.out = out;
    }

    public void print(String line) {
        out.println(line);
    }

    public PrintStream getOut() {
        return out;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public World getWorld() {
        return world;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    /**
     * Returns a copy, unlike the server API, which returns a live unmodifiable view.
     */
    public Collection<Player> getOnlinePlayers() {
        return new ArrayList<>(onlinePlayers.values());
    }

    public void addPlayer(Player player) {
        onlinePlayers.put(player.getName().toLowerCase(Locale.ROOT), player);
        knownNames.put(player.getUniqueId(), player.getName());
        world.addEntity(player);
    }

    public void removePlayer(Player player) {
        onlinePlayers.remove(player.getName().toLowerCase(Locale.ROOT));
        world.removeEntity(player);
    }

    /**
     * Only an exact name, ignoring case, matches here, unlike the server API, which also accepts a
     * name prefix.
     */
    public Player getPlayer(String name) {
        return onlinePlayers.get(name.toLowerCase(Locale.ROOT));
    }

    public Player getPlayer(UUID uuid) {
        return onlinePlayers.values().stream().filter(player -> player.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }

    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        Player online = getPlayer(uuid);
        return online != null ? online : new StoredPlayer(uuid, knownNames.get(uuid));
    }

    /**
     * Like a server in offline mode, the id of a player who is not online comes from the name.
     */
    public OfflinePlayer getOfflinePlayer(String name) {
        Player online = getPlayer(name);
        return online != null ? online : new StoredPlayer(offlineUuid(name), name);
    }

    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public void setOp(String name) {
        operators.add(name.toLowerCase(Locale.ROOT));
    }

    public boolean isOp(String name) {
        return operators.contains(name.toLowerCase(Locale.ROOT));
    }

    public void launched(Arrow arrow) {
        launched.add(arrow);
        world.addEntity(arrow);
    }

    /**
     * Returns the projectiles launched since the last call, and forgets them.
     */
    public List<Arrow> takeLaunched() {
        List<Arrow> taken = new ArrayList<>(launched);
        launched.clear();
        return taken;
    }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        PluginCommand command = pluginManager.findCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command: " + words[0]);
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /**
     * The last word may be empty, as after a typed space, and is then completed from nothing.
     */
    public List<String> tabComplete(CommandSender sender, String partialLine) {
        String[] words = partialLine.split(" ", -1);
        PluginCommand command = pluginManager.findCommand(words[0]);
        if (command == null) {
            return List.of();
        }
        return command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private record StoredPlayer(UUID uuid, String name) implements OfflinePlayer {
        @Override
        public UUID getUniqueId() {
            return uuid;
        }

        @Override
        public String getName() {
            return name;
        }
    }
}
