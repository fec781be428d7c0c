// Stand-in for the Paper API: the value types of persistent data.
package org.bukkit.persistence;

public record PersistentDataType<T>(Class<T> type) {
    public static final PersistentDataType<String> STRING = new PersistentDataType<>(String.class);
    public static final PersistentDataType<Long> LONG = new PersistentDataType<>(Long.class);
}
