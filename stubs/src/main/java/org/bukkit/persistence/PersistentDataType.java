// Stand-in for the server API: the kinds of value the plug-in keeps on items.
package org.bukkit.persistence;

public final class PersistentDataType<T> {

    public static final PersistentDataType<String> STRING = new PersistentDataType<>(String.class);
    public static final PersistentDataType<Byte> BYTE = new PersistentDataType<>(Byte.class);

    private final Class<T> type;

    private PersistentDataType(Class<T> type) {
        this.type = type;
    }

    public Class<T> getType() {
        return type;
    }
}
