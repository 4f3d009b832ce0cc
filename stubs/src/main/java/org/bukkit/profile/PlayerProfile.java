// Stand-in for the server API: a player profile with its textures.
package org.bukkit.profile;

import java.util.UUID;

public class PlayerProfile {

    private final UUID uuid;
    private PlayerTextures textures = new PlayerTextures();

    public PlayerProfile(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public PlayerTextures getTextures() {
        return textures;
    }

    public void setTextures(PlayerTextures textures) {
        this.textures = textures;
    }
}
