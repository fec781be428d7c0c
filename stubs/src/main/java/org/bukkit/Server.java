// Stand-in for the Paper API: the in-memory server (worlds, players, plugins, scheduler) and its console output.
package org.bukkit;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Server {
    private final Path root;
    private final PluginManager pluginManager;
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, Player> knownPlayers = new LinkedHashMap<>();
    private final Map<String, Player> onlinePlayers = new LinkedHashMap<>();
    private final List<String> output = new ArrayList<>();

    /** The root is the working directory: plugins keep their data under root/plugins/NAME. */
    public Server(Path root, boolean placeholderApiPresent) {
        this.root = root;
        this.pluginManager = new PluginManager(this, placeholderApiPresent);
    }

    public Path root() {
        return root;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    /** Only worlds that exist; createWorld makes one. */
    public World getWorld(String name) {
        return name == null ? null : worlds.get(name);
    }

    public World createWorld(String name) {
        return worlds.computeIfAbsent(name, World::new);
    }

    public Entity getEntity(UUID id) {
        for (World world : worlds.values()) {
            for (Entity entity : world.getEntities()) {
                if (entity.getUniqueId().equals(id)) return entity;
            }
        }
        return null;
    }

    /** A player keeps its object, and so its UUID, inventory and place, from one join to the next. */
    public Player join(String name, boolean op) {
        Player player = knownPlayers.computeIfAbsent(name.toLowerCase(Locale.ROOT),
                key -> new Player(name, new Location(createWorld("world"), 0.5D, 64D, 0.5D)));
        player.setOp(op);
        onlinePlayers.put(name.toLowerCase(Locale.ROOT), player);
        return player;
    }

    public void quit(String name) {
        onlinePlayers.remove(name.toLowerCase(Locale.ROOT));
    }

    public Player getPlayerExact(String name) {
        Player player = onlinePlayers.get(name.toLowerCase(Locale.ROOT));
        // Case must match in this stub; Bukkit's getPlayerExact ignores case.
        return player != null && player.getName().equals(name) ? player : null;
    }

    public Player getPlayer(UUID id) {
        for (Player player : onlinePlayers.values()) {
            if (player.getUniqueId().equals(id)) return player;
        }
        return null;
    }

    public Collection<Player> getOnlinePlayers() {
        // A copy here; Bukkit returns a live view.
        return List.copyOf(onlinePlayers.values());
    }

    /** Every line the server shows: log lines, messages, drops. */
    public void print(String line) {
        output.add(line);
        System.out.println(line);
    }

    public List<String> output() {
        return output;
    }
}
