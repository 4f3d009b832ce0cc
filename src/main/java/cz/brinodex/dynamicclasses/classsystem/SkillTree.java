/*
 * Builds and queries the catalogue of skill nodes that players spend points on. On construction it
 * reads nodes from the skill-tree.nodes config section. It falls back to a built-in set when that
 * section is missing or empty, or when it yields no valid node. Every node goes through register,
 * which normalises ids to lower-case underscore form and indexes the node both per slot and by id.
 * Lookups for a class definition gather nodes by base type and by slot, then filter by class id.
 * Upgrades check points, level cap, exclusive-group conflicts and prerequisite levels before
 * spending a point.
 */
package cz.brinodex.dynamicclasses.classsystem;

import cz.brinodex.dynamicclasses.DynamicClasses;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

public class SkillTree {
	private final DynamicClasses plugin;
	/**
	 * Per-slot node lists in registration order; the constructor pre-fills an empty list for every
	 * slot, so lookups never see a missing key.
	 */
	private final Map<ClassType, List<SkillNode>> classSkills;
	/**
	 * Nodes keyed by normalised id; registering a second node with the same id replaces the first
	 * here, while both stay in the per-slot list.
	 */
	private final Map<String, SkillNode> byId;

	public SkillTree(DynamicClasses plugin) {
		this.plugin = plugin;
		this.classSkills = new EnumMap<>(ClassType.class);
		this.byId = new HashMap<>();

		for (ClassType classType : ClassType.values()) {
			classSkills.put(classType, new ArrayList<>());
		}

		load();
	}

	private void load() {
		// Empties both indexes in place, keeping the pre-filled per-slot lists, so loading starts
		// from an empty tree.
		clear();
		if (loadFromConfig()) {
			return;
		}
		registerDefaults();
	}

	private void clear() {
		byId.clear();
		for (List<SkillNode> nodes : classSkills.values()) {
			nodes.clear();
		}
	}

