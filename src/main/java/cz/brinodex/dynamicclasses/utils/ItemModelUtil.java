/*
 * Applies a model to an item's meta. It uses the item-model component through reflection when the
 * running server API offers it and the plugin enables it. Independently, it sets numeric custom
 * model data as a fallback.
 */
package cz.brinodex.dynamicclasses.utils;

import cz.brinodex.dynamicclasses.DynamicClasses;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.meta.ItemMeta;

public final class ItemModelUtil {

    /**
     * Looked up once when the class loads. It stays null on server versions whose ItemMeta lacks
     * setItemModel, and then every call skips that step.
     */
    private static final Method SET_ITEM_MODEL_METHOD;

    static {
        Method method;
        try {
            method = ItemMeta.class.getMethod("setItemModel", NamespacedKey.class);
        } catch (NoSuchMethodException ignored) {
            method = null;
        }
        SET_ITEM_MODEL_METHOD = method;
    }

    private ItemModelUtil() {
    }

    public static void applyItemModel(ItemMeta meta, DynamicClasses plugin, String modelKey, int fallbackCustomModelData) {
        if (meta == null) {
            return;
        }

        // All four conditions must hold. Reflective failures are swallowed, so the item keeps
        // whatever the fallback below gives it.
        if (plugin.useItemModelComponent() && SET_ITEM_MODEL_METHOD != null && modelKey != null && !modelKey.isBlank()) {
            try {
                SET_ITEM_MODEL_METHOD.invoke(meta, new NamespacedKey(plugin, modelKey));
            } catch (IllegalAccessException | InvocationTargetException ignored) {
            }
        }

        // Custom model data is set even when the item model was applied. A value of zero or below
        // leaves the meta untouched.
        if (fallbackCustomModelData > 0) {
            meta.setCustomModelData(fallbackCustomModelData);
        }
    }
}
