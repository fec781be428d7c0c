/*
 * Checks that grave records survive the data file. A death writes a record, a restart reloads it,
 * and a recovery rewrites it. Every stored field is read and saved back unchanged.
 */
package com.fenrorel.graves;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

class PersistenceTest extends PluginTestSupport {

    @Test
    void persistence() throws Exception {
        Player alex = carrying("Alex", false, Material.DIAMOND, 5);
        enable();
        host.die(alex, 0, false);
        // Written as soon as the grave is made.
        assertTrue(Files.readString(data("data/graves.yml")).contains("recovered: false"));

        // Reload from disk; the log line confirms one record came back.
        host.restart();
        assertTrue(logged("DratariaGraves Free loaded 1 active persisted grave record(s)."));
        host.click(alex, 0, 64, 0);

        assertEquals(5, count(alex, Material.DIAMOND));
        assertTrue(Files.readString(data("data/graves.yml")).contains("recovered: true"));
        // After recovery the live file is updated, the .bak keeps the previous contents, and no
        // .tmp is left behind.
        assertTrue(Files.readString(data("data/graves.yml.bak")).contains("recovered: false"));
        assertFalse(Files.exists(data("data/graves.yml.tmp")));
    }

    @Test
    void aSectionKeyedByNameLoads() throws Exception {
        Player mod = host.join("Mod", true);
        // graves given as a map keyed by name instead of a list, at (5,70,5), with no head placed.
        write("data/graves.yml", "graves:\n  first:\n    id: " + UUID.randomUUID() + "\n    owner: " + mod.getUniqueId()
                + "\n    owner_name: Mod\n    world: world\n    x: 5\n    y: 70\n    z: 5\n"
                + "    contents:\n    - {type: DIAMOND, amount: 5}\n");
        enable();

        host.command(mod, "/graveadmin list");
        assertEquals("#1 | Mod | world @ (5,70,5) | active-stacks=1 | backup=none | NO_PHYSICAL_MARKER", mod.getMessages().get(1));
    }

    @Test
    void everyFieldIsWrittenBackAsItWasRead() throws Exception {
        Player alex = host.join("Alex", false);
        // One hour ahead, so expiry and backup times are still in the future when loaded.
        long future = System.currentTimeMillis() + 3_600_000L;
        graves(grave(UUID.randomUUID(), alex, "x: 3", "y: 65", "z: 4", "death_world: world", "death_x: 3", "death_y: 64",
                "death_z: 4", "marker_world: world", "marker_x: 3", "marker_y: 65", "marker_z: 4", "created_at: 1000",
                "expires_at: " + future, "marker_placed: true", "marker_tagged: true", "support_placed: false",
                "virtual: false", "recovered: false", "expired: true", "support_material: COBBLESTONE",
                "backup_expires_at: " + future, "backup_restored: true", "backup_restored_at: 2000",
                "backup_restored_to: " + UUID.randomUUID(), "backup_restored_to_name: Mod", "backup_contents:",
                "- {type: BREAD, amount: 2}", "glow_entity_id: " + UUID.randomUUID(), "glow_entity_type: ITEM_DISPLAY",
                "replaced_block_material: DIRT", "replaced_block_data: minecraft:dirt"));
        // Parsed before enable() and again after disable(); comparing parsed maps ignores key
        // order and layout but needs every value to match.
        Object written = firstGrave();
        enable();

        host.disable();

        assertEquals(written, firstGrave());
    }

    private Object firstGrave() throws Exception {
        // Expects the list layout; a map-keyed file would fail the cast.
        Map<?, ?> yaml = new Yaml().load(Files.readString(data("data/graves.yml")));
        return ((List<?>) yaml.get("graves")).getFirst();
    }
}