	private boolean loadFromConfig() {
		ConfigurationSection nodesSection = plugin.getConfig().getConfigurationSection("skill-tree.nodes");
		if (nodesSection == null || nodesSection.getKeys(false).isEmpty()) {
			plugin.getLogger().warning("No skill-tree.nodes config found. Using built-in defaults.");
			return false;
		}

		int loaded = 0;
		for (String rawNodeId : nodesSection.getKeys(false)) {
			ConfigurationSection nodeSection = nodesSection.getConfigurationSection(rawNodeId);
			if (nodeSection == null) {
				continue;
			}

			String nodeId = normalize(rawNodeId);
			String classInput = nodeSection.getString("class");
			String classId = normalizeBlankToNull(nodeSection.getString("class-id", ""));

			// The class value is resolved first as a built-in slot by name or display name.
			// Otherwise the class registry is asked, and a match supplies its base type and, when
			// no class-id was given, its id.
			ClassType classType = ClassType.fromInput(classInput).orElse(null);
			if (classType == null) {
				Optional<ClassDefinition> classByInput = plugin.getClassRegistry().findByInput(classInput);
				if (classByInput.isPresent()) {
					classType = classByInput.get().getBaseType();
					if (classId == null) {
						classId = normalize(classByInput.get().getId());
					}
				}
			}
			if (classType == null) {
				plugin.getLogger().warning("Skipping skill node '" + rawNodeId + "' (invalid class).");
				continue;
			}
			// An explicit or derived class-id must exist in the registry and agree with the
			// resolved slot: a custom slot must equal the definition's own type, and a built-in
			// slot must equal its base type. Otherwise the node is skipped.
			if (classId != null) {
				Optional<ClassDefinition> classById = plugin.getClassRegistry().getDefinitionById(classId);
				if (classById.isEmpty()) {
					plugin.getLogger().warning("Skipping skill node '" + rawNodeId + "' (unknown class-id '" + classId + "').");
					continue;
				}
				ClassDefinition targetDefinition = classById.get();
				if (classType.isCustomSlot()) {
					if (targetDefinition.getType() != classType) {
						plugin.getLogger().warning("Skipping skill node '" + rawNodeId + "' (class-id does not match custom class slot).");
						continue;
					}
				} else if (targetDefinition.getBaseType() != classType) {
					plugin.getLogger().warning("Skipping skill node '" + rawNodeId + "' (class-id base type mismatch).");
					continue;
				}
			}

			SkillNodeType type;
			try {
				// Type defaults to UPGRADE; an unrecognised name makes valueOf throw
				// IllegalArgumentException, and only that node is skipped rather than the whole
				// load.
				type = SkillNodeType.valueOf(nodeSection.getString("type", "UPGRADE").trim().toUpperCase(Locale.ROOT));
			} catch (IllegalArgumentException exception) {
				plugin.getLogger().warning("Skipping skill node '" + rawNodeId + "' (invalid type).");
				continue;
			}

			// An unknown or AIR icon falls back to BOOK, so the node always has a visible item.
			Material icon = Material.matchMaterial(nodeSection.getString("icon", "BOOK"));
			if (icon == null || icon == Material.AIR) {
				icon = Material.BOOK;
			}

			// Without display-name the title comes from the id, e.g. knight_damage becomes Knight
			// Damage.
			String displayName = nodeSection.getString("display-name", toTitle(nodeId));
			int maxLevel = Math.max(1, nodeSection.getInt("max-level", 1));
			String exclusiveGroup = normalizeBlankToNull(nodeSection.getString("exclusive-group", ""));
			String grantsAbility = normalizeBlankToNull(nodeSection.getString("grants-ability", ""));

			List<String> requirements = new ArrayList<>();
			for (String requirement : nodeSection.getStringList("requirements")) {
				if (requirement == null || requirement.isBlank()) {
					continue;
				}
				// Each requirement is stored as normalised id:level with the level at least 1;
				// e.g. "Knight Damage:2" becomes knight_damage:2, while "headshot", "headshot:0"
				// and "headshot:x" all become headshot:1.
				String[] split = requirement.split(":");
				String requiredId = normalize(split[0]);
				int requiredLevel = 1;
				if (split.length > 1) {
					try {
						requiredLevel = Math.max(1, Integer.parseInt(split[1]));
					} catch (NumberFormatException ignored) {
						requiredLevel = 1;
					}
				}
				requirements.add(requiredId + ":" + requiredLevel);
			}

			List<String> description = new ArrayList<>(nodeSection.getStringList("description"));
			if (description.isEmpty()) {
				description.add("&7No description provided.");
			}

			register(new SkillNode(
				nodeId,
				classType,
				classId,
				type,
				displayName,
				icon,
				maxLevel,
				exclusiveGroup,
				grantsAbility,
				List.copyOf(requirements),
				List.copyOf(description)
			));
			loaded++;
		}

		// The caller falls back to defaults only when every entry was skipped; a partly valid
		// config keeps just its valid nodes.
		if (loaded <= 0) {
			plugin.getLogger().warning("No valid skill nodes in config. Using built-in defaults.");
			return false;
		}

		plugin.getLogger().info("Loaded " + loaded + " skill tree nodes from config.");
		return true;
	}

