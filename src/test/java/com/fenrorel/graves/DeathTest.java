/*
 * Checks how a death is handled. When a grave is due, drops and dropped experience are emptied, a
 * player head tagged with the grave id marks the spot, and the owner is told where. When none is
 * due, drops and the vanilla death message stay. Config and world edits happen before enable(),
 * and each test then fires a death through host.die.
 */
package com.fenrorel.graves;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrorel.graves.config.DeathMessageDefaults;

import java.util.List;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

class DeathTest extends PluginTestSupport {

    @Test
    void aGraveOnDeath() throws Exception {
        Player alex = carrying("Alex", false, Material.DIAMOND, 5);
        DratariaGravesPlugin plugin = enable();

        PlayerDeathEvent death = host.die(alex, 7, false);

        // Drops and experience are both taken from the event rather than left on the ground.
        assertTrue(death.getDrops().isEmpty());
        assertEquals(0, death.getDroppedExp());
        assertEquals(Material.PLAYER_HEAD, blockAt(0, 64, 0));
        String graveId = plugin.gravesManager().getLatestDeathRecord(alex.getUniqueId()).getGraveId().toString();
        // The head's tile data holds the id of the latest record under GRAVE_ID, tying the block
        // to that record.
        assertEquals(graveId, world.getBlockAt(0, 64, 0).getTileData().get(GRAVE_ID, PersistentDataType.STRING));
        assertEquals("Your items are protected at world (x=0, y=64, z=0)", last(alex));
    }

    @Test
    void aDeathInLavaLeavesTheHeadOnTheFirstAirAbove() throws Exception {
        Player alex = carrying("Alex", false, Material.DIAMOND, 5);
        // Lava fills y 64 to 66, so the head goes to 67, the first air above, and the lava stays.
        for (int y = 64; y <= 66; y++) world.getBlockAt(0, y, 0).setType(Material.LAVA, false);
        enable();

        host.die(alex, 0, false);

        assertEquals(Material.PLAYER_HEAD, blockAt(0, 67, 0));
        assertEquals(Material.LAVA, blockAt(0, 64, 0));
    }

    @Test
    void aDeathOnAnotherGraveLeavesThatGraveAndTheDropsAlone() throws Exception {
        Player alex = carrying("Alex", false, Material.DIAMOND, 5);
        enable();
        host.die(alex, 0, false);
        alex.getInventory().addItem(new ItemStack(Material.DIRT, 3));

        // The second death lands on the existing grave: the three dirt stay as one vanilla drop,
        // and the first grave still yields its five diamonds.
        assertEquals(1, host.die(alex, 0, false).getDrops().size());
        host.click(alex, 0, 64, 0);
        assertEquals(5, count(alex, Material.DIAMOND));
    }

    @Test
    void vanillaDropsStayWhenNoGraveIsDue() throws Exception {
        // Three deaths with no grave due: one fired with the last argument true, one below the
        // world at y -70, and one in the nether, which this config disables.
        config("disabled-worlds: []", "disabled-worlds: [nether]");
        Player keeper = carrying("Keeper", false, Material.DIAMOND, 5);
        Player fallen = carrying("Fallen", false, Material.DIAMOND, 5);
        fallen.teleport(new Location(world, 0.5, -70, 0.5));
        Player traveller = carrying("Traveller", false, Material.DIAMOND, 5);
        traveller.teleport(new Location(host.world("nether"), 0.5, 64, 0.5));
        enable();

        assertEquals(1, host.die(keeper, 0, true).getDrops().size());
        assertEquals(1, host.die(fallen, 0, false).getDrops().size());
        PlayerDeathEvent inNether = host.die(traveller, 0, false);
        assertEquals(1, inNether.getDrops().size());
        // Without a grave the vanilla message is kept, not one from the catalogue.
        assertEquals("Traveller died", plain(inNether));
        assertEquals(Material.AIR, blockAt(0, 64, 0));
    }

    @Test
    void gravesDisabledLeaveDeathsAlone() throws Exception {
        // The search text spans two lines, so it must match config.yml's layout exactly.
        config("graves:\n  enabled: true", "graves:\n  enabled: false");
        Player alex = carrying("Alex", false, Material.DIAMOND, 5);
        enable();

        PlayerDeathEvent death = host.die(alex, 0, false);

        assertEquals(1, death.getDrops().size());
        assertEquals("Alex died", plain(death));
    }

    @Test
    void deathMessages() throws Exception {
        // The plain serializer removes the tags, and %player% is filled in.
        config("      messages: []", "      messages: ['<red>%player% met the void</red>']");
        Player alex = host.join("Alex", false);
        enable();

        assertEquals("Alex met the void", plain(host.die(alex, 0, false)));
    }

    @Test
    void deathMessagesFallBackToTheCatalogue() throws Exception {
        Player alex = host.join("Alex", false);
        enable();

        // The default catalogue rendered to plain text with Alex's name, so whichever entry the
        // death picks can be found.
        List<String> catalogue = DeathMessageDefaults.messages().stream()
                .map(template -> PlainTextComponentSerializer.plainText().serialize(
                        MiniMessage.miniMessage().deserialize(template.replace("%player%", "Alex"))))
                .toList();
        assertTrue(catalogue.contains(plain(host.die(alex, 0, false))));
    }

    private static String plain(PlayerDeathEvent event) {
        // Lets death messages be compared as plain text, free of formatting.
        return PlainTextComponentSerializer.plainText().serialize(event.deathMessage());
    }
}
