// Stand-in for the Paper API: a player dies; what stays in the drops falls at the death spot.
package org.bukkit.event.entity;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

public final class PlayerDeathEvent extends Event {
    private final Player player;
    private final List<ItemStack> drops;
    /**
     * Final here with no setter; Paper's event has setKeepInventory.
     */
    private final boolean keepInventory;
    private int droppedExp;
    private Component deathMessage;

    public PlayerDeathEvent(Player player, List<ItemStack> drops, int droppedExp, boolean keepInventory) {
        this.player = player;
        this.drops = drops;
        this.droppedExp = droppedExp;
        this.keepInventory = keepInventory;
        // Fixed text here; on Paper the message follows the cause of death.
        this.deathMessage = Component.text(player.getName() + " died");
    }

    public Player getPlayer() {
        return player;
    }

    public List<ItemStack> getDrops() {
        return drops;
    }

    public boolean getKeepInventory() {
        return keepInventory;
    }

    public int getDroppedExp() {
        return droppedExp;
    }

    public void setDroppedExp(int droppedExp) {
        this.droppedExp = droppedExp;
    }

    public Component deathMessage() {
        return deathMessage;
    }

    public void deathMessage(Component deathMessage) {
        this.deathMessage = deathMessage;
    }
}
