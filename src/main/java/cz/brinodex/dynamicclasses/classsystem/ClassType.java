/*
 * Defines the fixed set of class slots, each with a display name, menu icon and colour-coded
 * description: two named classes and twelve generic custom slots. A slot counts as custom purely
 * by its constant name prefix. The custom slots are gathered once, at class initialisation, into
 * an unmodifiable list. fromInput resolves free-form text to a slot by matching either the
 * constant name or the display name, ignoring case and surrounding whitespace.
 */
package cz.brinodex.dynamicclasses.classsystem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.bukkit.Material;

public enum ClassType {
	KNIGHT("Knight", Material.IRON_SWORD, "&cFrontline melee specialist"),
	ARCHER("Archer", Material.BOW, "&aRanged precision attacker"),
	CUSTOM_1("Custom 1", Material.NETHER_STAR, "&7Custom class slot"),
	CUSTOM_2("Custom 2", Material.NETHER_STAR, "&7Custom class slot"),
	CUSTOM_3("Custom 3", Material.NETHER_STAR, "&7Custom class slot"),
	CUSTOM_4("Custom 4", Material.NETHER_STAR, "&7Custom class slot"),
	CUSTOM_5("Custom 5", Material.NETHER_STAR, "&7Custom class slot"),
	CUSTOM_6("Custom 6", Material.NETHER_STAR, "&7Custom class slot"),
	CUSTOM_7("Custom 7", Material.NETHER_STAR, "&7Custom class slot"),
	CUSTOM_8("Custom 8", Material.NETHER_STAR, "&7Custom class slot"),
	CUSTOM_9("Custom 9", Material.NETHER_STAR, "&7Custom class slot"),
	CUSTOM_10("Custom 10", Material.NETHER_STAR, "&7Custom class slot"),
	CUSTOM_11("Custom 11", Material.NETHER_STAR, "&7Custom class slot"),
	CUSTOM_12("Custom 12", Material.NETHER_STAR, "&7Custom class slot");

	private static final List<ClassType> CUSTOM_SLOTS;

	static {
		// Enum constants are constructed before this static block runs, so values() is complete
		// here; declaration order is kept, giving CUSTOM_1 through CUSTOM_12.
		List<ClassType> custom = new ArrayList<>();
		for (ClassType type : values()) {
			if (type.isCustomSlot()) {
				custom.add(type);
			}
		}
		CUSTOM_SLOTS = Collections.unmodifiableList(custom);
	}

	private final String displayName;
	private final Material icon;
	private final String description;

	ClassType(String displayName, Material icon, String description) {
		this.displayName = displayName;
		this.icon = icon;
		this.description = description;
	}

	public String getDisplayName() {
		return displayName;
	}

	public Material getIcon() {
		return icon;
	}

	public String getDescription() {
		return description;
	}

	public boolean isCustomSlot() {
		return name().startsWith("CUSTOM_");
	}

	public static List<ClassType> customSlots() {
		return CUSTOM_SLOTS;
	}

	public static Optional<ClassType> fromInput(String input) {
		if (input == null || input.isBlank()) {
			return Optional.empty();
		}

		// Locale.ROOT keeps the upper-casing independent of the server locale; e.g. " custom_3 "
		// matches the constant name CUSTOM_3, while "custom 3" matches the upper-cased display
		// name of "Custom 3".
		String normalized = input.trim().toUpperCase(Locale.ROOT);
		for (ClassType type : values()) {
			if (type.name().equals(normalized) || type.displayName.toUpperCase(Locale.ROOT).equals(normalized)) {
				return Optional.of(type);
			}
		}
		return Optional.empty();
	}
}
