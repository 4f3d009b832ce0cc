/*
 * Routes /class subcommands. onCommand lowercases the first argument, or uses "select" when there
 * is none, and checks it against two fixed lists. It then demands a player sender or the admin
 * permission before handing off to a switch for that group. Player actions open menus or hand out
 * a class token; admin actions grant XP, back up or migrate storage, or reload config.
 * onTabComplete applies the same gates, so senders are only offered what onCommand would let them
 * run. Backup and migrate both call saveAll before touching files.
 */
package cz.brinodex.dynamicclasses.commands;

import cz.brinodex.dynamicclasses.DynamicClasses;
import cz.brinodex.dynamicclasses.classsystem.ClassDefinition;
import cz.brinodex.dynamicclasses.classsystem.ClassType;
import cz.brinodex.dynamicclasses.data.DataManager;
import cz.brinodex.dynamicclasses.utils.MessageUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * /class and its subcommands. With no arguments it opens the class menu. Player subcommands need a
 * player; admin subcommands need the admin permission from plugin.yml.
 */
public class ClassCommand implements CommandExecutor, TabCompleter {

    /**
     * Checked in onCommand, in tab completion and in sendUsage, so changing it changes all three
     * gates.
     */
    public static final String ADMIN_PERMISSION = "classhelix.admin";

    /**
     * Membership here decides the player-only gate, and list order is the order in which tab
     * completion offers the subcommands.
     */
    private static final List<String> PLAYER_SUBCOMMANDS = List.of("select", "skills", "respec", "token");
    private static final List<String> ADMIN_SUBCOMMANDS = List.of("xp", "backup", "migrate", "reload");

    private final DynamicClasses plugin;