	/**
	 * Built-in nodes: knight, archer, berserker and ranger each get one UPGRADE root with no
	 * requirement and two SKILL nodes. Both SKILL nodes need the root at level 1 and share an
	 * exclusive group, so only one of each pair can be taken.
	 */
	private void registerDefaults() {
		register(new SkillNode("knight_damage", ClassType.KNIGHT, "knight", SkillNodeType.UPGRADE, "&cBlade Mastery", Material.IRON_SWORD,
			3, null, null, List.of(), List.of("&7+5% melee damage per level.")));
		register(new SkillNode("heavy_armor", ClassType.KNIGHT, "knight", SkillNodeType.SKILL, "&cHeavy Armor", Material.IRON_CHESTPLATE,
			3, "knight_specialization", "shield_bash", List.of("knight_damage:1"), List.of("&7+3% incoming damage reduction per level.")));
		register(new SkillNode("stun_mastery", ClassType.KNIGHT, "knight", SkillNodeType.SKILL, "&cStun Mastery", Material.SHIELD,
			3, "knight_specialization", "shield_bash", List.of("knight_damage:1"), List.of("&7+0.5s Shield Bash stun duration per level.")));
		register(new SkillNode("headshot", ClassType.ARCHER, "archer", SkillNodeType.UPGRADE, "&aHeadshot Training", Material.TARGET,
			3, null, null, List.of(), List.of("&7+10% headshot damage per level.")));
		register(new SkillNode("rapid_shot", ClassType.ARCHER, "archer", SkillNodeType.SKILL, "&aRapid Shot", Material.ARROW,
			3, "archer_specialization", "rapid_shot", List.of("headshot:1"), List.of("&7+1 extra arrow for Rapid Shot per level.")));
		register(new SkillNode("crit_training", ClassType.ARCHER, "archer", SkillNodeType.SKILL, "&aCritical Training", Material.FLINT,
			3, "archer_specialization", "critical_focus", List.of("headshot:1"), List.of("&7+3% crit chance per level.")));
		register(new SkillNode("berserker_bloodlust", ClassType.KNIGHT, "berserker", SkillNodeType.UPGRADE, "&cBloodlust", Material.REDSTONE,
			3, null, null, List.of(), List.of("&7+6% melee damage per level.")));
		register(new SkillNode("berserker_warcry", ClassType.KNIGHT, "berserker", SkillNodeType.SKILL, "&cWarcry Slam", Material.GOAT_HORN,
			3, "berserker_specialization", "shield_bash", List.of("berserker_bloodlust:1"), List.of("&7+0.6s stun duration per level.")));
		register(new SkillNode("berserker_iron_will", ClassType.KNIGHT, "berserker", SkillNodeType.SKILL, "&cIron Will", Material.NETHERITE_CHESTPLATE,
			3, "berserker_specialization", "shield_bash", List.of("berserker_bloodlust:1"), List.of("&7+4% damage reduction per level.")));
		register(new SkillNode("ranger_eagle_eye", ClassType.ARCHER, "ranger", SkillNodeType.UPGRADE, "&aEagle Eye", Material.SPYGLASS,
			3, null, null, List.of(), List.of("&7+12% headshot damage per level.")));
		register(new SkillNode("ranger_volley", ClassType.ARCHER, "ranger", SkillNodeType.SKILL, "&aVolley Mastery", Material.SPECTRAL_ARROW,
			3, "ranger_specialization", "rapid_shot", List.of("ranger_eagle_eye:1"), List.of("&7+1 extra arrow for Volley per level.")));
		register(new SkillNode("ranger_hunters_mark", ClassType.ARCHER, "ranger", SkillNodeType.SKILL, "&aHunter's Mark", Material.GLOW_INK_SAC,
			3, "ranger_specialization", "critical_focus", List.of("ranger_eagle_eye:1"), List.of("&7+3% crit chance and +1 focus damage per level.")));
		plugin.getLogger().info("Loaded built-in default skill tree.");
	}

	/**
	 * Normalises the id, class id, exclusive group and granted ability, turning blank ones into
	 * null, and copies both lists so the stored node holds immutable lists; display name and icon
	 * are kept as given.
	 */
	public void register(SkillNode node) {
		String normalizedId = normalize(node.id());
		String normalizedClassId = normalizeBlankToNull(node.classId());
		SkillNode normalized = new SkillNode(
			normalizedId,
			node.classType(),
			normalizedClassId,
			node.type(),
			node.displayName(),
			node.icon(),
			node.maxLevel(),
			normalizeBlankToNull(node.exclusiveGroup()),
			normalizeBlankToNull(node.grantsAbility()),
			List.copyOf(node.requirements()),
			List.copyOf(node.description())
		);
		classSkills.computeIfAbsent(normalized.classType(), key -> new ArrayList<>()).add(normalized);
		byId.put(normalized.id(), normalized);
	}

