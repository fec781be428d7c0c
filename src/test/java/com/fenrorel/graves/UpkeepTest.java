/*
 * Checks the grave plugin's upkeep on the in-memory host: each test writes head blocks and
 * persisted grave records, enables the plugin, advances ticks, then reads chat replies, console
 * lines, blocks, entities and the saved file. The sweep tests depend on changes landing only at
 * tick 1200, and the audit test depends on enable reporting flawed records without loading
 * unloaded chunks.
 */
package com.fenrorel.graves;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** The timed sweep, the startup audit and the glow companions. */
class UpkeepTest extends PluginTestSupport {
    /**
     * Flags that taggedGrave puts ahead of a record's own lines; the audit test mixes records that
     * carry both flags, only marker_placed, or neither.
     */
    private static final String[] TAGGED_MARKER = {"marker_placed: true", "marker_tagged: true"};

    /**
     * Builds the record with the two flags first and the caller's lines after them, so
     * taggedGrave(id, alex, "x: 1") passes three lines in that order to grave.
     */
    private String taggedGrave(UUID id, Player owner, String... lines) {
        String[] all = new String[TAGGED_MARKER.length + lines.length];
        System.arraycopy(TAGGED_MARKER, 0, all, 0, TAGGED_MARKER.length);
        System.arraycopy(lines, 0, all, TAGGED_MARKER.length, lines.length);
        return grave(id, owner, all);
    }

    @Test
    void theExpirySweep() throws Exception {
        Player alex = host.join("Alex", false);
        Player bob = host.join("Bob", false);
        UUID id = UUID.randomUUID();
        head(0, 64, 0, id);
        graves(taggedGrave(id, alex, "expires_at: 1000"));
        enable();

        // expires_at is far below the millisecond clock used for backup_expires_at, yet after 1199
        // ticks /grave still shows time left; only tick 1200 turns it to expired, so the status
        // follows the timed sweep rather than the clock.
        host.tick(1199);
        host.command(alex, "/grave");
        assertEquals("  Time remaining: 0m 0s", last(alex));
        host.tick(1);
        host.command(alex, "/grave");
        assertEquals("  Expired \u2014 items preserved", last(alex));
        // With drops off by default, the expired grave keeps its head, still refuses another
        // player's break, and still hands the owner the five diamonds on click.
        assertEquals(Material.PLAYER_HEAD, blockAt(0, 64, 0));
        assertTrue(host.breakBlock(bob, 0, 64, 0).isCancelled());
        host.click(alex, 0, 64, 0);
        assertEquals(5, count(alex, Material.DIAMOND));
    }

    @Test
    void expiredGravesDropTheirItemsWhenConfigured() throws Exception {
        config("drop-items-on-expire: false", "drop-items-on-expire: true");
        Player alex = host.join("Alex", false);
        UUID id = UUID.randomUUID();
        head(0, 64, 0, id);
        // The backup stays valid for an hour, so the expired record must remain in the manager
        // even after its head is gone and the items are dropped.
        graves(taggedGrave(id, alex, "expires_at: 1000", "backup_expires_at: " + (System.currentTimeMillis() + 3_600_000L),
                "backup_contents:", "- {type: DIAMOND, amount: 5}"));
        DratariaGravesPlugin plugin = enable();

        host.tick(1200);

        assertTrue(logged("dropped 5 DIAMOND at world (0.5, 64.5, 0.5)"));
        assertEquals(Material.AIR, blockAt(0, 64, 0));
        host.command(alex, "/grave");
        assertEquals("You have no active graves.", last(alex));
        assertTrue(plugin.gravesManager().getRecord(id).isExpired());
    }

