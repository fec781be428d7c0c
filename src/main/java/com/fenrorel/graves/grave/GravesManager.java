/*
 * Keeps every grave record in memory, indexed by grave id and by owner, and writes the whole id
 * map through the repository after each change. A death turns the cloned drops into a record with
 * a separate staff backup copy. The marker is placed and the record saved, and only then are the
 * vanilla drops cleared. Recovery, backup restoration and the periodic expiry sweep each build a
 * replacement record with toBuilder and save it. When a save throws, they put the old map entry
 * back and roll back the player's inventory. Call start after construction to schedule the sweep;
 * shutdown cancels it and saves one last time.
 */
package com.fenrorel.graves.grave;

import com.fenrorel.graves.config.GraveSettings;
import com.fenrorel.graves.persistence.GravePersistenceException;
import com.fenrorel.graves.persistence.GraveRepository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class GravesManager {
    private final JavaPlugin plugin;
    private final GraveSettings settings;
    private final GraveRepository repository;
    private final GraveMarkerPlacer markerPlacer;
    private final GraveMarkerIdentity markerIdentity;
    /**
     * Holds every indexed record, including recovered or expired ones kept only for a retained
     * backup. Its values are what saveChecked hands to the repository, so whatever sits here is
     * what gets persisted.
     */
    private final Map<UUID, GraveRecord> byId = new ConcurrentHashMap<>();
    /**
     * Grave ids per owner, in the order they were indexed. Replacing a record in byId leaves this
     * list unchanged, and getActiveGraves filters the ids through byId, so a closed record's id is
     * skipped rather than removed until removeFromIndexes runs.
     */
    private final Map<UUID, List<UUID>> byOwner = new ConcurrentHashMap<>();
    /**
     * Null until start schedules the sweep, and set back to null by shutdown.
     */
    private BukkitTask cleanupTask;

    public GravesManager(JavaPlugin plugin, GraveSettings settings, GraveRepository repository,
                         GraveMarkerPlacer markerPlacer, GraveMarkerIdentity markerIdentity,
                         Collection<GraveRecord> startupRecords) {
        this.plugin = plugin;
        this.settings = settings;
        this.repository = repository;
        this.markerPlacer = markerPlacer;
        this.markerIdentity = markerIdentity;
        // Loaded records pass through indexLoadedRecord, which skips closed records without a live
        // backup. Those records are then absent from byId and so are left out of the collection
        // given to the next save.
        if (startupRecords != null) {
            for (GraveRecord record : startupRecords) indexLoadedRecord(record);
        }
    }

    public void start() {
        // Nothing is scheduled when the plugin or expiration is disabled; cleanupExpired then runs
        // only if something calls it directly.
        if (!settings.enabled() || !settings.expirationEnabled()) return;
        // The interval is clamped to at least 20 ticks and is used both as the first delay and as
        // the repeat period. For example, a configured 5 becomes 20, while 1200 stays 1200.
        long period = Math.max(20L, settings.cleanupIntervalTicks());
        cleanupTask = Bukkit.getScheduler().runTaskTimer(plugin, this::cleanupExpired, period, period);
    }

    public void shutdown() {
        // The task is cancelled before the final save, so no sweep is scheduled after it.
        if (cleanupTask != null) {
            cleanupTask.cancel();
            cleanupTask = null;
        }
        try {
            saveChecked();
        } catch (GravePersistenceException exception) {
            plugin.getLogger().log(Level.SEVERE, "Could not save grave ownership during shutdown. Existing on-disk data was not intentionally deleted.", exception);
        }
    }

    public int activeRecordCount() {
        int count = 0;
        for (GraveRecord record : byId.values()) {
            // Only recoverable records count: a recovered or emptied record kept for its backup is
            // excluded.
            if (isRecoverableRecord(record)) count++;
        }
        return count;
    }

    /**
     * Checks run from cheapest to the live block: no placed marker, missing world, unloaded chunk,
     * unsupported block, then the stored id. The loaded-chunk check comes before getBlockAt, so an
     * audit never reads a block from a chunk that is not already loaded.
     */
    public MarkerHealth markerHealth(GraveRecord record) {
        if (record == null || !record.isMarkerPlaced()) return MarkerHealth.NO_PHYSICAL_MARKER;
        World world = Bukkit.getWorld(record.getWorld());
        if (world == null) return MarkerHealth.WORLD_UNAVAILABLE;
        // An arithmetic shift turns block coordinates into chunk coordinates as floor division by
        // 16. For example, x=35 gives chunk 2 and x=-1 gives chunk -1.
        int chunkX = record.getX() >> 4;
        int chunkZ = record.getZ() >> 4;
        if (!world.isChunkLoaded(chunkX, chunkZ)) return MarkerHealth.CHUNK_UNLOADED;
        Block marker = world.getBlockAt(record.getX(), record.getY(), record.getZ());
        if (!markerIdentity.isSupportedMarker(marker)) return MarkerHealth.MISSING_OR_MISMATCHED;
        UUID liveId = markerIdentity.readGraveId(marker);
        // A tagged record is valid only if the block carries exactly its id. An untagged record
        // counts as legacy only when the block has no id at all; any id found there belongs to
        // another grave and means a mismatch.
        if (record.isMarkerTagged()) {
            return record.getGraveId().equals(liveId) ? MarkerHealth.VALID : MarkerHealth.MISSING_OR_MISMATCHED;
        }
        return liveId == null ? MarkerHealth.LEGACY_UNTAGGED : MarkerHealth.MISSING_OR_MISMATCHED;
    }

    /**
     * Startup scans loaded chunks only. Records in unavailable worlds or unloaded chunks are
     * counted and retained, not destroyed.
     */
    public StartupReconciliation reconcileStartupMarkers() {
        int total = 0, valid = 0, legacy = 0, missing = 0, unavailableWorld = 0, unloadedChunk = 0, noPhysicalMarker = 0;
        // Works over a snapshot of the values, taken once at the start of the audit.
        for (GraveRecord record : List.copyOf(byId.values())) {
            if (!isRecoverableRecord(record)) continue;
            total++;
            // The glow companion is normalised for every recoverable record before its health is
            // read, whatever the outcome.
            markerPlacer.normalizeGlowCompanion(record);
            MarkerHealth health = markerHealth(record);
            switch (health) {
                case VALID -> valid++;
                case LEGACY_UNTAGGED -> {
                    legacy++;
                    plugin.getLogger().warning("Legacy untagged grave retained: " + record.getGraveId()
                            + " owner=" + record.getOwnerName() + " at " + formatLocation(record));
                }
                case MISSING_OR_MISMATCHED -> {
                    missing++;
                    World world = Bukkit.getWorld(record.getWorld());
                    // Only glow companions are cleaned here; the record and its contents stay
                    // indexed for recovery.
                    if (world != null) markerPlacer.cleanupGlowCompanions(world, record);
                    plugin.getLogger().warning("Grave marker missing or mismatched for " + record.getGraveId()
                            + " owner=" + record.getOwnerName() + " at " + formatLocation(record)
                            + ". Protected contents were retained. Use /graveadmin inspect " + record.getOwnerId()
                            + " <grave-number> or /graveadmin recover " + record.getOwnerId() + " <grave-number> if support recovery is needed.");
                }
                case WORLD_UNAVAILABLE -> {
                    unavailableWorld++;
                    plugin.getLogger().warning("Could not audit grave " + record.getGraveId()
                            + " because world '" + record.getWorld() + "' is unavailable. Protected contents were retained.");
                }
                // Unloaded chunks are counted without a log line, and their records remain for
                // later checks.
                case CHUNK_UNLOADED -> unloadedChunk++;
                case NO_PHYSICAL_MARKER -> {
                    noPhysicalMarker++;
                    plugin.getLogger().warning("Persisted grave " + record.getGraveId()
                            + " has no physical marker record. Protected contents were retained for administrative recovery.");
                }
            }
        }
        return new StartupReconciliation(total, valid, legacy, missing, unavailableWorld, unloadedChunk, noPhysicalMarker);
    }

    private static String formatLocation(GraveRecord r) {
        return r.getWorld() + " @ (" + r.getX() + "," + r.getY() + "," + r.getZ() + ")";
    }

    public enum MarkerHealth { VALID, LEGACY_UNTAGGED, MISSING_OR_MISMATCHED, WORLD_UNAVAILABLE, CHUNK_UNLOADED, NO_PHYSICAL_MARKER }

    public record StartupReconciliation(int total, int valid, int legacyUntagged, int missingOrMismatched,
                                        int unavailableWorld, int unloadedChunk, int noPhysicalMarker) {
        /**
         * Counts every outcome except VALID and CHUNK_UNLOADED, so total always equals valid +
         * unloadedChunk + issues().
         */
        public int issues() { return legacyUntagged + missingOrMismatched + unavailableWorld + noPhysicalMarker; }
    }

    /**
     * Resolves the owner's ids through byId, keeps only recoverable records and sorts them by
     * createdAt, largest first. An unknown owner yields an empty immutable list.
     */
    public Collection<GraveRecord> getActiveGraves(UUID ownerId) {
        List<UUID> ids = byOwner.getOrDefault(ownerId, List.of());
        List<GraveRecord> records = new ArrayList<>();
        for (UUID id : ids) {
            GraveRecord r = byId.get(id);
            if (isRecoverableRecord(r)) records.add(r);
        }
        records.sort(Comparator.comparingLong(GraveRecord::getCreatedAt).reversed());
        return List.copyOf(records);
    }

    public GraveRecord getLatestDeathRecord(UUID ownerId) {
        // The list is newest first, so the first element is the most recent recoverable grave.
        // Returns null when the owner has none.
        return getActiveGraves(ownerId).stream().findFirst().orElse(null);
    }

    /**
     * The null guard matters because ConcurrentHashMap.get throws on a null key.
     */
    public GraveRecord getRecord(UUID graveId) { return graveId == null ? null : byId.get(graveId); }

    /**
     * Unlike getActiveGraves, this includes recovered and expired records kept for their backups,
     * sorted newest first.
     */
    public Collection<GraveRecord> getAllRecords() {
        List<GraveRecord> out = new ArrayList<>(byId.values());
        out.sort(Comparator.comparingLong(GraveRecord::getCreatedAt).reversed());
        return List.copyOf(out);
    }

    /**
     * Returns null and leaves the event's drops alone in each of these cases: plugin disabled,
     * world disabled, keep-inventory set, nothing to capture, death outside the world height,
     * marker placement refused, or the save failed.
     */
    public GraveRecord createFromDeath(PlayerDeathEvent event) {
        if (!settings.enabled()) return null;
        Player player = event.getPlayer();
        World world = player.getWorld();
        if (settings.isWorldDisabled(world.getName())) return null;
        if (event.getKeepInventory()) return null;

        List<ItemStack> captured = new ArrayList<>();
        for (ItemStack stack : event.getDrops()) {
            // Null and empty stacks are skipped and the rest cloned, so clearing the event's drop
            // list later does not touch the captured items.
            if (stack == null || stack.getAmount() <= 0) continue;
            captured.add(stack.clone());
        }
        if (captured.isEmpty()) return null;

        Location death = player.getLocation();
        // The minimum height is inclusive and the maximum exclusive. For example, with a range of
        // -64 to 320, y=-64 is accepted and y=320 rejected.
        if (death.getY() < world.getMinHeight() || death.getY() >= world.getMaxHeight()) return null;

        long now = System.currentTimeMillis();
        // The L suffixes force long arithmetic. For example, 30 minutes gives now + 1,800,000 ms,
        // and 24 backup hours give now + 86,400,000 ms.
        long expiresAt = now + settings.expirationMinutes() * 60_000L;
        long backupExpiresAt = now + settings.staffBackupRetentionHours() * 3_600_000L;
        // Marker and death coordinates start equal and every flag starts false. The backup list is
        // a second clone of the captured stacks, so contents and backupContents never share stack
        // objects.
        var builder = new GraveRecord.Builder()
                .graveId(UUID.randomUUID()).ownerId(player.getUniqueId()).ownerName(player.getName())
                .world(world.getName()).x(death.getBlockX()).y(death.getBlockY()).z(death.getBlockZ())
                .deathWorld(world.getName()).deathX(death.getBlockX()).deathY(death.getBlockY()).deathZ(death.getBlockZ())
                .createdAt(now).expiresAt(expiresAt).markerPlaced(false).markerTagged(false).supportPlaced(false)
                .virtualOnly(false).recovered(false).expired(false).supportMaterial("COBBLESTONE").contents(captured)
                .backupExpiresAt(backupExpiresAt).backupRestored(false).backupRestoredAt(0L)
                .backupContents(cloneItems(captured));

        // The builder is handed to the placer before build, and the record is built only when
        // placement returns true.
        boolean markerPlaced = markerPlacer.place(new GraveMarkerPlacer.PlayerContext(world, player.getPlayerProfile()), builder);
        if (!markerPlaced) return null;

        GraveRecord record = builder.build();
        // The record is indexed before saving because saveChecked persists byId. On failure, both
        // the index entry and the marker are undone, so nothing refers to an unsaved grave.
        index(record);
        try {
            saveChecked();
        } catch (GravePersistenceException exception) {
            plugin.getLogger().log(Level.SEVERE,
                    "Failed to persist newly created grave " + record.getGraveId() + ". Rolling back the marker and leaving vanilla drops untouched.",
                    exception);
            removeFromIndexes(record);
            markerPlacer.cleanupMarker(record);
            return null;
        }

        // Drops and experience are cleared only after a successful save. Experience is zeroed even
        // though the record does not store it.
        event.getDrops().clear();
        event.setDroppedExp(0);

        if (settings.showCoordinatesOnDeath()) {
            player.sendMessage(Component.text("Your items are protected at ", NamedTextColor.GRAY)
                    .append(Component.text(record.getMarkerWorld(), NamedTextColor.WHITE))
                    .append(Component.text(" (x=" + record.getMarkerX() + ", y=" + record.getMarkerY() + ", z=" + record.getMarkerZ() + ")", NamedTextColor.GRAY)));
        }
        return record;
    }

    /**
     * A tagged block resolves by id. The record must still be recoverable, have a placed marker
     * and sit at exactly this block, so a tagged block found elsewhere yields null. An untagged
     * block falls back to a location scan, which rejects a tagged record found that way, since its
     * block would carry a tag.
     */
    public GraveRecord getActiveMarkerRecord(Block block) {
        if (block == null) return null;
        UUID taggedId = markerIdentity.readGraveId(block);
        if (taggedId != null) {
            GraveRecord record = byId.get(taggedId);
            return isRecoverableRecord(record) && record.isMarkerPlaced() && matchesMarkerLocation(record, block) ? record : null;
        }
        GraveRecord legacy = findActiveByMarkerLocation(block.getWorld(), block.getX(), block.getY(), block.getZ());
        return legacy == null || legacy.isMarkerTagged() ? null : legacy;
    }

    public GraveRecord getActiveSupportRecord(Block block) {
        if (block == null) return null;
        // The support block is the one directly below an active marker; it is accepted only when
        // the record says a support was placed.
        GraveRecord markerRecord = getActiveMarkerRecord(block.getRelative(BlockFace.UP));
        if (markerRecord == null || !markerRecord.isSupportPlaced()) return null;
        String supportMaterial = markerRecord.getSupportMaterial();
        // The block's material name is compared case-insensitively with the recorded support
        // material, for example COBBLESTONE.
        if (supportMaterial == null || !block.getType().name().equalsIgnoreCase(supportMaterial)) return null;
        return markerRecord;
    }

    public UUID readGraveIdFrom(Block block) {
        GraveRecord record = getActiveMarkerRecord(block);
        return record == null ? null : record.getGraveId();
    }

    public boolean isGraveMarker(Block block) { return getActiveMarkerRecord(block) != null; }

    /**
     * Each record falls into one of four cases: already recovered, already flagged expired, due to
     * expire now, or not yet due (untouched). Removals are collected and applied after the loop,
     * and a single save runs only when something changed.
     */
    public void cleanupExpired() {
        long now = System.currentTimeMillis();
        List<UUID> remove = new ArrayList<>();
        boolean changed = false;
        // Iterates a snapshot because the loop replaces entries in byId.
        for (GraveRecord record : List.copyOf(byId.values())) {
            // A recovered record has its marker cleaned up on every sweep. The record is dropped
            // once its backup has lapsed, and only that removal marks the sweep as changed.
            if (record.isRecovered()) {
                markerPlacer.cleanupMarker(record);
                if (!hasRetainedBackup(record, now)) {
                    remove.add(record.getGraveId());
                    changed = true;
                }
                continue;
            }
            if (record.isExpired()) {
                // An expired record that still holds contents is left alone and stays recoverable.
                // Once empty, it is removed unless a backup is still retained.
                if (record.getContents().isEmpty()) {
                    markerPlacer.cleanupMarker(record);
                    if (!hasRetainedBackup(record, now)) remove.add(record.getGraveId());
                    changed = true;
                }
                continue;
            }
            // An expiresAt of zero or less means the grave never expires by time.
            if (record.getExpiresAt() > 0L && now >= record.getExpiresAt()) {
                // With dropItemsOnExpire off, the record is only flagged expired and keeps its
                // contents and marker. isRecoverableRecord ignores that flag, so the owner can
                // still recover it.
                if (!record.getContents().isEmpty() && !settings.dropItemsOnExpire()) {
                    GraveRecord expiredProtected = record.toBuilder().expired(true).build();
                    byId.put(record.getGraveId(), expiredProtected);
                    changed = true;
                    continue;
                }
                if (!record.getContents().isEmpty()) {
                    World world = Bukkit.getWorld(record.getWorld());
                    if (world == null) {
                        plugin.getLogger().warning("Deferring expiration for grave " + record.getGraveId()
                                + " because world '" + record.getWorld() + "' is not loaded.");
                        // The whole record is skipped with no change, so the next sweep retries
                        // it.
                        continue;
                    }
                    // Items drop at the block centre, with y raised to the world minimum if below
                    // it. For example, y=-70 with a minimum of -64 drops at -63.5.
                    Location dropLocation = new Location(world, record.getX() + 0.5,
                            Math.max(world.getMinHeight(), record.getY()) + 0.5, record.getZ() + 0.5);
                    for (ItemStack stack : record.getContents()) {
                        if (stack == null || stack.getAmount() <= 0) continue;
                        world.dropItemNaturally(dropLocation, stack.clone());
                    }
                }
                markerPlacer.cleanupMarker(record);
                // With a backup still retained, the record stays as a closed, empty entry that
                // only staff restoration can use; otherwise it is queued for removal.
                if (hasRetainedBackup(record, now)) {
                    GraveRecord closed = record.toBuilder().recovered(true).expired(true).contents(List.of()).build();
                    byId.put(record.getGraveId(), closed);
                } else {
                    remove.add(record.getGraveId());
                }
                changed = true;
            }
        }

        for (UUID graveId : remove) {
            GraveRecord record = byId.get(graveId);
            // The current map entry is re-read, since the loop may have replaced it.
            if (record != null) removeFromIndexes(record);
        }

        if (changed) {
            try {
                saveChecked();
            } catch (GravePersistenceException exception) {
                // Only logged; the in-memory changes stay, and the next sweep that changes
                // something saves them again.
                plugin.getLogger().log(Level.SEVERE, "Failed to persist grave expiration cleanup. Further automatic cleanup will retry later.", exception);
            }
        }
    }

    /**
     * A player-initiated recovery, subject to the ownership, world and distance checks unless the
     * actor holds the bypass permission.
     */
    public boolean tryRecover(UUID graveId, Player actor) { return tryRecoverInternal(graveId, actor, false); }

    public boolean tryAdminRecover(UUID graveId, Player target) {
        GraveRecord record = byId.get(graveId);
        // A live grave is recovered with the checks bypassed; otherwise staff fall back to the
        // death backup.
        if (isRecoverableRecord(record)) return tryRecoverInternal(graveId, target, true);
        return tryRestoreBackup(graveId, target);
    }

    public boolean hasAvailableBackup(GraveRecord record) {
        // Available means non-empty, not yet restored, and strictly before its expiry time.
        return record != null && !record.getBackupContents().isEmpty() && !record.isBackupRestored()
                && record.getBackupExpiresAt() > System.currentTimeMillis();
    }

    private boolean tryRestoreBackup(UUID graveId, Player target) {
        GraveRecord record = byId.get(graveId);
        if (record == null || !hasAvailableBackup(record)) {
            send(target, "No available staff backup exists for this death.", NamedTextColor.RED);
            return false;
        }

        // Restoration is all or nothing. The inventory is snapshotted, the first stack that does
        // not fit stops the loop, and the snapshot is put back.
        ItemStack[] inventoryBefore = cloneInventory(target.getInventory().getContents());
        boolean overflow = false;
        for (ItemStack stack : record.getBackupContents()) {
            if (stack == null || stack.getAmount() <= 0) continue;
            // addItem returns the parts that did not fit; a non-empty map means overflow.
            Map<Integer, ItemStack> leftovers = target.getInventory().addItem(stack.clone());
            if (!leftovers.isEmpty()) {
                overflow = true;
                break;
            }
        }
        if (overflow) {
            restoreInventory(target, inventoryBefore);
            send(target, "Not enough inventory space for the full staff backup. Nothing was restored.", NamedTextColor.RED);
            return false;
        }

        GraveRecord restored = record.toBuilder().backupRestored(true)
                .backupRestoredAt(System.currentTimeMillis())
                .backupRestoredTo(target.getUniqueId())
                .backupRestoredToName(target.getName())
                .build();
        // The map is updated before the save, and a failed save reverts both the map entry and the
        // target's inventory.
        byId.put(graveId, restored);
        try {
            saveChecked();
        } catch (GravePersistenceException exception) {
            byId.put(graveId, record);
            restoreInventory(target, inventoryBefore);
            plugin.getLogger().log(Level.SEVERE,
                    "Failed to persist staff backup restoration for grave " + graveId + ". Target inventory was rolled back.",
                    exception);
            send(target, "Staff backup recovery could not be saved safely and was rolled back.", NamedTextColor.RED);
            return false;
        }

        send(target, "Staff restored the " + settings.staffBackupRetentionHours() + "-hour death backup for grave " + graveId + ".", NamedTextColor.GREEN);
        return true;
    }

    private boolean tryRecoverInternal(UUID graveId, Player actor, boolean forceAdminBypass) {
        GraveRecord record = byId.get(graveId);
        if (record == null) {
            send(actor, "No recoverable grave found.", NamedTextColor.RED);
            return false;
        }
        if (record.isRecovered()) {
            send(actor, "This grave has already been recovered.", NamedTextColor.YELLOW);
            return false;
        }
        if (record.getContents().isEmpty()) {
            send(actor, "There are no items to recover from this grave.", NamedTextColor.YELLOW);
            return false;
        }

        // The force flag covers admin recovery; otherwise the configured permission decides.
        boolean adminBypass = forceAdminBypass || actor.hasPermission(settings.adminBypassPermission());
        if (!adminBypass) {
            if (settings.ownerOnly() && !actor.getUniqueId().equals(record.getOwnerId())) {
                send(actor, "You do not own this grave.", NamedTextColor.RED);
                return false;
            }
            // Both world checks compare names case-insensitively; requireNearGrave repeats the
            // world check on its own, so it holds even when requireSameWorld is off.
            if (settings.requireSameWorld() && !actor.getWorld().getName().equalsIgnoreCase(record.getWorld())) {
                send(actor, "You must be in world " + record.getWorld() + " to recover this grave.", NamedTextColor.RED);
                return false;
            }
            if (settings.requireNearGrave()) {
                if (!actor.getWorld().getName().equalsIgnoreCase(record.getWorld())) {
                    send(actor, "You must be in world " + record.getWorld() + " to recover this grave.", NamedTextColor.RED);
                    return false;
                }
                double maxDistance = settings.maxRecoveryDistance();
                Location here = actor.getLocation();
                double dx = here.getX() - (record.getX() + 0.5);
                double dy = here.getY() - (record.getY() + 0.5);
                double dz = here.getZ() - (record.getZ() + 0.5);
                // Distance is measured from the block centre and compared squared. For example,
                // with a maximum of 5 (25 squared), offsets 3,0,4 give 25 and pass, while 3,1,4
                // give 26 and fail.
                if ((dx * dx + dy * dy + dz * dz) > (maxDistance * maxDistance)) {
                    send(actor, "You must be near your grave to recover (" + maxDistance + "m).", NamedTextColor.RED);
                    return false;
                }
            }
        }

        // Snapshot used to roll the inventory back if a later save fails.
        ItemStack[] inventoryBefore = cloneInventory(actor.getInventory().getContents());
        List<ItemStack> remaining = new ArrayList<>();
        for (ItemStack stack : record.getContents()) {
            if (stack == null || stack.getAmount() <= 0) continue;
            // Every stack is tried even after one overflows, and all leftovers are collected.
            Map<Integer, ItemStack> leftovers = actor.getInventory().addItem(stack.clone());
            if (!leftovers.isEmpty()) for (ItemStack leftover : leftovers.values()) remaining.add(leftover.clone());
        }

        // When overflow stays in the grave, the record keeps only the leftovers and remains
        // recoverable, and its marker is left in place.
        if (!remaining.isEmpty() && !settings.dropOverflowAtGrave()) {
            GraveRecord partial = record.toBuilder().contents(remaining).build();
            byId.put(record.getGraveId(), partial);
            try {
                saveChecked();
            } catch (GravePersistenceException exception) {
                byId.put(record.getGraveId(), record);
                restoreInventory(actor, inventoryBefore);
                plugin.getLogger().log(Level.SEVERE,
                        "Failed to persist partial recovery for grave " + record.getGraveId() + ". Player inventory was rolled back and the grave remains authoritative.",
                        exception);
                send(actor, "Your grave could not be saved safely. Recovery was rolled back.", NamedTextColor.RED);
                return false;
            }
            send(actor, "Recovered what fits. Remaining items stay protected in your grave.", NamedTextColor.GREEN);
            return true;
        }

        // Otherwise the record is closed as recovered, with any leftovers as contents. It is saved
        // before the marker is removed or anything is dropped, so a failed save rolls back without
        // changes to the world.
        GraveRecord recovered = record.toBuilder().recovered(true).contents(remaining).build();
        byId.put(record.getGraveId(), recovered);
        try {
            saveChecked();
        } catch (GravePersistenceException exception) {
            byId.put(record.getGraveId(), record);
            restoreInventory(actor, inventoryBefore);
            plugin.getLogger().log(Level.SEVERE,
                    "Failed to persist recovery state for grave " + record.getGraveId() + ". Player inventory was rolled back and the grave remains authoritative.",
                    exception);
            send(actor, "Your grave could not be saved safely. Recovery was rolled back.", NamedTextColor.RED);
            return false;
        }

        markerPlacer.cleanupMarker(record);

        if (!remaining.isEmpty()) {
            World w = Bukkit.getWorld(record.getWorld());
            if (w == null) {
                plugin.getLogger().severe("Grave " + record.getGraveId() + " was recovered with overflow configured to drop, but world '" + record.getWorld() + "' is unavailable. The recovered record remains on disk for operator evidence instead of silently pretending overflow delivery succeeded.");
                // Returning early skips the pruning below, so the recovered record and its
                // undelivered leftovers stay indexed.
                return true;
            }
            Location drop = new Location(w, record.getX() + 0.5, record.getY() + 0.5, record.getZ() + 0.5);
            for (ItemStack stack : remaining) {
                if (stack == null || stack.getAmount() <= 0) continue;
                w.dropItemNaturally(drop, stack.clone());
            }
            send(actor, "Recovered your grave. Overflow was dropped at the grave location.", NamedTextColor.GREEN);
        } else {
            send(actor, "Recovered your grave at " + record.getWorld() + " @ ("
                    + record.getX() + "," + record.getY() + "," + record.getZ() + ").", NamedTextColor.GREEN);
        }

        // Pruning is a second save after the recovery is committed; its failure is only logged,
        // and the player keeps the items.
        if (!hasRetainedBackup(recovered, System.currentTimeMillis())) {
            removeFromIndexes(recovered);
            try {
                saveChecked();
            } catch (GravePersistenceException exception) {
                plugin.getLogger().log(Level.SEVERE,
                        "Grave " + record.getGraveId() + " was recovered safely, but its final record pruning save failed.",
                exception);
            }
        }
        return true;
    }

    private static boolean hasRetainedBackup(GraveRecord record, long now) {
        // Unlike hasAvailableBackup, this ignores backupRestored, so a record whose backup was
        // already restored is still kept until the backup's expiry time.
        return record != null && !record.getBackupContents().isEmpty() && record.getBackupExpiresAt() > now;
    }

    /**
     * Keeps only non-null, positive-amount stacks, each cloned.
     */
    private static List<ItemStack> cloneItems(List<ItemStack> contents) {
        List<ItemStack> clone = new ArrayList<>();
        for (ItemStack stack : contents) {
            if (stack != null && stack.getAmount() > 0) clone.add(stack.clone());
        }
        return clone;
    }

    /**
     * Copies slot for slot and keeps null slots, so setContents later puts every item back in its
     * original position.
     */
    private static ItemStack[] cloneInventory(ItemStack[] contents) {
        ItemStack[] clone = new ItemStack[contents.length];
        for (int i = 0; i < contents.length; i++) clone[i] = contents[i] == null ? null : contents[i].clone();
        return clone;
    }

    private static void restoreInventory(Player player, ItemStack[] contents) {
        // Clones again so the caller's snapshot stays reusable; updateInventory pushes the change
        // to the client.
        player.getInventory().setContents(cloneInventory(contents));
        player.updateInventory();
    }

    private static void send(Player player, String message, NamedTextColor color) {
        player.sendMessage(Component.text(message, color));
    }

    /**
     * Saves every record in byId, whatever its state. It throws instead of logging, so each caller
     * decides how to roll back.
     */
    public void saveChecked() throws GravePersistenceException {
        repository.save(byId.values());
    }

    private void indexLoadedRecord(GraveRecord record) {
        // Records without a grave or owner id are skipped, since both maps key on them.
        if (record == null || record.getGraveId() == null || record.getOwnerId() == null) return;
        long now = System.currentTimeMillis();
        boolean retainedBackup = hasRetainedBackup(record, now);
        // Uses the same closing rules as cleanupExpired, so records the sweep would delete are not
        // reloaded.
        if (record.isRecovered() && !retainedBackup) return;
        if (record.isExpired() && record.getContents().isEmpty() && !retainedBackup) return;
        index(record);
    }

    private void index(GraveRecord record) {
        byId.put(record.getGraveId(), record);
        // Nothing checks for an id already in the owner's list; here ids come from loaded records
        // or a fresh random UUID.
        byOwner.computeIfAbsent(record.getOwnerId(), ignored -> new ArrayList<>()).add(record.getGraveId());
    }

    private void removeFromIndexes(GraveRecord record) {
        byId.remove(record.getGraveId());
        List<UUID> ownerGraves = byOwner.get(record.getOwnerId());
        if (ownerGraves == null) return;
        ownerGraves.removeIf(record.getGraveId()::equals);
        // An owner's list is dropped once empty, so byOwner keeps no keys for owners without
        // graves.
        if (ownerGraves.isEmpty()) byOwner.remove(record.getOwnerId());
    }

    /**
     * A linear scan over all records that returns the first recoverable, placed marker at these
     * coordinates; the world name is compared case-insensitively.
     */
    private GraveRecord findActiveByMarkerLocation(World world, int x, int y, int z) {
        for (GraveRecord record : byId.values()) {
            if (!isRecoverableRecord(record) || !record.isMarkerPlaced()) continue;
            if (record.getMarkerWorld() == null || !record.getMarkerWorld().equalsIgnoreCase(world.getName())) continue;
            if (record.getMarkerX() == x && record.getMarkerY() == y && record.getMarkerZ() == z) return record;
        }
        return null;
    }

    private static boolean matchesMarkerLocation(GraveRecord record, Block block) {
        return record.getMarkerWorld() != null
                && record.getMarkerWorld().equalsIgnoreCase(block.getWorld().getName())
                && record.getMarkerX() == block.getX()
                && record.getMarkerY() == block.getY()
                && record.getMarkerZ() == block.getZ();
    }

    /**
     * The expired flag is not checked, so expired graves that keep their contents stay
     * recoverable.
     */
    private static boolean isRecoverableRecord(GraveRecord record) {
        return record != null && !record.isRecovered() && !record.getContents().isEmpty();
    }
}