	public List<SkillNode> getSkills(ClassType classType) {
		// Returns a read-only view of the live list, so it reflects later registrations.
		return Collections.unmodifiableList(classSkills.getOrDefault(classType, List.of()));
	}

	public Optional<SkillNode> getSkill(String skillId) {
		// The id is normalised first, so "Knight Damage" finds knight_damage.
		return Optional.ofNullable(byId.get(normalize(skillId)));
	}

	public List<SkillNode> getSkillsForClass(ClassDefinition definition) {
		if (definition == null) {
			return List.of();
		}

		// Nodes for the base type come first, then those for the definition's own type when it
		// differs. putIfAbsent keeps the first node per id, and LinkedHashMap keeps that order.
		Map<String, SkillNode> uniqueNodes = new LinkedHashMap<>();
		addMatchingSkills(uniqueNodes, classSkills.getOrDefault(definition.getBaseType(), List.of()), definition);
		if (definition.getType() != definition.getBaseType()) {
			addMatchingSkills(uniqueNodes, classSkills.getOrDefault(definition.getType(), List.of()), definition);
		}
		return List.copyOf(uniqueNodes.values());
	}

	public boolean isSkillAvailableForClass(ClassDefinition definition, SkillNode node) {
		return definition != null && node != null && nodeAppliesToDefinition(node, definition);
	}

	public boolean canUpgrade(ClassDefinition definition, PlayerClass playerClass, SkillNode node) {
		// Rejects, in this order, when the node does not apply to the class, no point is free, the
		// cap is reached, another node of its group is taken, or any prerequisite level is short;
		// e.g. heavy_armor needs knight_damage at level 1 or more.
		if (!isSkillAvailableForClass(definition, node)) {
			return false;
		}
		if (playerClass.getSkillPoints() <= 0) {
			return false;
		}

		int current = playerClass.getSkillLevel(node.id());
		if (current >= node.maxLevel()) {
			return false;
		}
		if (hasExclusiveConflict(definition, playerClass, node)) {
			return false;
		}

		for (SkillRequirement requirement : parseRequirements(node.requirements())) {
			if (playerClass.getSkillLevel(requirement.skillId()) < requirement.requiredLevel()) {
				return false;
			}
		}

		return true;
	}

	public boolean upgrade(ClassDefinition definition, PlayerClass playerClass, String skillId) {
		Optional<SkillNode> nodeOptional = getSkill(skillId);
		if (nodeOptional.isEmpty()) {
			return false;
		}

		SkillNode node = nodeOptional.get();
		if (!canUpgrade(definition, playerClass, node)) {
			return false;
		}
		// The point is spent before the level is raised, so a failed spend leaves the skill
		// untouched.
		if (!playerClass.spendSkillPoint()) {
			return false;
		}

		int nextLevel = playerClass.getSkillLevel(node.id()) + 1;
		playerClass.setSkillLevel(node.id(), nextLevel);
		return true;
	}

	public Optional<SkillNode> getExclusiveConflict(ClassDefinition definition, PlayerClass playerClass, SkillNode node) {
		if (!isSkillAvailableForClass(definition, node)) {
			return Optional.empty();
		}
		if (node.exclusiveGroup() == null || node.exclusiveGroup().isBlank()) {
			return Optional.empty();
		}

		// Only nodes available to this class are searched; the first other node in the same group
		// with a positive level is reported.
		for (SkillNode other : getSkillsForClass(definition)) {
			if (other.id().equals(node.id())) {
				continue;
			}
			if (!node.exclusiveGroup().equals(other.exclusiveGroup())) {
				continue;
			}
			if (playerClass.getSkillLevel(other.id()) <= 0) {
				continue;
			}
			return Optional.of(other);
		}
		return Optional.empty();
	}

