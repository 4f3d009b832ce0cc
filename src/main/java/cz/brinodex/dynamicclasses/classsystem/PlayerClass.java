/*
 * Holds one player's progress in a class: level, experience, unspent skill points, per-skill
 * levels, named cooldown deadlines and a respec deadline. Instances come from a saved
 * configuration section or from raw values, and both paths clamp level to at least 1 and the other
 * numbers to at least 0. addXp turns experience into levels along a 100 × level^1.5 curve and
 * grants one skill point per level gained. Callers then spend those points or get them refunded
 * through the skill methods.
 */
package cz.brinodex.dynamicclasses.classsystem;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

public class PlayerClass {
	private int level = 1;
	private double xp = 0;
	private int skillPoints = 0;
	private final Map<String, Integer> skills = new HashMap<>();
	/**
	 * Deadlines in epoch milliseconds keyed by name; neither fromSection nor fromValues fills this
	 * map, so it starts empty for every instance.
	 */
	private final Map<String, Long> cooldowns = new HashMap<>();
	private long respecCooldownUntilMs = 0;

	public static PlayerClass fromSection(ConfigurationSection section) {
		PlayerClass playerClass = new PlayerClass();
		if (section == null) {
			return playerClass;
		}

		playerClass.level = Math.max(1, section.getInt("level", 1));
		playerClass.xp = Math.max(0.0D, section.getDouble("xp", 0.0D));
		playerClass.skillPoints = Math.max(0, section.getInt("skillPoints", 0));
		playerClass.respecCooldownUntilMs = Math.max(0L, section.getLong("respecCooldownUntilMs", 0L));

		// Skill entries read here are clamped at 0 and kept even when 0, whereas fromValues keeps
		// only positive levels.
		ConfigurationSection skillsSection = section.getConfigurationSection("skills");
		if (skillsSection != null) {
			for (String key : skillsSection.getKeys(false)) {
				playerClass.skills.put(key, Math.max(0, skillsSection.getInt(key, 0)));
			}
		}
		return playerClass;
	}

	public static PlayerClass fromValues(int level, double xp, int skillPoints, Map<String, Integer> skills) {
		return fromValues(level, xp, skillPoints, skills, 0L);
	}

	public static PlayerClass fromValues(int level, double xp, int skillPoints, Map<String, Integer> skills, long respecCooldownUntilMs) {
		PlayerClass playerClass = new PlayerClass();
		playerClass.level = Math.max(1, level);
		playerClass.xp = Math.max(0.0D, xp);
		playerClass.skillPoints = Math.max(0, skillPoints);
		playerClass.respecCooldownUntilMs = Math.max(0L, respecCooldownUntilMs);
		if (skills != null) {
			for (Map.Entry<String, Integer> entry : skills.entrySet()) {
				if (entry.getValue() != null && entry.getValue() > 0) {
					playerClass.skills.put(entry.getKey(), entry.getValue());
				}
			}
		}
		return playerClass;
	}

	/**
	 * Experience needed to go from the given level to the next: level 1 needs 100, level 4 needs
	 * 100 × 8 = 800; levels below 1 are treated as 1.
	 */
	public static double requiredXpForLevel(int level) {
		return 100.0D * Math.pow(Math.max(1, level), 1.5D);
	}

	/**
	 * Worked example: at level 1 with 0 xp, adding 400 passes 100 (level 2, 300 left), then about
	 * 282.8 (level 3, about 17.2 left), then stops short of about 519.6, returning 2 and adding 2
	 * skill points.
	 */
	public int addXp(double amount, int maxLevel) {
		if (amount <= 0.0D || level >= maxLevel) {
			return 0;
		}

		xp += amount;
		int levelsGained = 0;
		while (level < maxLevel) {
			double required = requiredXpForLevel(level);
			// The 1e-9 tolerance lets an amount that reaches the threshold only up to
			// floating-point rounding still level up.
			if (xp + 1.0E-9D < required) {
				break;
			}
			xp -= required;
			level++;
			skillPoints++;
			levelsGained++;
		}

		// Reaching the cap discards any leftover experience, so stored xp is 0 at max level.
		if (level >= maxLevel) {
			xp = 0.0D;
		}
		return levelsGained;
	}

	public int getLevel() {
		return level;
	}

	public double getXp() {
		return xp;
	}

	public int getSkillPoints() {
		return skillPoints;
	}

	public void setSkillPoints(int skillPoints) {
		this.skillPoints = Math.max(0, skillPoints);
	}

	public void addSkillPoints(int amount) {
		setSkillPoints(this.skillPoints + amount);
	}

	public boolean spendSkillPoint() {
		if (skillPoints <= 0) {
			return false;
		}
		skillPoints--;
		return true;
	}

	public void setLevel(int level) {
		this.level = Math.max(1, level);
	}

	public void setXp(double xp) {
		this.xp = Math.max(0.0D, xp);
	}

	/**
	 * Only positive levels are counted; e.g. skills at 2 and 3 refund 5 points on top of the
	 * current balance.
	 */
	public int clearSkillsAndRefund() {
		int refunded = 0;
		for (Integer value : skills.values()) {
			if (value != null && value > 0) {
				refunded += value;
			}
		}
		skills.clear();
		addSkillPoints(refunded);
		return refunded;
	}

	public int getSkillLevel(String skillId) {
		return skills.getOrDefault(skillId, 0);
	}

	public void setSkillLevel(String skillId, int level) {
		if (level <= 0) {
			skills.remove(skillId);
		} else {
			skills.put(skillId, level);
		}
	}

	public Map<String, Integer> getSkills() {
		return Collections.unmodifiableMap(skills);
	}

	public void setCooldownUntil(String key, long unixMillis) {
		cooldowns.put(key, unixMillis);
	}

	/**
	 * An unknown key reads as deadline 0, which is always in the past, so it reports 0 remaining.
	 */
	public long getRemainingCooldownMs(String key) {
		long expiresAt = cooldowns.getOrDefault(key, 0L);
		return Math.max(0L, expiresAt - System.currentTimeMillis());
	}

	public long getRespecCooldownUntilMs() {
		return respecCooldownUntilMs;
	}

	public void setRespecCooldownUntilMs(long respecCooldownUntilMs) {
		this.respecCooldownUntilMs = Math.max(0L, respecCooldownUntilMs);
	}

	public long getRemainingRespecCooldownMs() {
		return Math.max(0L, respecCooldownUntilMs - System.currentTimeMillis());
	}
}
