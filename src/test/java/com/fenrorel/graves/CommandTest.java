/*
 * Runs the player and staff commands through the Host and checks the chat lines each sender
 * receives. Seeded records are written with graves() before enable() so they load at start, and
 * host.die comes after enable() so the plugin handles the death. Covers /grave listing,
 * /graveadmin status, list, inspect and recover with their refusals, the all-or-nothing staff
 * backup restore, and tab completion.
 */
package com.fenrorel.graves;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class CommandTest extends PluginTestSupport {

    @Test
    void graveList() throws Exception {
        Player alex = carrying("Alex", false, Material.DIAMOND, 5);
        Player bob = host.join("Bob", false);
        // A seeded record at (7,64,7) already marked expired, beside the fresh grave from the
        // death below; both still count as active.
        graves(grave(UUID.randomUUID(), alex, "x: 7", "z: 7", "created_at: 1000", "expires_at: 2000", "expired: true"));
        enable();
        host.die(alex, 0, false);

        host.command(alex, "/grave list");
        // Skips the first message, the protection notice the death sent to Alex, so only the list
        // output remains.
        List<String> lines = alex.getMessages().subList(1, alex.getMessages().size());
        assertEquals("Active graves: 2", lines.get(0));
        assertEquals("#1 world @ (0,64,0)", lines.get(1));
        // Expiry defaults to 120 minutes, so a grave made moments ago reads 120m 0s, or 119m 50s
        // to 59s if a second has already passed.
        assertTrue(lines.get(2).matches("  Time remaining: (119m 5\\d|120m 0)s"), lines.get(2));
        // The expired record comes second and shows a preserved note instead of a countdown.
        assertEquals(List.of("#2 world @ (7,64,7)", "  Expired \u2014 items preserved"), lines.subList(3, 5));

        // Bob has no records, an unknown subcommand gets the usage hint, and the console's refusal
        // is read from the server log.
        host.command(bob, "/grave");
        assertEquals("You have no active graves.", last(bob));
        host.command(bob, "/grave all");
        assertEquals("Use /grave or /grave list.", last(bob));
        host.command(host.console(), "/grave list");
        assertTrue(logged("[CONSOLE] This command can only be used by a player."));
    }

    @Test
    void graveAdminStatus() throws Exception {
        Player mod = host.join("Mod", true);
        Player bob = host.join("Bob", false);
        graves(grave(UUID.randomUUID(), bob));
        enable();

        host.command(mod, "/graveadmin");
        // An op passes the permission check; line one counts the single seeded record and line two
        // is a usage hint.
        assertEquals("DratariaGraves active records: 1", mod.getMessages().get(0));
        assertTrue(mod.getMessages().get(1).startsWith("Use /graveadmin list [player]"));
        host.command(bob, "/graveadmin status");
        assertEquals(List.of("You do not have permission to manage graves."), bob.getMessages());
    }

    @Test
    void graveAdminList() throws Exception {
        Player mod = host.join("Mod", true);
        Player alex = host.join("Alex", false);
        Player bob = host.join("Bob", false);
        StringBuilder entries = new StringBuilder(grave(UUID.randomUUID(), bob, "created_at: 1"));
        // One record for Bob plus 21 for Alex, 22 in all, each with its own created_at.
        for (int index = 0; index < 21; index++) entries.append(grave(UUID.randomUUID(), alex, "created_at: " + (100 + index)));
        graves(entries.toString());
        enable();

        host.command(mod, "/graveadmin list");
        // 22 lines: one header, 20 record lines up to the cap, and one closing note about the cut.
        assertEquals(22, mod.getMessages().size());
        assertEquals("Grave records: 22", mod.getMessages().getFirst());
        assertEquals("Showing first 20 records. Filter by player for a smaller result.", last(mod));
        mod.getMessages().clear();
        // Filtered by the UUID string; the seeded record has no head in the world and no backup,
        // hence NO_PHYSICAL_MARKER and backup=none.
        host.command(mod, "/graveadmin list " + bob.getUniqueId());
        assertEquals(List.of("Grave records for " + bob.getUniqueId() + ": 1",
                "#1 | Bob | world @ (0,64,0) | active-stacks=1 | backup=none | NO_PHYSICAL_MARKER",
                "Use /graveadmin inspect " + bob.getUniqueId() + " <number> or /graveadmin recover " + bob.getUniqueId() + " <number>."),
                mod.getMessages());
        host.command(mod, "/graveadmin list nobody");
        assertEquals("No grave records were found for nobody.", last(mod));
    }

    @Test
    void graveAdminInspect() throws Exception {
        Player mod = host.join("Mod", true);
        Player alex = carrying("Alex", false, Material.DIAMOND, 5);
        enable();
        host.die(alex, 0, false);

        // The lower-case name still finds Alex's record, as the header line shows.
        host.command(mod, "/graveadmin inspect alex 1");
        assertEquals("Grave #1 for Alex", mod.getMessages().get(0));
        assertEquals("Location: world @ (0,64,0)", mod.getMessages().get(1));
        // Backup retention defaults to 48 hours, so the remaining time shows 47h or 48h; the head
        // placed at death is present and tagged.
        assertTrue(mod.getMessages().get(2).matches("Active items: 1 \\| backup-stacks=1 \\| backup=available 4[78]h \\d+m"
                + " \\| marker=true \\| tagged=true \\| health=VALID \\| expired=false \\| recovered=false"), mod.getMessages().get(2));
        // Three refusals: a non-numeric number, a number past the single record, and an owner with
        // no records.
        host.command(mod, "/graveadmin inspect Alex one");
        assertEquals("Grave number must be one of the tab-completed numbers.", last(mod));
        host.command(mod, "/graveadmin inspect Alex 2");
        assertEquals("Grave number must be between 1 and 1.", last(mod));
        host.command(mod, "/graveadmin inspect Nobody 1");
        assertEquals("No grave records were found for Nobody.", last(mod));
    }

    @Test
    void graveAdminRecover() throws Exception {
        // Retention raised to 72 hours, which appears in the notice Alex gets when the backup is
        // restored.
        config("retention-hours: 48", "retention-hours: 72");
        Player mod = host.join("Mod", true);
        Player alex = carrying("Alex", false, Material.DIAMOND, 5);
        Player bob = host.join("Bob", false);
        graves(grave(UUID.randomUUID(), bob));
        enable();
        host.die(alex, 0, false);
        alex.teleport(new Location(world, 100, 64, 100));

        host.command(mod, "/graveadmin recover Bob 1");
        assertEquals("Administrative grave recovery completed for Bob #1 -> Bob.", last(mod));

        host.command(mod, "/graveadmin recover Alex 1 Bob");
        // Five from Bob's own grave plus five from Alex's grave makes 10.
        assertEquals(10, count(bob, Material.DIAMOND));
        assertEquals("Administrative grave recovery completed for Alex #1 -> Bob.", last(mod));
        // The grave is already recovered, so the same number now restores the staff backup to the
        // owner: five diamonds.
        host.command(mod, "/graveadmin recover Alex 1");
        assertEquals(5, count(alex, Material.DIAMOND));
        assertEquals("Staff death-backup restoration completed for Alex #1 -> Alex.", last(mod));
        assertTrue(last(alex).startsWith("Staff restored the 72-hour death backup for grave "));
        // The backup is used up, so this try fails and the record is kept.
        host.command(mod, "/graveadmin recover Alex 1");
        assertEquals("No available staff backup exists for this death.", last(alex));
        assertEquals("Administrative recovery did not complete. The grave record remains protected.", last(mod));
        host.server().quit("Alex");
        host.command(mod, "/graveadmin recover Alex 1");
        assertEquals("The grave owner is offline. Have them join, or tab-complete an online target.", last(mod));
    }

    @Test
    void staffBackupIsRestoredAllOrNothing() throws Exception {
        Player mod = host.join("Mod", true);
        Player alex = carrying("Alex", false, Material.DIAMOND, 128);
        enable();
        host.die(alex, 0, false);
        host.click(alex, 0, 64, 0);
        // Alex got both 64-diamond stacks back by clicking; 33 stone stacks leave one of 36 slots
        // free, too few for the two-stack backup, so nothing is added.
        for (int slot = 0; slot < 33; slot++) alex.getInventory().addItem(new ItemStack(Material.STONE, 64));

        host.command(mod, "/graveadmin recover Alex 1");

        assertEquals("Not enough inventory space for the full staff backup. Nothing was restored.", last(alex));
        assertEquals(128, count(alex, Material.DIAMOND));
        assertEquals(33 * 64, count(alex, Material.STONE));
    }

    @Test
    void tabCompletion() throws Exception {
        Player mod = host.join("Mod", true);
        Player alex = host.join("Alex", false);
        Player bob = host.join("Bob", false);
        graves(grave(UUID.randomUUID(), alex));
        enable();

        assertEquals(List.of("list"), host.tab(bob, "/grave "));
        assertEquals(List.of(), host.tab(bob, "/graveadmin "));
        assertEquals(List.of("status", "list", "inspect", "recover"), host.tab(mod, "/graveadmin "));
        assertEquals(List.of("inspect"), host.tab(mod, "/graveadmin in"));
        // Expected order is Alex, Mod, Bob, not the join order Mod, Alex, Bob; only Alex has a
        // record.
        assertEquals(List.of("Alex", "Mod", "Bob"), host.tab(mod, "/graveadmin list "));
        assertEquals(List.of("1"), host.tab(mod, "/graveadmin recover Alex "));
        assertEquals(List.of("Bob"), host.tab(mod, "/graveadmin recover Alex 1 b"));
    }
}