	public boolean hasExclusiveConflict(ClassDefinition definition, PlayerClass playerClass, SkillNode node) {
		return getExclusiveConflict(definition, playerClass, node).isPresent();
	}

	public List<SkillNode> getAbilityUnlockNodes(ClassDefinition definition, String abilityId) {
		if (definition == null) {
			return List.of();
		}

		// Both sides are normalised, so ability ids match regardless of case, spaces or
		// surrounding whitespace.
		String normalizedAbility = normalize(abilityId);
		List<SkillNode> nodes = new ArrayList<>();
		for (SkillNode node : getSkillsForClass(definition)) {
			if (normalizedAbility.equals(normalize(node.grantsAbility()))) {
				nodes.add(node);
			}
		}
		return nodes;
	}

	/**
	 * Parses id:level strings with the same rules used when loading config; text after a second
	 * colon is ignored.
	 */
	public List<SkillRequirement> parseRequirements(List<String> rawRequirements) {
		List<SkillRequirement> parsed = new ArrayList<>();
		for (String requirement : rawRequirements) {
			if (requirement == null || requirement.isBlank()) {
				continue;
			}
			String[] split = requirement.split(":");
			String requiredSkill = normalize(split[0]);
			int requiredLevel = 1;
			if (split.length > 1) {
				try {
					requiredLevel = Math.max(1, Integer.parseInt(split[1]));
				} catch (NumberFormatException ignored) {
					requiredLevel = 1;
				}
			}
			parsed.add(new SkillRequirement(requiredSkill, requiredLevel));
		}
		return parsed;
	}

	private String normalize(String value) {
		// Null becomes the empty string; otherwise the value is trimmed, lower-cased with
		// Locale.ROOT and has spaces turned to underscores, e.g. " Knight Damage " gives
		// knight_damage.
		return value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
	}

	private String normalizeBlankToNull(String value) {
		if (value == null || value.isBlank()) {
			return null;
		}
		return normalize(value);
	}

	private void addMatchingSkills(Map<String, SkillNode> sink, List<SkillNode> candidates, ClassDefinition definition) {
		for (SkillNode node : candidates) {
			if (!nodeAppliesToDefinition(node, definition)) {
				continue;
			}
			sink.putIfAbsent(node.id(), node);
		}
	}

	/**
	 * A node with a class id matches only that exact definition id. Without one, a custom-slot
	 * node matches the definition's own type, and a built-in-slot node matches its base type.
	 */
	private boolean nodeAppliesToDefinition(SkillNode node, ClassDefinition definition) {
		String targetClassId = normalize(definition.getId());
		if (node.classId() != null && !node.classId().isBlank()) {
			return node.classId().equals(targetClassId);
		}
		if (node.classType().isCustomSlot()) {
			return node.classType() == definition.getType();
		}
		return node.classType() == definition.getBaseType();
	}

	private String toTitle(String input) {
		// Capitalises the first letter of each underscore-separated word and lower-cases the rest,
		// skipping empty parts left by doubled underscores.
		String[] split = normalize(input).split("_");
		StringBuilder builder = new StringBuilder();
		for (String part : split) {
			if (part.isBlank()) {
				continue;
			}
			if (!builder.isEmpty()) {
				builder.append(' ');
			}
			builder.append(part.substring(0, 1).toUpperCase(Locale.ROOT));
			if (part.length() > 1) {
				builder.append(part.substring(1).toLowerCase(Locale.ROOT));
			}
		}
		return builder.toString();
	}

	/**
	 * Parsed prerequisite: the skill id and the minimum level the player must hold in it.
	 */
	public record SkillRequirement(String skillId, int requiredLevel) {
	}
}
