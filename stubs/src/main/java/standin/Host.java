// Stand-in for the Paper server: the entry point that the tests and the console share. It loads a plugin as a
// server does and plays the server's and the players' part: joins, deaths, clicks, explosions, commands, ticks.
package standin;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public final class Host {
    private final Server server;
    private final CommandSender console;
    private Path pluginPath;
    private JavaPlugin plugin;

    /** The root is the working directory; without placeholderApi the server has no PlaceholderAPI plugin. */
    public Host(Path root, boolean placeholderApi) {
        server = new Server(root, placeholderApi);
        Bukkit.setServer(server);
        console = new CommandSender() {
            @Override
            public void sendMessage(Component message) {
                server.print("[CONSOLE] " + PlainTextComponentSerializer.plainText().serialize(message));
            }

            @Override
            public boolean hasPermission(String permission) {
                return true;
            }
        };
    }

    public Server server() {
        return server;
    }

    public CommandSender console() {
        return console;
    }

    /** Loads a plugin jar or classes folder from its plugin.yml and enables it. */
    public JavaPlugin load(Path path) throws Exception {
        pluginPath = path;
        plugin = server.getPluginManager().loadPlugin(path.toFile());
        server.getPluginManager().enablePlugin(plugin);
        return plugin;
    }

    public void disable() {
        if (plugin != null) server.getPluginManager().disablePlugin(plugin);
    }

    /** Disables the plugin and enables a new instance from the same place; worlds and players stay. */
    public JavaPlugin restart() throws Exception {
        disable();
        return load(pluginPath);
    }

    public World world(String name) {
        return server.createWorld(name);
    }

    public Player join(String name, boolean op) {
        return server.join(name, op);
    }

    public <T extends Event> T fire(T event) {
        server.getPluginManager().callEvent(event);
        return event;
    }

    /** The inventory becomes the drops (and is emptied unless kept); what stays in the drops falls. */
    public PlayerDeathEvent die(Player player, int droppedExp, boolean keepInventory) {
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack stack : player.getInventory().getContents()) {
            if (stack != null) drops.add(stack);
        }
        if (!keepInventory) player.getInventory().setContents(new ItemStack[0]);
        PlayerDeathEvent event = fire(new PlayerDeathEvent(player, drops, droppedExp, keepInventory));
        for (ItemStack stack : event.getDrops()) player.getWorld().dropItemNaturally(player.getLocation(), stack);
        return event;
    }

    public PlayerInteractEvent click(Player player, int x, int y, int z) {
        return fire(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, player.getWorld().getBlockAt(x, y, z)));
    }

    /** The block becomes AIR unless the event ends cancelled. */
    public BlockBreakEvent breakBlock(Player player, int x, int y, int z) {
        Block block = player.getWorld().getBlockAt(x, y, z);
        BlockBreakEvent event = fire(new BlockBreakEvent(block, player));
        if (!event.isCancelled()) block.setType(Material.AIR, true);
        return event;
    }

    /** Every non-air block within the radius is in the blast; those still listed afterwards become AIR. */
    public Event explode(World world, int x, int y, int z, int radius, boolean byBlock) {
        List<Block> blocks = new ArrayList<>();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    Block block = world.getBlockAt(x + dx, y + dy, z + dz);
                    if (dx * dx + dy * dy + dz * dz <= radius * radius && !block.getType().isAir()) blocks.add(block);
                }
            }
        }
        Event event = byBlock ? new BlockExplodeEvent(blocks) : new EntityExplodeEvent(blocks);
        fire(event);
        if (!event.isCancelled()) {
            for (Block block : blocks) block.setType(Material.AIR, true);
        }
        return event;
    }

    /** An item display carrying one string under the key. */
    public ItemDisplay summon(Location location, NamespacedKey key, String value) {
        ItemDisplay display = (ItemDisplay) location.getWorld().spawnEntity(location, EntityType.ITEM_DISPLAY);
        display.getPersistentDataContainer().set(key, PersistentDataType.STRING, value);
        return display;
    }

    public EntityDamageByEntityEvent hit(Player player, Entity target) {
        // The player is not passed on, so the event does not name the player as damager as a real
        // hit would.
        return fire(new EntityDamageByEntityEvent(target));
    }

    public PlayerInteractAtEntityEvent touch(Player player, Entity target) {
        // The player is ignored here too, while Paper's event names the player who clicked.
        return fire(new PlayerInteractAtEntityEvent(target));
    }

    /** Loading a chunk fires ChunkLoadEvent. */
    public void setChunkLoaded(World world, int chunkX, int chunkZ, boolean loaded) {
        world.setChunkLoaded(chunkX, chunkZ, loaded);
        if (loaded) fire(new ChunkLoadEvent(world.getChunkAt(chunkX, chunkZ)));
    }

    /** Runs "/label args..." as the sender; false when no enabled plugin has that command. */
    public boolean command(CommandSender sender, String line) {
        String[] words = line.substring(1).split(" ", -1);
        PluginCommand command = command(words[0]);
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
            return false;
        }
        // The executor is called directly, so unlike Paper no permission check is made and a false
        // result sends no usage message.
        command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        return true;
    }

    /** The completions for the last word of "/label args..."; a trailing space completes an empty word. */
    public List<String> tab(CommandSender sender, String line) {
        String[] words = line.substring(1).split(" ", -1);
        PluginCommand command = command(words[0]);
        if (command == null || command.getTabCompleter() == null) return List.of();
        return command.getTabCompleter().onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private PluginCommand command(String label) {
        if (plugin == null || !plugin.isEnabled()) return null;
        PluginCommand command = plugin.getCommand(label);
        return command == null || command.getExecutor() == null ? null : command;
    }

    public void tick(long ticks) {
        server.getScheduler().tick(ticks);
    }
}