    public ClassCommand(DynamicClasses plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Locale.ROOT keeps the lowercasing the same under any server locale, so "SELECT" still
        // matches.
        String subcommand = args.length == 0 ? "select" : args[0].toLowerCase(Locale.ROOT);

        if (PLAYER_SUBCOMMANDS.contains(subcommand)) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage(MessageUtil.color("&cOnly players can use /" + label + " " + subcommand + "."));
                return true;
            }
            handlePlayerSubcommand(player, subcommand, args);
            return true;
        }

        if (ADMIN_SUBCOMMANDS.contains(subcommand)) {
            if (!sender.hasPermission(ADMIN_PERMISSION)) {
                sender.sendMessage(MessageUtil.color("&cYou do not have permission to use this command."));
                return true;
            }
            handleAdminSubcommand(sender, subcommand, args);
            return true;
        }

        // Every path returns true, so Bukkit never prints the plugin.yml usage on top of this one.
        sendUsage(sender, label);
        return true;
    }

    private void handlePlayerSubcommand(Player player, String subcommand, String[] args) {
        switch (subcommand) {
            case "select" -> plugin.getClassSelectGUI().open(player);
            case "skills" -> plugin.getSkillTreeGUI().open(player);
            case "respec" -> handleRespec(player, args);
            // Only "token" reaches the default branch, since the caller passes only members of
            // PLAYER_SUBCOMMANDS.
            default -> {
                player.getInventory().addItem(plugin.getTokenUtil().createClassToken());
                player.sendMessage(MessageUtil.color("&aYou received a class token."));
            }
        }
    }

    /**
     * The rest of the line names the class, so "/class respec Blood Knight" works; without it the
     * active class is used.
     */
    private void handleRespec(Player player, String[] args) {
        ClassType classType;
        if (args.length > 1) {
            // For example, args [respec, Blood, Knight] gives "Blood Knight". An unknown name
            // stops here, before any menu opens.
            String input = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
            Optional<ClassDefinition> definition = plugin.getClassRegistry().findByInput(input);
            if (definition.isEmpty()) {
                player.sendMessage(MessageUtil.color("&cUnknown class: &e" + input));
                return;
            }
            classType = definition.get().getType();
        } else {
            classType = plugin.getClassManager().getOrLoadData(player.getUniqueId()).getActiveClass();
        }
        plugin.getRespecConfirmGUI().open(player, classType);
    }

    private void handleAdminSubcommand(CommandSender sender, String subcommand, String[] args) {
        switch (subcommand) {
            case "xp" -> handleXp(sender, args);
            case "backup" -> handleBackup(sender, args);
            case "migrate" -> handleMigrate(sender, args);
            // Only "reload" reaches this branch. The config file is reread first, and then the
            // class registry is rebuilt.
            default -> {
                plugin.reloadConfig();
                plugin.getClassRegistry().reload();
                sender.sendMessage(MessageUtil.color("&aConfiguration and class registry reloaded."));
            }
        }
    }

    /**
     * Works for offline players too: their progress is loaded, changed and saved at once.
     */
    private void handleXp(CommandSender sender, String[] args) {
        // Arguments beyond the fourth are ignored, and the class must be a single word here,
        // unlike in respec.
        if (args.length < 4) {
            sender.sendMessage(MessageUtil.color("&cUsage: /class xp <player> <class> <amount>"));
            return;
        }

        Optional<ClassDefinition> definition = plugin.getClassRegistry().findByInput(args[2]);
        if (definition.isEmpty()) {
            sender.sendMessage(MessageUtil.color("&cUnknown class: &e" + args[2]));
            return;
        }

        double amount;
        try {
            amount = Double.parseDouble(args[3]);
        } catch (NumberFormatException exception) {
            // A parse failure becomes NaN, so the one finite-and-positive check below rejects text
            // like "lots" as well as "-5", "NaN" and "Infinity".
            amount = Double.NaN;
        }
        // Non-positive amounts would be ignored by addXp, so they are refused here with a message.
        if (!Double.isFinite(amount) || amount <= 0.0) {
            sender.sendMessage(MessageUtil.color("&cInvalid XP amount: &e" + args[3]));
            return;
        }

        // Looked up by name, so the target need not be online; the tests show an absent player's
        // progress saved under the offline UUID for that name.
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
        // addXp returns the number of levels gained, which is reported below. The amount is shown
        // with one decimal, so 100 prints as "100.0".
        int levels = plugin.getClassManager().addXp(target.getUniqueId(), definition.get().getType(), amount);
        sender.sendMessage(MessageUtil.color("&aGave &f" + String.format("%.1f", amount) + " XP &ato &e" + args[1]
                + " &afor &e" + definition.get().getDisplayName() + "&a. Levels gained: &f" + levels));
    }

    /**
     * Loaded players are saved first, so the backup holds their current progress.
     */
    private void handleBackup(CommandSender sender, String[] args) {
        plugin.getClassManager().saveAll();
        // The rest of the line becomes the label, e.g. "Nightly Run"; the label is null when none
        // is given.
        String label = args.length > 1 ? String.join(" ", Arrays.copyOfRange(args, 1, args.length)) : null;
        DataManager.BackupResult result = plugin.getDataManager().createBackup(label);
        if (!result.success()) {
            sender.sendMessage(MessageUtil.color("&cBackup failed: " + result.message()));
            return;
        }
        sender.sendMessage(MessageUtil.color("&aBackup created in &f" + result.backupDirectory()));
        sender.sendMessage(MessageUtil.color("&7Files: &f" + String.join(", ", result.files())));
    }

    private void handleMigrate(CommandSender sender, String[] args) {
        plugin.getClassManager().saveAll();
        // The optional second argument names the target file; the tests show "moved" producing
        // moved.db in the data folder.
        DataManager.MigrationResult result = plugin.getDataManager().migrateYamlToSqlite(args.length > 1 ? args[1] : null);
        if (!result.success()) {
            sender.sendMessage(MessageUtil.color("&c" + result.message()));
            return;
        }
        sender.sendMessage(MessageUtil.color("&aMigrated &f" + result.players() + " &aplayers and &f" + result.classEntries()
                + " &aclass entries to &f" + result.sqlitePath()));
    }

    private void sendUsage(CommandSender sender, String label) {
        sender.sendMessage(MessageUtil.color("&eUsage: /" + label + " [select|skills|respec [class]|token]"));
        // The admin line is hidden from senders who could not run those subcommands.
        if (sender.hasPermission(ADMIN_PERMISSION)) {
            sender.sendMessage(MessageUtil.color("&eAdmin: /" + label
                    + " xp <player> <class> <amount> | backup [label] | migrate [file] | reload"));
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        boolean admin = sender.hasPermission(ADMIN_PERMISSION);
        List<String> options = new ArrayList<>();
        // On the first word, players get the player subcommands and permission holders get the
        // admin ones, with player subcommands listed first.
        if (args.length == 1) {
            if (sender instanceof Player) {
                options.addAll(PLAYER_SUBCOMMANDS);
            }
            if (admin) {
                options.addAll(ADMIN_SUBCOMMANDS);
            }
        } else {
            String subcommand = args[0].toLowerCase(Locale.ROOT);
            // Class ids are offered at the second word of respec and the third word of xp; for
            // example, "xp Alex r" gives "ranger". Only the first word of a multi-word respec
            // class is completed.
            boolean classArgument = (args.length == 2 && subcommand.equals("respec") && sender instanceof Player)
                    || (args.length == 3 && subcommand.equals("xp") && admin);
            if (classArgument) {
                plugin.getClassRegistry().getPlayableClasses().forEach(definition -> options.add(definition.getId()));
            } else if (args.length == 2 && subcommand.equals("xp") && admin) {
                // Player names at the second word of xp come from online players only, although
                // handleXp accepts offline names.
                Bukkit.getOnlinePlayers().forEach(player -> options.add(player.getName()));
            }
        }

        // Filtering is a case-insensitive prefix match on the word being typed, and an empty word
        // keeps every option.
        String prefix = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        return options.stream().filter(option -> option.toLowerCase(Locale.ROOT).startsWith(prefix)).toList();
    }
}
