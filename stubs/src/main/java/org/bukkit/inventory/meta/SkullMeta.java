// Stand-in for the server API: a player head's owner, or a profile that carries its skin.
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;
import org.bukkit.profile.PlayerProfile;

public class SkullMeta extends ItemMeta {

    private OfflinePlayer owningPlayer;
    private PlayerProfile ownerProfile;

    /**
     * Nothing is returned here, while Bukkit's setOwningPlayer returns a boolean.
     */
    public void setOwningPlayer(OfflinePlayer owningPlayer) {
        this.owningPlayer = owningPlayer;
    }

    public void setOwnerProfile(PlayerProfile ownerProfile) {
        this.ownerProfile = ownerProfile;
    }

    @Override
    public SkullMeta clone() {
        return (SkullMeta) super.clone();
    }

    @Override
    public String toString() {
        String text = super.toString();
        if (ownerProfile != null) {
            text += " [skin " + ownerProfile.getTextures().getSkin() + "]";
        }
        if (owningPlayer != null) {
            text += " [owner " + owningPlayer.getName() + " " + owningPlayer.getUniqueId() + "]";
        }
        return text;
    }
}
