// Stand-in for the Paper server: a console that loads the plugin jar named by its argument, then reads one line
// at a time from standard input and plays it through the Host (the lines are listed in the README).
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import me.clip.placeholderapi.PlaceholderAPI;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.ItemStack;

public final class Console {
    /** The experience that a death in the console drops before the plugin has its say. */
    private static final int DROPPED_EXP = 7;

    private final Host host;

    private Console(Host host) {
        this.host = host;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: java -jar paper-standin-1.0.jar PLUGIN.jar < lines");
            System.exit(2);
        }
        Host host = new Host(Path.of("").toAbsolutePath(), true);
        host.load(Path.of(args[0]));
        Console console = new Console(host);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            if (line.isBlank()) continue;
            host.server().print("> " + line);
            try {
                console.run(line.stripLeading());
            } catch (RuntimeException exception) {
                host.server().print("error: " + exception.getMessage());
            }
        }
        host.disable();
    }

    private void run(String line) throws Exception {
        String[] words = line.trim().split("\\s+");
        String rest = line.indexOf(' ') < 0 ? "" : line.substring(line.indexOf(' ') + 1);
        switch (words[0]) {
            case "join" -> host.join(words[1], words.length > 2 && words[2].equals("op"));
            case "quit" -> host.server().quit(words[1]);
            case "tp" -> player(words[1]).teleport(new Location(host.world(words[2]),
                    Double.parseDouble(words[3]), Double.parseDouble(words[4]), Double.parseDouble(words[5])));
            case "give" -> player(words[1]).getInventory().addItem(
                    new ItemStack(Material.valueOf(words[2].toUpperCase(Locale.ROOT)), Integer.parseInt(words[3])))
                    .values().forEach(left -> print("did not fit: " + left));
            case "inv" -> print(words[1] + " holds " + Arrays.stream(player(words[1]).getInventory().getContents())
                    .filter(stack -> stack != null).map(ItemStack::toString).toList());
            case "die" -> {
                PlayerDeathEvent event = host.die(player(words[1]), DROPPED_EXP, words.length > 2 && words[2].equals("keep"));
                print("death message: " + PlainTextComponentSerializer.plainText().serialize(event.deathMessage()));
                print("dropped exp: " + event.getDroppedExp());
            }
            case "click" -> cancelled(host.click(player(words[1]), i(words[2]), i(words[3]), i(words[4])));
            case "break" -> cancelled(host.breakBlock(player(words[1]), i(words[2]), i(words[3]), i(words[4])));
            case "explode" -> cancelled(host.explode(host.world(words[1]), i(words[2]), i(words[3]), i(words[4]), i(words[5]),
                    words.length > 6 && words[6].equals("block")));
            case "set" -> block(words).setType(Material.valueOf(words[5].toUpperCase(Locale.ROOT)), false);
            case "block" -> print(block(words).getType() + " " + block(words).getTileData());
            case "summon" -> {
                String[] keyValue = words[5].split("=", 2);
                String[] key = keyValue[0].split(":", 2);
                World world = host.world(words[1]);
                print("summoned " + host.summon(new Location(world, d(words[2]), d(words[3]), d(words[4])),
                        new NamespacedKey(key[0], key[1]), keyValue[1]).getUniqueId());
            }
            case "hit" -> cancelled(host.hit(player(words[1]), entity(words[2])));
            case "touch" -> cancelled(host.touch(player(words[1]), entity(words[2])));
            case "entities" -> {
                for (Entity entity : host.world(words[1]).getEntities()) {
                    print(entity.getType() + " " + entity.getUniqueId() + " at " + entity.getLocation()
                            + " glowing=" + entity.isGlowing() + " " + entity.getPersistentDataContainer());
                }
            }
            case "unload", "load" -> host.setChunkLoaded(host.world(words[1]), i(words[2]), i(words[3]), words[0].equals("load"));
            case "tab" -> print("completions: " + host.tab(sender(words[1]), rest.substring(rest.indexOf(' ') + 1)));
            case "papi" -> print(PlaceholderAPI.setPlaceholders(player(words[1]), rest.substring(rest.indexOf(' ') + 1)));
            case "tick" -> host.tick(Long.parseLong(words[1]));
            case "restart" -> host.restart();
            default -> {
                if (!rest.startsWith("/")) throw new IllegalArgumentException("unknown line: " + line);
                host.command(sender(words[0]), rest);
            }
        }
    }

    private Player player(String name) {
        Player player = host.server().getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    private CommandSender sender(String name) {
        return name.equals("console") ? host.console() : player(name);
    }

    private Entity entity(String id) {
        Entity entity = host.server().getEntity(UUID.fromString(id));
        if (entity == null) throw new IllegalArgumentException("no entity " + id);
        return entity;
    }

    private Block block(String[] words) {
        return host.world(words[1]).getBlockAt(i(words[2]), i(words[3]), i(words[4]));
    }

    private void cancelled(Event event) {
        print(event.getClass().getSimpleName() + " cancelled: " + event.isCancelled());
    }

    private void print(String line) {
        host.server().print(line);
    }

    private static int i(String word) {
        return Integer.parseInt(word);
    }

    private static double d(String word) {
        return Double.parseDouble(word);
    }
}