    @Test
    void closedRecordsArePrunedOnceTheirBackupLapses() throws Exception {
        Player alex = host.join("Alex", false);
        UUID id = UUID.randomUUID();
        long lapse = System.currentTimeMillis() + 5_000L;
        graves(grave(id, alex, "recovered: true", "backup_expires_at: " + lapse,
                "backup_contents:", "- {type: DIAMOND, amount: 5}"));
        DratariaGravesPlugin plugin = enable();
        assertNotNull(plugin.gravesManager().getRecord(id));

        // Waits until 1 ms past the lapse so the sweep at tick 1200 sees it passed; Math.max keeps
        // the pause at zero if setup took over 5 seconds, since Thread.sleep rejects a negative
        // time.
        Thread.sleep(Math.max(0L, lapse + 1L - System.currentTimeMillis()));
        host.tick(1200);

        assertNull(plugin.gravesManager().getRecord(id));
        // Pruning must reach the saved file, not only the in-memory record.
        assertFalse(Files.readString(data("data/graves.yml")).contains(id.toString()));
    }

    @Test
    void theStartupAudit() throws Exception {
        Player alex = host.join("Alex", false);
        UUID valid = UUID.randomUUID();
        UUID unloaded = UUID.randomUUID();
        head(0, 64, 0, valid);
        head(2, 64, 0, null);
        head(100, 64, 100, unloaded);
        // The head at (100, 100) lies in chunk (6, 6) because 100 >> 4 = 6; unloading that chunk
        // lets the test catch any read of the block, since a block read in this World loads its
        // chunk.
        world.setChunkLoaded(6, 6, false);
        graves(taggedGrave(valid, alex),
                taggedGrave(UUID.randomUUID(), alex, "x: 1"),
                taggedGrave(UUID.randomUUID(), alex, "world: lost"),
                grave(UUID.randomUUID(), alex, "marker_placed: true", "x: 2"),
                grave(UUID.randomUUID(), alex, "x: 3"),
                taggedGrave(unloaded, alex, "x: 100", "z: 100"));
        enable();

        assertTrue(logged("[WARNING] [DratariaGraves] Startup grave audit retained 4 record(s) requiring attention. "
                + "missing/mismatched=1, unavailable-world=1, legacy-untagged=1, no-physical-marker=1. "
                + "Unloaded chunks were not force-loaded."));
        assertTrue(logged("Use /graveadmin inspect " + alex.getUniqueId() + " <grave-number> or /graveadmin recover "
                + alex.getUniqueId() + " <grave-number> if support recovery is needed."));
        assertFalse(world.isChunkLoaded(6, 6));
        assertTrue(logged("DratariaGraves Free loaded 6 active persisted grave record(s)."));
    }

    @Test
    void glowCompanionUpkeep() throws Exception {
        Player alex = host.join("Alex", false);
        UUID standing = UUID.randomUUID();
        UUID missing = UUID.randomUUID();
        UUID bare = UUID.randomUUID();
        head(0, 64, 0, standing);
        ItemDisplay onHead = host.summon(new Location(world, 0.5, 64.6, 0.5), GRAVE_ID, standing.toString());
        ItemDisplay ofMissing = host.summon(new Location(world, 10.5, 64.6, 0.5), GRAVE_ID, missing.toString());
        ItemDisplay ofBare = host.summon(new Location(world, 40.5, 64.6, 40.5), GRAVE_ID, bare.toString());
        graves(taggedGrave(standing, alex, "glow_entity_id: " + onHead.getUniqueId()),
                taggedGrave(missing, alex, "x: 10", "glow_entity_id: " + ofMissing.getUniqueId()),
                grave(bare, alex, "x: 40", "z: 40", "glow_entity_id: " + ofBare.getUniqueId()));
        enable();

        // Enable leaves only the display of the record without marker flags; the companions of the
        // two tagged records are gone.
        assertEquals(List.of(ofBare), world.getEntities());
        assertTrue(ofBare.isGlowing());
        ofBare.setGlowing(false);
        // Clearing the glow, then unloading and reloading chunk (2, 2), where 40.5 falls since 40
        // >> 4 = 2, must bring the glow back on load.
        host.setChunkLoaded(world, 2, 2, false);
        host.setChunkLoaded(world, 2, 2, true);
        assertTrue(ofBare.isGlowing());
    }
}
