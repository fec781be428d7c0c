/*
 * Bukkit event handlers that create graves on player death and shield grave blocks and marker
 * entities from interaction, breaking, explosions and damage. Each handler looks up grave identity
 * through GravesManager or GraveMarkerIdentity, and where a grave is found it cancels or adjusts
 * the event; creation, recovery and glow normalization are left to the manager and placer. Most
 * handlers run at HIGHEST priority with ignoreCancelled, so they act after lower-priority
 * listeners and skip events that are already cancelled.
 */
package com.fenrorel.graves.listener;

import com.fenrorel.graves.config.GraveSettings;
import com.fenrorel.graves.grave.GraveMarkerIdentity;
import com.fenrorel.graves.grave.GraveMarkerPlacer;
import com.fenrorel.graves.grave.GraveRecord;
import com.fenrorel.graves.grave.GravesManager;
import com.fenrorel.graves.message.DeathMessageService;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.ChunkLoadEvent;

public final class GraveListener implements Listener {
    private final GraveSettings settings;
    private final GravesManager graves;
    private final GraveMarkerIdentity markerIdentity;
    private final GraveMarkerPlacer markerPlacer;
    private final DeathMessageService deathMessages;

    public GraveListener(GraveSettings settings, GravesManager graves, GraveMarkerIdentity markerIdentity,
                         GraveMarkerPlacer markerPlacer, DeathMessageService deathMessages) {
        this.settings = settings;
        this.graves = graves;
        this.markerIdentity = markerIdentity;
        this.markerPlacer = markerPlacer;
        this.deathMessages = deathMessages;
    }

    /**
     * The death message is applied before the drop check, so a configured message is used even
     * when no grave is made; a death with no drops creates no grave.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDeath(PlayerDeathEvent event) {
        if (!settings.enabled()) return;
        if (settings.isWorldDisabled(event.getPlayer().getWorld().getName())) return;
        deathMessages.apply(event);
        if (event.getDrops().isEmpty()) return;
        graves.createFromDeath(event);
    }

    /**
     * Any right-click on a block mapped to a grave is cancelled, with both block use and held-item
     * use denied, even when interact recovery is off; left-clicks and clicks on air pass through.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        Block clicked = event.getClickedBlock();
        if (clicked == null) return;
        if (settings.isWorldDisabled(clicked.getWorld().getName())) return;
        UUID graveId = graves.readGraveIdFrom(clicked);
        if (graveId == null) return;

        event.setCancelled(true);
        event.setUseInteractedBlock(Event.Result.DENY);
        event.setUseItemInHand(Event.Result.DENY);
        if (settings.interactToRecover()) graves.tryRecover(graveId, event.getPlayer());
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Block block = event.getBlock();
        if (settings.isWorldDisabled(block.getWorld().getName())) return;

        GraveRecord markerRecord = graves.getActiveMarkerRecord(block);
        // Support lookup runs only when the block is not a marker, so at most one record is
        // non-null.
        GraveRecord supportRecord = markerRecord != null ? null : graves.getActiveSupportRecord(block);
        if (markerRecord == null && supportRecord == null) return;
        if (!settings.preventBreaking()) return;

        Player actor = event.getPlayer();
        // Holders of the bypass permission may break both marker and support blocks.
        if (actor.hasPermission(settings.adminBypassPermission())) return;

        if (settings.interactToRecover()) {
            // Graves are recovered by interacting, so breaking is always denied.
            event.setCancelled(true);
            return;
        }

        // With interact recovery off, a marker break is allowed unless owner-only is set and the
        // breaker is not the owner.
        if (markerRecord != null) {
            if (settings.ownerOnly() && !actor.getUniqueId().equals(markerRecord.getOwnerId())) {
                event.setCancelled(true);
            }
            return;
        }

        // Support blocks can be broken only by bypass holders.
        event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        protectExplosionList(event.blockList());
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        protectExplosionList(event.blockList());
    }

    /**
     * Runs at default priority without ignoreCancelled; a display whose grave id has no record in
     * the manager is left as is.
     */
    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        // Normalize the glow companion of every grave marker display in the loaded chunk.
        for (Entity entity : event.getChunk().getEntities()) {
            if (!(entity instanceof ItemDisplay display)) continue;
            UUID graveId = markerIdentity.readGraveId(display);
            if (graveId == null) continue;
            GraveRecord record = graves.getRecord(graveId);
            if (record != null) markerPlacer.normalizeGlowCompanion(record);
        }
    }

    /**
     * Marker entities carrying a grave id cannot be right-clicked or damaged by any source.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInteractEntity(PlayerInteractAtEntityEvent event) {
        if (markerIdentity.readGraveId(event.getRightClicked()) != null) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityDamage(EntityDamageEvent event) {
        if (markerIdentity.readGraveId(event.getEntity()) != null) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        if (markerIdentity.readGraveId(event.getEntity()) != null) event.setCancelled(true);
    }

    /**
     * Removing a block from the explosion's list keeps it from being destroyed, and the iterator's
     * remove filters in place without a ConcurrentModificationException. Only blocks reported as
     * grave markers are spared.
     */
    private void protectExplosionList(List<Block> blocks) {
        if (!settings.protectFromExplosions()) return;
        for (Iterator<Block> iterator = blocks.iterator(); iterator.hasNext(); ) {
            if (graves.isGraveMarker(iterator.next())) iterator.remove();
        }
    }
}
