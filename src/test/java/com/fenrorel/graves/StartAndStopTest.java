/*
 * Checks plugin start and stop. A normal start copies config.yml, loads seeded records and
 * registers the placeholders; stop saves the records and unregisters them. Bad config values, an
 * unsupported config-version and malformed graves.yml each leave the plugin disabled with a severe
 * log line.
 */
package com.fenrorel.graves;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.UUID;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class StartAndStopTest extends PluginTestSupport {

    @Test
    void startAndStop() throws Exception {
        Player mod = host.join("Mod", true);
        graves(grave(UUID.randomUUID(), mod));
        DratariaGravesPlugin plugin = enable();

        assertTrue(plugin.isEnabled());
        // Written into the data folder on first start.
        assertTrue(Files.exists(data("config.yml")));
        assertTrue(logged("[INFO] [DratariaGraves] DratariaGraves Free loaded 1 active persisted grave record(s)."));
        host.command(mod, "/graveadmin status");
        assertEquals("DratariaGraves active records: 1", mod.getMessages().getFirst());
        // Answered while the plugin runs.
        assertEquals("1", PlaceholderAPI.setPlaceholders(mod, "%dratariagraves_active%"));

        // With the file deleted while running, disable() writes it again from memory, and the
        // placeholder is no longer answered.
        Files.delete(data("data/graves.yml"));
        host.disable();
        assertTrue(Files.exists(data("data/graves.yml")));
        assertEquals("%dratariagraves_active%", PlaceholderAPI.setPlaceholders(mod, "%dratariagraves_active%"));
    }

    @Test
    void anExistingConfigIsKept() throws Exception {
        // An unsupported version disables the plugin, and the file is left as written rather than
        // replaced.
        config("config-version: 1", "config-version: 2");
        assertFalse(enable().isEnabled());
        assertTrue(logged("[SEVERE] [DratariaGraves] Unsupported config-version 2; expected 1."));
        assertTrue(Files.readString(data("config.yml")).contains("config-version: 2"));
    }

    @ParameterizedTest
    @ValueSource(strings = {
            "max-distance: 3.0|max-distance: -1|graves.recovery.command.max-distance must be >= 0",
            "retention-hours: 48|retention-hours: 47|graves.recovery.staff-backup.retention-hours must be >= 48",
            "minutes: 120|minutes: 0|graves.expiration.minutes must be >= 1",
            "cleanup-interval-ticks: 1200|cleanup-interval-ticks: 19|graves.expiration.cleanup-interval-ticks must be >= 20",
            "admin-bypass-permission: dratariagraves.admin|admin-bypass-permission: ' '|graves.protection.admin-bypass-permission must not be blank"})
    void invalidSettingsDisableThePlugin(String change) throws Exception {
        // Each case is old|new|expected message, such as retention 47 against the minimum of 48,
        // or ticks 19 against 20.
        String[] parts = change.split("\\|");
        config(parts[0], parts[1]);
        assertFalse(enable().isEnabled());
        assertTrue(logged("[SEVERE] [DratariaGraves] Invalid DratariaGraves configuration: " + parts[2]));
    }

    @ParameterizedTest
    @ValueSource(strings = {
            "graves:\n- not a map\n",
            "graves:\n- {id: 7f8e2a4c-0000-4000-8000-000000000001, owner: 7f8e2a4c-0000-4000-8000-000000000002, world: ''}\n",
            "graves: 5\n",
            "graves: [unclosed\n"})
    void untrustworthyGraveDataDisablesThePlugin(String yaml) throws Exception {
        // Four bad shapes: a non-map item, a record with a blank world, a scalar graves value and
        // broken YAML; all end in the same message.
        write("data/graves.yml", yaml);
        assertFalse(enable().isEnabled());
        assertTrue(logged("[SEVERE] [DratariaGraves] DratariaGraves could not establish trustworthy grave ownership data."));
    }
}
