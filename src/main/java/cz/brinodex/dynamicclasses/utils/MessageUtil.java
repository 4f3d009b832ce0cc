package cz.brinodex.dynamicclasses.utils;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;

public final class MessageUtil {

    private MessageUtil() {
    }

    /**
     * Translates '&' colour codes, e.g. "&aReady" becomes green "Ready".
     */
    public static String color(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    public static List<String> color(List<String> lines) {
        List<String> colored = new ArrayList<>();
        for (String line : lines) {
            colored.add(color(line));
        }
        return colored;
    }

    /**
     * A bar of length marks with the filled share in filledColor and the rest in emptyColor, still as
     * '&' codes. The share is clamped to [0, 1] and a non-positive max counts as empty, e.g. 25 of 100
     * over 8 marks gives 2 filled and 6 empty.
     */
    public static String progressBar(double current, double max, int length, String filledColor, String emptyColor) {
        double share = max <= 0.0 ? 0.0 : Math.max(0.0, Math.min(1.0, current / max));
        int filled = (int) Math.round(share * length);
        return filledColor + "|".repeat(filled) + emptyColor + "|".repeat(length - filled);
    }
}
