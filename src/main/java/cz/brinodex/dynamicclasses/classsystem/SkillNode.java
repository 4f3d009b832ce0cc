/*
 * Immutable skill-tree node: owner slot and class id, kind, display data, level cap, exclusivity
 * group, granted ability, requirements.
 */
package cz.brinodex.dynamicclasses.classsystem;

import java.util.List;

import org.bukkit.Material;

public record SkillNode(
	String id,
	ClassType classType,
	String classId,
	SkillNodeType type,
	String displayName,
	Material icon,
	int maxLevel,
	String exclusiveGroup,
	String grantsAbility,
	List<String> requirements,
	List<String> description
) {
}
