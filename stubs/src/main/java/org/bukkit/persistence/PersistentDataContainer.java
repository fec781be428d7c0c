// Stand-in for the Paper API: typed values under namespaced keys.
package org.bukkit.persistence;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public final class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    public <T> void set(NamespacedKey key, PersistentDataType<T> type, T value) {
        values.put(key, value);
    }

    /** Null when the key is absent or holds another type. */
    public <T> T get(NamespacedKey key, PersistentDataType<T> type) {
        // Paper throws instead when the stored type differs.
        Object value = values.get(key);
        return type.type().isInstance(value) ? type.type().cast(value) : null;
    }

    public PersistentDataContainer copy() {
        PersistentDataContainer copy = new PersistentDataContainer();
        copy.values.putAll(values);
        return copy;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
