// Stand-in for the server API: a player profile; the stand-in keeps only its textures.
package org.bukkit.profile;

public class PlayerProfile {

    private PlayerTextures textures = new PlayerTextures();

    public PlayerTextures getTextures() {
        return textures;
    }

    public void setTextures(PlayerTextures textures) {
        this.textures = textures;
    }
}
