/*
 * Builds the class token item and recognises it later. createClassToken reads the
 * settings.class-token config section, with defaults when it is missing, to set the material,
 * name, lore, model and, for player heads, a skin. It then marks the item with a byte under the
 * plugin's class_token key. isClassToken checks only whether that marker is present, so renaming
 * or re-skinning the item does not affect recognition.
 */
package cz.brinodex.dynamicclasses.utils;

import cz.brinodex.dynamicclasses.DynamicClasses;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;

public class TokenUtil {

    /**
     * Captures the value of a "url" field inside the decoded texture JSON, without parsing the
     * JSON.
     */
    private static final Pattern TEXTURE_URL_PATTERN = Pattern.compile("\"url\"\\s*:\\s*\"([^\"]+)\"");

    private final DynamicClasses plugin;
    private final NamespacedKey tokenKey;

    public TokenUtil(DynamicClasses plugin) {
        this.plugin = plugin;
        // The same namespaced key is used both to write the marker and to test for it, so the two
        // must stay in step.
        this.tokenKey = new NamespacedKey(plugin, "class_token");
    }

    public ItemStack createClassToken() {
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("settings.class-token");
        String materialName = section != null ? section.getString("material", "NETHER_STAR") : "NETHER_STAR";
        // An unknown material name, or AIR, falls back to NETHER_STAR, because an AIR stack has no
        // meta to carry the marker.
        Material material = Material.matchMaterial(materialName);
        if (material == null || material == Material.AIR) {
            material = Material.NETHER_STAR;
        }

        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // If there is no meta, the item is returned without the marker, so isClassToken will
        // report false for it.
        if (meta == null) {
            return item;
        }

        String name = section != null ? section.getString("name", "&6Class Token") : "&6Class Token";
        // Bukkit's getStringList gives an empty list when the key is absent. The built-in lore is
        // therefore used only when the whole section is missing.
        List<String> lore = section != null
            ? section.getStringList("lore")
            : List.of("&7Shift + Left Click to cast", "&7your active class ability.");

        String itemModelKey = section != null ? section.getString("item-model", "class_token") : "class_token";
        int customModelData = plugin.getClassTokenModelData();

        meta.setDisplayName(MessageUtil.color(name));
        meta.setLore(MessageUtil.color(lore));
        ItemModelUtil.applyItemModel(meta, plugin, itemModelKey, customModelData);

        // A skin is applied only when the chosen material's meta is a SkullMeta, as with a player
        // head.
        if (meta instanceof SkullMeta skullMeta) {
            applyConfiguredHeadSkin(skullMeta, section);
        }

        // The stored value 1 has no meaning beyond its presence, since isClassToken only calls
        // has().
        meta.getPersistentDataContainer().set(tokenKey, PersistentDataType.BYTE, (byte) 1);

        item.setItemMeta(meta);
        return item;
    }

    public boolean isClassToken(ItemStack item) {
        // Checking hasItemMeta first avoids creating meta just to inspect a plain item.
        if (item == null || item.getType() == Material.AIR || !item.hasItemMeta()) {
            return false;
        }

        ItemMeta meta = item.getItemMeta();
        return meta.getPersistentDataContainer().has(tokenKey, PersistentDataType.BYTE);
    }

    /**
     * Tries head-skin sources in a fixed order: base64 texture, texture URL, owner UUID, then
     * owner name. A later source is used only when every earlier one is blank or fails.
     */
    private void applyConfiguredHeadSkin(SkullMeta skullMeta, ConfigurationSection section) {
        if (section == null) {
            return;
        }

        // Preferred: base64 texture value for head skins.
        String base64 = section.getString("head-texture-base64", "").trim();
        if (!base64.isBlank()) {
            String textureUrl = extractTextureUrlFromBase64(base64);
            if (textureUrl != null && applyTextureUrl(skullMeta, textureUrl)) {
                return;
            }
            plugin.getLogger().warning("Class token head-texture-base64 is invalid; falling back to other head options.");
        }

        // Next: direct texture URL for head skins.
        String textureUrl = section.getString("head-texture-url", "").trim();
        if (!textureUrl.isBlank()) {
            // A failed URL has already been logged by applyTextureUrl, so control simply moves on
            // to the UUID option.
            if (applyTextureUrl(skullMeta, textureUrl)) {
                return;
            }
        }

        // Optional UUID lookup.
        String ownerUuidRaw = section.getString("head-owner-uuid", "").trim();
        if (!ownerUuidRaw.isBlank()) {
            try {
                UUID ownerUuid = UUID.fromString(ownerUuidRaw);
                OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(ownerUuid);
                skullMeta.setOwningPlayer(offlinePlayer);
                // Returns only when the UUID parses. A malformed UUID is logged and falls through
                // to the owner-name option.
                return;
            } catch (IllegalArgumentException exception) {
                plugin.getLogger().warning("Invalid class token head-owner-uuid: " + ownerUuidRaw);
            }
        }

        // Fallback: resolve by current player name.
        String ownerName = section.getString("head-owner", "").trim();
        if (!ownerName.isBlank()) {
            OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(ownerName);
            skullMeta.setOwningPlayer(offlinePlayer);
        }
    }

    private boolean applyTextureUrl(SkullMeta skullMeta, String textureUrlRaw) {
        try {
            URL textureUrl = new URL(textureUrlRaw);
            // A random UUID gives each token a fresh profile that carries only the skin. The broad
            // catch covers malformed URLs and any profile error, which both return false.
            PlayerProfile profile = Bukkit.createPlayerProfile(UUID.randomUUID());
            PlayerTextures textures = profile.getTextures();
            textures.setSkin(textureUrl);
            profile.setTextures(textures);
            skullMeta.setOwnerProfile(profile);
            return true;
        } catch (Exception exception) {
            plugin.getLogger().warning("Failed to apply class token head texture URL: " + textureUrlRaw);
            return false;
        }
    }

    private String extractTextureUrlFromBase64(String base64Raw) {
        try {
            // Whitespace is removed so that wrapped base64 text still decodes. Invalid base64
            // throws IllegalArgumentException, which yields null.
            String normalized = base64Raw.replaceAll("\\s+", "");
            byte[] decoded = Base64.getDecoder().decode(normalized);
            String json = new String(decoded, StandardCharsets.UTF_8);
            Matcher matcher = TEXTURE_URL_PATTERN.matcher(json);
            if (!matcher.find()) {
                return null;
            }
            return matcher.group(1).replace("\\/", "/");
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }
}
