/*
 * Checks the placeholders offered through PlaceholderAPI and the public calls on GravesManager and
 * settings, before and after a recovery.
 */
package com.fenrorel.graves;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrorel.graves.grave.GraveRecord;
import com.fenrorel.graves.grave.GravesManager;

import java.util.List;
import java.util.UUID;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import standin.Host;

class PlaceholderAndApiTest extends PluginTestSupport {
    /**
     * Active count, latest grave world and seconds to expiry, joined by bars so one string checks
     * all three.
     */
    private static final String ALL = "%dratariagraves_active%|%dratariagraves_latest_world%|%dratariagraves_latest_expiry_seconds%";

    @Test
    void placeholders() throws Exception {
        Player alex = carrying("Alex", false, Material.DIAMOND, 5);
        Player bob = host.join("Bob", false);
        Player carol = host.join("Carol", false);
        // Seeded with expires_at 0 and 1000; the expected results below show Bob's record still
        // counted and Carol's not.
        graves(grave(UUID.randomUUID(), bob, "expires_at: 0"), grave(UUID.randomUUID(), carol, "expires_at: 1000"));
        enable();
        host.die(alex, 0, false);

        // 120 minutes is 7200 seconds, or 7199 if a second has passed; the unknown key stays as
        // typed because the expansion returns null for it.
        assertTrue(PlaceholderAPI.setPlaceholders(alex, ALL + " %dratariagraves_other%")
                .matches("1\\|world\\|(7199|7200) %dratariagraves_other%"));
        assertEquals("1|world|", PlaceholderAPI.setPlaceholders(bob, ALL));
        assertEquals("0||", PlaceholderAPI.setPlaceholders(carol, ALL));
    }

    @Test
    void noPlaceholdersWithoutPlaceholderApi() throws Exception {
        // Built with false, which leaves PlaceholderAPI off; the plugin still enables, and the
        // text stays literal.
        host = new Host(root, false);
        Player alex = host.join("Alex", false);

        assertTrue(enable().isEnabled());
        assertEquals(ALL, PlaceholderAPI.setPlaceholders(alex, ALL));
    }

    @Test
    void callsForOtherPlugins() throws Exception {
        Player alex = carrying("Alex", false, Material.DIAMOND, 5);
        DratariaGravesPlugin plugin = enable();
        host.die(alex, 0, false);
        GravesManager graves = plugin.gravesManager();
        GraveRecord latest = graves.getLatestDeathRecord(alex.getUniqueId());

        assertEquals(List.of(latest), List.copyOf(graves.getActiveGraves(alex.getUniqueId())));
        assertSame(latest, graves.getRecord(latest.getGraveId()));
        assertEquals(List.of(latest), List.copyOf(graves.getAllRecords()));
        assertEquals(GravesManager.MarkerHealth.VALID, graves.markerHealth(latest));
        assertTrue(graves.hasAvailableBackup(latest));
        // The default maximum recovery distance.
        assertEquals(3.0D, plugin.settings().maxRecoveryDistance());

        // After recovery the record is kept but marked recovered. It drops out of the active list
        // and the latest lookup, and its marker no longer checks as valid.
        host.click(alex, 0, 64, 0);
        assertTrue(graves.getActiveGraves(alex.getUniqueId()).isEmpty());
        assertNull(graves.getLatestDeathRecord(alex.getUniqueId()));
        assertTrue(graves.getRecord(latest.getGraveId()).isRecovered());
        assertEquals(GravesManager.MarkerHealth.MISSING_OR_MISMATCHED, graves.markerHealth(graves.getRecord(latest.getGraveId())));
    }
}
