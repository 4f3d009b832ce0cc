package cz.brinodex.dynamicclasses.classsystem;

/**
 * SKILL nodes are exclusive choices within a branch; UPGRADE nodes stack freely. Config reads the
 * constant name, so renaming one breaks existing skill-tree.nodes entries.
 */
public enum SkillNodeType {
    SKILL("&d", "Skill"),
    UPGRADE("&b", "Upgrade");

    private final String colorCode;
    private final String displayName;

    SkillNodeType(String colorCode, String displayName) {
        this.colorCode = colorCode;
        this.displayName = displayName;
    }

    /**
     * An '&' colour code, e.g. "&d".
     */
    public String getColorCode() {
        return colorCode;
    }

    public String getDisplayName() {
        return displayName;
    }
}
