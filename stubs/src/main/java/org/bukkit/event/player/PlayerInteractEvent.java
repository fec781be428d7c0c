// Stand-in for the Paper API: a player clicks a block.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;

public final class PlayerInteractEvent extends Event {
    private final Player player;
    private final Action action;
    private final Block clickedBlock;
    private Result useInteractedBlock = Result.DEFAULT;
    private Result useItemInHand = Result.DEFAULT;

    public PlayerInteractEvent(Player player, Action action, Block clickedBlock) {
        this.player = player;
        this.action = action;
        this.clickedBlock = clickedBlock;
    }

    public Player getPlayer() {
        return player;
    }

    public Action getAction() {
        return action;
    }

    public Block getClickedBlock() {
        return clickedBlock;
    }

    /**
     * Only stored; Paper derives isCancelled from useInteractedBlock, while here cancelling uses
     * Event's own flag.
     */
    public void setUseInteractedBlock(Result result) {
        this.useInteractedBlock = result;
    }

    public void setUseItemInHand(Result result) {
        this.useItemInHand = result;
    }
}
