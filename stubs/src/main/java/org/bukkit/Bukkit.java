// Stand-in for the Paper API: the static door to the one in-memory server of the stand-in host.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    /**
     * Replaces any earlier server here, whereas Bukkit refuses to set a second server and throws
     * UnsupportedOperationException.
     */
    public static void setServer(Server value) {
        server = value;
    }

    public static World getWorld(String name) {
        return server.getWorld(name);
    }

    public static Entity getEntity(UUID id) {
        return server.getEntity(id);
    }

    public static BlockData createBlockData(String data) {
        return new BlockData(data);
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static Player getPlayerExact(String name) {
        return server.getPlayerExact(name);
    }

    public static Player getPlayer(UUID id) {
        return server.getPlayer(id);
    }

    public static Collection<Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }
}
