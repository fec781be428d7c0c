package com.fenrorel.graves.placeholder;

import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Offers placeholders through PlaceholderAPI when that plugin is enabled, and does nothing
 * otherwise.
 */
public final class OptionalPlaceholderIntegration {

    private OptionalPlaceholderIntegration() {
    }

    /**
     * Registers an expansion under the identifier that answers each of the keys from values; the
     * returned runnable unregisters it, and is a no-op when PlaceholderAPI is not enabled.
     */
    public static Runnable start(JavaPlugin plugin,
            Function<Player, Map<String, String>> values,
            String identifier,
            Set<String> keys) {
        // The check is by plugin name. Returning a no-op runnable lets callers always run the
        // result at shutdown, whether or not anything was registered.
        if (!plugin.getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            return () -> {
            };
        }
        // Expansion extends a PlaceholderAPI class, so it is only loaded here, after the presence
        // check; a server without PlaceholderAPI never loads it.
        Expansion expansion = new Expansion(plugin, values, identifier, keys);
        expansion.register();
        // The method reference is bound to this expansion, so the runnable unregisters the same
        // instance that was registered.
        return expansion::unregister;
    }

    private static final class Expansion extends PlaceholderExpansion {
        private final JavaPlugin plugin;
        private final Function<Player, Map<String, String>> values;
        private final String identifier;
        private final Set<String> keys;

        private Expansion(JavaPlugin plugin,
                Function<Player, Map<String, String>> values,
                String identifier,
                Set<String> keys) {
            this.plugin = plugin;
            this.values = values;
            this.identifier = identifier;
            this.keys = keys;
        }

        @Override
        public String getIdentifier() {
            return identifier;
        }

        @Override
        public String getAuthor() {
            return String.join(", ", plugin.getDescription().getAuthors());
        }

        @Override
        public String getVersion() {
            return plugin.getDescription().getVersion();
        }

        /**
         * Null, which leaves the placeholder unanswered, for a key that was not given.
         */
        @Override
        public String onPlaceholderRequest(Player player, String params) {
            // The values map is rebuilt for every request of a known key. A known key that is
            // missing from the map also yields null.
            return keys.contains(params) ? values.apply(player).get(params) : null;
        }
    }
}
