// Stand-in for the Paper API: a player; op holds every permission, and the UUID is the offline-mode one of the name.
package org.bukkit.entity;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

public final class Player extends Entity implements CommandSender {
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory();
    private final List<String> messages = new ArrayList<>();
    private boolean op;

    public Player(String name, Location location) {
        super(EntityType.PLAYER, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), location);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /**
     * Any permission answers op, even one that Paper grants to everyone by default.
     */
    @Override
    public boolean hasPermission(String permission) {
        return op;
    }

    @Override
    public void sendMessage(Component message) {
        String text = PlainTextComponentSerializer.plainText().serialize(message);
        messages.add(text);
        Bukkit.getServer().print("[" + name + "] " + text);
    }

    /** The plain text of every message sent to this player. */
    public List<String> getMessages() {
        return messages;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public PlayerProfile getPlayerProfile() {
        return new PlayerProfile(getUniqueId(), name);
    }

    public void updateInventory() {
        // The stand-in has no client to resend the inventory to.
    }
}
