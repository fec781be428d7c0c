/*
 * Shared fixture for the plugin tests. Each test gets a fresh temporary root and a Host with one
 * world, and the plugin is disabled after it. Helpers write config.yml and data/graves.yml into
 * the data folder before enable() loads the plugin from target/classes. Others build grave entries
 * and heads, give items, and read back counts, messages, log lines and blocks.
 */
package com.fenrorel.graves;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.TileState;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/**
 * Starts the plugin the way a server does: the stand-in host loads target/classes from its
 * plugin.yml, in a fresh working directory for every test.
 */
abstract class PluginTestSupport {
    /**
     * Compiled classes and resources; loading and config() both read from here, so the build must
     * have run first.
     */
    static final Path PLUGIN = Path.of("target", "classes");
    /**
     * Tests read head tile data and tag display entities with this key.
     */
    static final NamespacedKey GRAVE_ID = new NamespacedKey("dratariagraves", "grave_id");

    @TempDir
    Path root;
    Host host;
    World world;

    @BeforeEach
    void createHost() {
        host = new Host(root, true);
        world = host.world("world");
    }

    @AfterEach
    void stopPlugin() {
        host.disable();
    }

    DratariaGravesPlugin enable() throws Exception {
        return (DratariaGravesPlugin) host.load(PLUGIN);
    }

    Path data(String name) {
        // Files live under the plugin's folder inside the per-test root, so nothing carries over
        // between tests.
        return root.resolve("plugins/DratariaGraves").resolve(name);
    }

    void write(String name, String text) throws IOException {
        Files.createDirectories(data(name).getParent());
        Files.writeString(data(name), text);
    }

    /** The bundled config.yml with each (old, new) pair of lines replaced. */
    void config(String... replacements) throws IOException {
        // Each old text is asserted present before every occurrence is replaced, so a renamed key
        // fails the test instead of silently keeping the default. Arguments are read in (old, new)
        // pairs; an odd count throws.
        String text = Files.readString(PLUGIN.resolve("config.yml"));
        for (int index = 0; index < replacements.length; index += 2) {
            assertTrue(text.contains(replacements[index]), replacements[index]);
            text = text.replace(replacements[index], replacements[index + 1]);
        }
        write("config.yml", text);
    }

    void graves(String... entries) throws IOException {
        // Entries are appended as list items under one graves key.
        write("data/graves.yml", "graves:\n" + String.join("", entries));
    }

    /** A graves.yml entry in the world/x/y/z layout: five diamonds at world (0,64,0), plus the given lines. */
    static String grave(UUID id, Player owner, String... lines) {
        // Extra lines get two spaces, making them fields of the same item. For example, - {type:
        // BREAD, amount: 2} placed after backup_contents: becomes that key's list.
        StringBuilder yaml = new StringBuilder("- id: " + id + "\n  owner: " + owner.getUniqueId()
                + "\n  owner_name: " + owner.getName() + "\n  world: world\n  x: 0\n  y: 64\n  z: 0\n"
                + "  contents:\n  - {type: DIAMOND, amount: 5}\n");
        for (String line : lines) yaml.append("  ").append(line).append('\n');
        return yaml.toString();
    }

    /** A player head at the spot, tagged with the grave id unless it is null. */
    void head(int x, int y, int z, UUID graveId) {
        Block block = world.getBlockAt(x, y, z);
        block.setType(Material.PLAYER_HEAD, false);
        // Leaves an untagged head.
        if (graveId == null) return;
        TileState state = (TileState) block.getState();
        state.getPersistentDataContainer().set(GRAVE_ID, PersistentDataType.STRING, graveId.toString());
        // Forced write of the tag, without physics.
        state.update(true, false);
    }

    Player carrying(String name, boolean op, Material material, int amount) {
        Player player = host.join(name, op);
        // 128 of one material lands as two stacks of 64.
        player.getInventory().addItem(new ItemStack(material, amount));
        return player;
    }

    static int count(Player player, Material material) {
        return Arrays.stream(player.getInventory().getContents()).filter(Objects::nonNull)
                .filter(stack -> stack.getType() == material).mapToInt(ItemStack::getAmount).sum();
    }

    static String last(Player player) {
        // Fails if the player has no messages at all.
        return player.getMessages().getLast();
    }

    boolean logged(String text) {
        return host.server().output().stream().anyMatch(line -> line.contains(text));
    }

    Material blockAt(int x, int y, int z) {
        return world.getBlockAt(x, y, z).getType();
    }
}
