/*
 * Checks getting items back from a grave. Covered are right-click recovery with its ownership,
 * world and distance checks and the staff bypass, and overflow that stays or drops. Also covered
 * are clicks when interact recovery is off, and protection of the head and tagged display entities
 * from breaking and explosions. Each test changes config before enable(), then dies through
 * host.die so a head is placed at (0,64,0).
 */
package com.fenrorel.graves;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class RecoveryTest extends PluginTestSupport {

    @Test
    void recoveryByRightClick() throws Exception {
        // Dirt sits where the head will go, so the test also shows the replaced block coming back.
        world.getBlockAt(0, 64, 0).setType(Material.DIRT, false);
        Player alex = carrying("Alex", false, Material.DIAMOND, 70);
        enable();
        host.die(alex, 0, false);

        // The click is cancelled, and both stacks, 64 and 6, return.
        assertTrue(host.click(alex, 0, 64, 0).isCancelled());

        assertEquals(70, count(alex, Material.DIAMOND));
        assertEquals(Material.DIRT, blockAt(0, 64, 0));
        assertEquals("Recovered your grave at world @ (0,64,0).", last(alex));
    }

    @Test
    void recoveryIsRefusedToOthersElsewhereAndFarAway() throws Exception {
        Player alex = carrying("Alex", false, Material.DIAMOND, 5);
        Player bob = host.join("Bob", false);
        Player mod = host.join("Mod", true);
        enable();
        host.die(alex, 0, false);

        // Refusals in turn: a non-owner, then the owner about 4 blocks off, past the 3.0m limit.
        host.click(bob, 0, 64, 0);
        assertEquals("You do not own this grave.", last(bob));
        alex.teleport(new Location(world, 0.5, 64, 4.5));
        host.click(alex, 0, 64, 0);
        assertEquals("You must be near your grave to recover (3.0m).", last(alex));
        alex.teleport(new Location(host.world("nether"), 0.5, 64, 0.5));
        // Fired directly, so the clicked block is in the overworld while Alex stands in the
        // nether.
        host.fire(new PlayerInteractEvent(alex, Action.RIGHT_CLICK_BLOCK, world.getBlockAt(0, 64, 0)));
        assertEquals("You must be in world world to recover this grave.", last(alex));
        // None of the refusals moved items or the head.
        assertEquals(0, count(alex, Material.DIAMOND) + count(bob, Material.DIAMOND));
        assertEquals(Material.PLAYER_HEAD, blockAt(0, 64, 0));

        // An op about 56 blocks away, and not the owner, still recovers.
        mod.teleport(new Location(world, 40, 64, 40));
        host.click(mod, 0, 64, 0);
        assertEquals(5, count(mod, Material.DIAMOND));
    }

    @Test
    void overflowStaysInTheGrave() throws Exception {
        Player alex = clickWithOneFreeSlot();

        // The one free slot takes a stack of 64; the other 64 stay, and the head remains.
        assertEquals(64, count(alex, Material.DIAMOND));
        assertEquals("Recovered what fits. Remaining items stay protected in your grave.", last(alex));
        assertEquals(Material.PLAYER_HEAD, blockAt(0, 64, 0));
        // Emptied so the second click has room for the rest, after which the head is gone.
        alex.getInventory().setContents(new ItemStack[0]);
        host.click(alex, 0, 64, 0);
        assertEquals(64, count(alex, Material.DIAMOND));
        assertEquals(Material.AIR, blockAt(0, 64, 0));
    }

    @Test
    void overflowDropsAtTheGraveWhenConfigured() throws Exception {
        config("drop-overflow-at-grave: false", "drop-overflow-at-grave: true");
        Player alex = clickWithOneFreeSlot();

        assertEquals(64, count(alex, Material.DIAMOND));
        assertEquals("Recovered your grave. Overflow was dropped at the grave location.", last(alex));
        // The second stack is dropped at the centre of the grave block.
        assertTrue(logged("dropped 64 DIAMOND at world (0.5, 64.5, 0.5)"));
        assertEquals(Material.AIR, blockAt(0, 64, 0));
    }

    /** Alex dies with two stacks of diamonds, fills all but one slot, then clicks the grave. */
    private Player clickWithOneFreeSlot() throws Exception {
        Player alex = carrying("Alex", false, Material.DIAMOND, 128);
        enable();
        host.die(alex, 0, false);
        // The death emptied the inventory; 35 stone stacks fill all but one of 36 slots.
        for (int slot = 0; slot < 35; slot++) alex.getInventory().addItem(new ItemStack(Material.STONE, 64));
        host.click(alex, 0, 64, 0);
        return alex;
    }

    @Test
    void clicksAreSwallowedWithoutInteractRecovery() throws Exception {
        config("interact-to-recover: true", "interact-to-recover: false");
        Player alex = carrying("Alex", false, Material.DIAMOND, 5);
        enable();
        host.die(alex, 0, false);

        // Clicking is still cancelled but recovers nothing.
        assertTrue(host.click(alex, 0, 64, 0).isCancelled());
        assertEquals(0, count(alex, Material.DIAMOND));
        assertEquals(Material.PLAYER_HEAD, blockAt(0, 64, 0));
    }

    @Test
    void protection() throws Exception {
        Player alex = carrying("Alex", false, Material.DIAMOND, 5);
        DratariaGravesPlugin plugin = enable();
        host.die(alex, 0, false);
        String graveId = plugin.gravesManager().getLatestDeathRecord(alex.getUniqueId()).getGraveId().toString();

        assertTrue(host.breakBlock(alex, 0, 64, 0).isCancelled());
        world.getBlockAt(1, 64, 0).setType(Material.STONE, false);
        // Two explosions, with last argument false and then true, clear the stone beside and above
        // the head but leave the head.
        host.explode(world, 0, 64, 0, 2, false);
        world.getBlockAt(0, 65, 0).setType(Material.STONE, false);
        host.explode(world, 0, 64, 0, 2, true);
        assertEquals(Material.PLAYER_HEAD, blockAt(0, 64, 0));
        assertEquals(Material.AIR, blockAt(1, 64, 0));
        assertEquals(Material.AIR, blockAt(0, 65, 0));

        // A display tagged with GRAVE_ID and the grave id is protected from hits and interaction;
        // the same id under another namespace is not.
        ItemDisplay display = host.summon(new Location(world, 0.5, 64.6, 0.5), GRAVE_ID, graveId);
        assertTrue(host.hit(alex, display).isCancelled());
        assertTrue(host.touch(alex, display).isCancelled());
        ItemDisplay untagged = host.summon(new Location(world, 0.5, 64.6, 0.5), new NamespacedKey("other", "grave_id"), graveId);
        assertFalse(host.hit(alex, untagged).isCancelled());
    }

    @Test
    void breakingRulesWithoutInteractRecovery() throws Exception {
        config("interact-to-recover: true", "interact-to-recover: false");
        Player alex = carrying("Alex", false, Material.DIAMOND, 5);
        Player bob = carrying("Bob", false, Material.DIAMOND, 5);
        bob.teleport(new Location(world, 5.5, 64, 5.5));
        Player mod = host.join("Mod", true);
        enable();
        host.die(alex, 0, false);
        host.die(bob, 0, false);

        // Bob may not break Alex's grave, Alex may break his own, and the op may break Bob's grave
        // at (5,64,5), which leaves air.
        assertTrue(host.breakBlock(bob, 0, 64, 0).isCancelled());
        assertFalse(host.breakBlock(alex, 0, 64, 0).isCancelled());
        assertFalse(host.breakBlock(mod, 5, 64, 5).isCancelled());
        assertEquals(Material.AIR, blockAt(5, 64, 5));
    }

    @Test
    void breakingIsFreeWithoutPreventBreaking() throws Exception {
        config("prevent-breaking: true", "prevent-breaking: false");
        Player alex = carrying("Alex", false, Material.DIAMOND, 5);
        Player bob = host.join("Bob", false);
        enable();
        host.die(alex, 0, false);

        // With prevent-breaking off, even a non-owner breaks the head freely.
        assertFalse(host.breakBlock(bob, 0, 64, 0).isCancelled());
    }
}
