// Stand-in for the game server that hosts the plug-in: it makes its own server folder, loads the built
// plug-in from its plugin.yml beside two stand-in plug-ins named Vault and PlaceholderAPI, enables it and
// reads console lines, one per line, until "stop" or the end of input.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public class StandInServer {

    private final Server server;
    private final File pluginsFolder;
    private final MemoryEconomy economy = new MemoryEconomy();

    public StandInServer(File folder, PrintStream out) {
        this.server = new Server(out);
        this.pluginsFolder = new File(folder, "plugins");
        Bukkit.setServer(server);
    }

    public static void main(String[] args) throws IOException {
        StandInServer standIn = new StandInServer(new File(args.length > 0 ? args[0] : "server"), System.out);
        standIn.addStandInPlugins();
        standIn.enable();
        standIn.run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }

    public Server getServer() {
        return server;
    }

    public File getPluginsFolder() {
        return pluginsFolder;
    }

    /**
     * Vault, with the in-memory economy registered under the Economy interface, and PlaceholderAPI.
     */
    public void addStandInPlugins() {
        load(new JavaPlugin() { }, new PluginDescriptionFile("Vault", "stand-in", "", Set.of()));
        server.getServicesManager().register(Economy.class, economy);
        load(new PlaceholderAPIPlugin(), new PluginDescriptionFile("PlaceholderAPI", "stand-in", "", Set.of()));
    }

    /**
     * Loads the plug-in named by the plugin.yml on the class path and enables it.
     */
    public JavaPlugin enable() throws IOException {
        PluginDescriptionFile description;
        try (InputStream pluginYml = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            if (pluginYml == null) {
                throw new IOException("plugin.yml is not on the class path; build the plug-in first");
            }
            description = new PluginDescriptionFile(YamlConfiguration.loadConfiguration(
                    new InputStreamReader(pluginYml, StandardCharsets.UTF_8)));
        }
        try {
            JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
            return load(plugin, description);
        } catch (ReflectiveOperationException exception) {
            throw new IOException("Could not load " + description.getMain(), exception);
        }
    }

    private JavaPlugin load(JavaPlugin plugin, PluginDescriptionFile description) {
        plugin.init(server, description, pluginsFolder);
        server.getPluginManager().addPlugin(plugin);
        server.getPluginManager().enablePlugin(plugin);
        return plugin;
    }

    public void run(BufferedReader in) throws IOException {
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            execute(line);
        }
        stop();
    }

    public void stop() {
        server.getPluginManager().disablePlugins();
    }

    /**
     * Runs one console line as jobs.md describes; blank lines and lines starting with '#' are skipped.
     */
    public void execute(String line) {
        String[] words = line.trim().split("\\s+");
        if (words[0].isEmpty() || words[0].startsWith("#")) {
            return;
        }
        try {
            switch (words[0]) {
                case "op" -> server.setOp(words[1]);
                case "join" -> join(words[1]);
                case "quit", "kick" -> leave(player(words[1]), words[0].equals("kick"));
                case "cmd" -> server.dispatchCommand(player(words[1]), rest(line, 2));
                case "tab" -> server.print("completions: " + server.tabComplete(player(words[1]), rest(line, 2)));
                case "click", "drag" -> click(player(words[1]), Integer.parseInt(words[2]), words[0].equals("drag"));
                case "inventory" -> printInventory(player(words[1]));
                case "sneak" -> player(words[1]).setSneaking(words[2].equals("on"));
                case "leftclick", "rightclick" -> interact(player(words[1]), words[0].equals("leftclick"),
                        words.length > 2 && words[2].equals("block"));
                case "swing" -> call(new PlayerAnimationEvent(player(words[1]), PlayerAnimationType.ARM_SWING));
                case "spawn" -> spawn(words[1], location(words, 2));
                case "tp" -> entity(words[1]).teleport(location(words, 2));
                case "hit" -> living(words[2]).damage(Double.parseDouble(words[3]), entity(words[1]));
                case "shoot" -> shoot(living(words[1]), living(words[2]), Double.parseDouble(words[3]),
                        words.length > 4 && words[4].equals("head"));
                case "papi" -> server.print(((PlaceholderAPIPlugin) server.getPluginManager().getPlugin("PlaceholderAPI"))
                        .setPlaceholders(Bukkit.getOfflinePlayer(words[1]), rest(line, 2)));
                case "money" -> money(Bukkit.getOfflinePlayer(words[1]), words.length > 2 ? words[2] : null);
                case "wait" -> waitSeconds(Double.parseDouble(words[1]));
                default -> server.dispatchCommand(server.getConsoleSender(), line);
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException exception) {
            server.print("Could not run \"" + line.trim() + "\": " + exception.getMessage());
        }
        for (Arrow arrow : server.takeLaunched()) {
            server.print(arrow.toString());
        }
    }

    private static String rest(String line, int skippedWords) {
        return line.stripLeading().split(" ", skippedWords + 1)[skippedWords];
    }

    private void call(Event event) {
        server.getPluginManager().callEvent(event);
    }

    private Player player(String name) {
        Player player = server.getPlayer(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private Entity entity(String name) {
        for (Entity entity : server.getWorld().getEntities()) {
            if (entity.getName().equalsIgnoreCase(name)) {
                return entity;
            }
        }
        throw new IllegalArgumentException("no entity " + name);
    }

    private LivingEntity living(String name) {
        if (entity(name) instanceof LivingEntity living) {
            return living;
        }
        throw new IllegalArgumentException(name + " is not alive");
    }

    private Location location(String[] words, int from) {
        float yaw = words.length > from + 3 ? Float.parseFloat(words[from + 3]) : 0.0f;
        float pitch = words.length > from + 4 ? Float.parseFloat(words[from + 4]) : 0.0f;
        return new Location(server.getWorld(), Double.parseDouble(words[from]), Double.parseDouble(words[from + 1]),
                Double.parseDouble(words[from + 2]), yaw, pitch);
    }

    private void join(String name) {
        if (server.getPlayer(name) != null) {
            throw new IllegalArgumentException(name + " is already online");
        }
        Player player = new Player(name, new Location(server.getWorld(), 0.0, 0.0, 0.0));
        server.addPlayer(player);
        server.print(name + " joined");
        call(new PlayerJoinEvent(player));
    }

    private void leave(Player player, boolean kicked) {
        if (kicked) {
            // The kick always goes ahead here, while on a Bukkit server a handler can cancel
            // PlayerKickEvent and keep the player online.
            call(new PlayerKickEvent(player));
        }
        call(new PlayerQuitEvent(player));
        server.removePlayer(player);
        server.print(player.getName() + (kicked ? " was kicked" : " left"));
    }

    private void click(Player player, int slot, boolean drag) {
        InventoryView view = player.getOpenInventory();
        if (view == null) {
            throw new IllegalArgumentException(player.getName() + " has no menu open");
        }
        Event event = drag ? new InventoryDragEvent(view) : new InventoryClickEvent(view, player, slot);
        call(event);
        server.print((drag ? "drag" : "click") + " cancelled: " + ((Cancellable) event).isCancelled());
    }

    private void printInventory(Player player) {
        PlayerInventory inventory = player.getInventory();
        server.print(player.getName() + "'s inventory:");
        for (int slot = 0; slot < PlayerInventory.SIZE; slot++) {
            if (inventory.getItem(slot) != null) {
                server.print("  " + slot + ": " + inventory.getItem(slot));
            }
        }
    }

    private void interact(Player player, boolean left, boolean block) {
        Action action = left ? (block ? Action.LEFT_CLICK_BLOCK : Action.LEFT_CLICK_AIR)
                : (block ? Action.RIGHT_CLICK_BLOCK : Action.RIGHT_CLICK_AIR);
        PlayerInteractEvent event = new PlayerInteractEvent(player, action, player.getInventory().getItemInMainHand());
        call(event);
        server.print("interaction " + event);
    }

    private void spawn(String id, Location location) {
        server.getWorld().addEntity(new LivingEntity(id, UUID.randomUUID(), location));
        server.print("spawned " + id + " at " + location);
    }

    /**
     * The arrow reaches the target at eye height for a head shot, else at the middle of its body.
     */
    private void shoot(LivingEntity shooter, LivingEntity target, double damage, boolean head) {
        Location at = head ? target.getEyeLocation() : target.getLocation().add(0.0, 0.9, 0.0);
        target.damage(damage, new Arrow(shooter, at));
    }

    private void money(OfflinePlayer player, String amount) {
        if (amount != null) {
            economy.setBalance(player, Double.parseDouble(amount));
        }
        server.print(String.format(Locale.ROOT, "%s has $%.2f", player.getName(), economy.getBalance(player)));
    }

    /**
     * Tick n falls n * 50 ms after the wait began, however long the ticks before it took.
     */
    private void waitSeconds(double seconds) {
        long ticks = Math.round(seconds * 20.0);
        long start = System.nanoTime();
        for (long tick = 1; tick <= ticks; tick++) {
            long sleepMs = (start + tick * 50_000_000L - System.nanoTime()) / 1_000_000L;
            try {
                Thread.sleep(Math.max(0L, sleepMs));
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                return;
            }
            server.getScheduler().tick();
        }
    }
}
