/*
 * Puts a player-head marker at a death location, tags it with the grave's identity, and later
 * removes it or its glowing display companion. place records the replaced block in the
 * GraveRecord.Builder before changing anything, then writes and verifies the tags. On any failure
 * it restores that snapshot and marks the builder as having no marker. Cleanup and glow handling
 * go through GraveMarkerIdentity, so only blocks and entities still tagged with the record's grave
 * id are touched.
 */
package com.fenrorel.graves.grave;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.fenrorel.graves.config.GraveSettings;

import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Skull;
import org.bukkit.block.TileState;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Places and removes the optional in-world marker.
 *
 * <p>If the real tile entity cannot be tagged, the replaced block is restored
 * and no marker is recorded.</p>
 */
public final class GraveMarkerPlacer {
    private final JavaPlugin plugin;
    private final GraveSettings settings;
    private final GraveKeys keys;
    private final GraveMarkerIdentity identity;

    public GraveMarkerPlacer(JavaPlugin plugin,
            GraveSettings settings,
            GraveKeys keys,
            GraveMarkerIdentity identity) {
        this.plugin = plugin;
        this.settings = settings;
        this.keys = keys;
        this.identity = identity;
    }

    /**
     * Returns true only when a head stands at the target and reading its tags back from the world
     * yields this grave's id; every false path sets markerPlaced and markerTagged to false. The
     * builder is built several times because each intermediate record carries what the next step
     * needs: first the death coordinates, then the snapshot for restoring, then the ids for
     * tagging.
     */
    public boolean place(PlayerContext deceased, GraveRecord.Builder builder) {
        World world = deceased.world();
        GraveRecord initial = builder.build();
        int x = initial.getDeathX();
        int y = initial.getDeathY();
        int z = initial.getDeathZ();
        // The height range is half-open: y equal to getMinHeight is valid, while y equal to
        // getMaxHeight lies outside the world and nothing is changed.
        if (y < world.getMinHeight() || y >= world.getMaxHeight()) {
            builder.markerPlaced(false).markerTagged(false).virtualOnly(false);
            return false;
        }

        Block target = resolveMarkerTarget(world, x, y, z);
        // A block entity, such as another grave's head or a chest, holds data that the snapshot
        // below cannot restore, so it is never replaced and the vanilla drops stand.
        if (target.getState() instanceof TileState) {
            builder.markerPlaced(false).markerTagged(false).virtualOnly(false);
            return false;
        }
        // The snapshot must be in the builder before setType, because every restore path reads it
        // back through builder.build().
        builder.replacedBlockMaterial(target.getType().name());
        builder.replacedBlockData(target.getBlockData().getAsString());

        try {
            // Physics is off so neighbouring blocks do not react to the head before it is verified
            // or rolled back.
            target.setType(Material.PLAYER_HEAD, false);
            if (!(target.getState() instanceof Skull skull)) {
                restoreSnapshot(target, builder.build());
                builder.markerPlaced(false).markerTagged(false).virtualOnly(false);
                return false;
            }

            if (deceased.profile() != null) {
                skull.setPlayerProfile(deceased.profile());
            }

            GraveRecord recordForTags = builder.build();
            PersistentDataContainer pdc = skull.getPersistentDataContainer();
            pdc.set(keys.graveId(), PersistentDataType.STRING, recordForTags.getGraveId().toString());
            pdc.set(keys.ownerId(), PersistentDataType.STRING, recordForTags.getOwnerId().toString());
            pdc.set(keys.createdAt(), PersistentDataType.LONG, recordForTags.getCreatedAt());
            pdc.set(keys.expiresAt(), PersistentDataType.LONG, recordForTags.getExpiresAt());
            // The forced update without physics writes the tagged state to the world. Verification
            // then re-reads the live block rather than trusting the return value alone, which
            // catches a head that was replaced or lost its tags.
            boolean updated = skull.update(true, false);
            boolean verified = updated
                    && target.getType() == Material.PLAYER_HEAD
                    && identity.belongsTo(target, recordForTags.getGraveId());
            if (!verified) {
                restoreSnapshot(target, builder.build());
                builder.markerPlaced(false).markerTagged(false).virtualOnly(false);
                return false;
            }

            // The stored coordinates are those of the target, which differ from the death
            // coordinates when the lava scan moved upward.
            builder.markerWorld(world.getName())
                    .markerX(target.getX())
                    .markerY(target.getY())
                    .markerZ(target.getZ())
                    .markerPlaced(true)
                    .markerTagged(true)
                    .supportPlaced(false)
                    .virtualOnly(false);
            return true;
        } catch (RuntimeException exception) {
            // Any runtime failure after the snapshot is taken rolls the block back to its recorded
            // state before the warning is logged.
            restoreSnapshot(target, builder.build());
            builder.markerPlaced(false).markerTagged(false).virtualOnly(false);
            plugin.getLogger().log(
                    Level.WARNING,
                    "Could not create an exact-location grave marker; vanilla drops must remain authoritative.",
                    exception);
            return false;
        }
    }

    /**
     * Chooses the marker block. For a death in lava, the first non-lava block
     * above the lava column is used when that block is air; otherwise the
     * death block itself is used.
     */
    private Block resolveMarkerTarget(World world, int deathX, int deathY, int deathZ) {
        Block deathBlock = world.getBlockAt(deathX, deathY, deathZ);
        if (deathBlock.getType() != Material.LAVA) {
            return deathBlock;
        }

        // Example: a death at y 60 with lava at 60 to 62 and air at 63 puts the marker at 63. If
        // 63 were stone, the lava block at 60 would be used instead. The loop stops at
        // getMaxHeight minus 1, so the candidate always lies inside the world.
        int scanY = deathY;
        while (scanY < world.getMaxHeight() - 1
                && world.getBlockAt(deathX, scanY, deathZ).getType() == Material.LAVA) {
            scanY++;
        }
        Block surfaceCandidate = world.getBlockAt(deathX, scanY, deathZ);
        if (surfaceCandidate.getType().isAir()) {
            return surfaceCandidate;
        }

        return deathBlock;
    }

    /** Removes only objects that still carry this exact grave identity. */
    public void cleanupMarker(GraveRecord record) {
        if (record == null) {
            return;
        }
        // A missing world ends cleanup early, including the glow cleanup at the end.
        World world = Bukkit.getWorld(record.getWorld());
        if (world == null) {
            return;
        }

        Block marker = world.getBlockAt(record.getX(), record.getY(), record.getZ());
        // The identity check keeps a stale record from restoring over a head that now belongs to
        // another grave or to no grave.
        if (record.isMarkerPlaced() && identity.belongsTo(marker, record.getGraveId())) {
            restoreSnapshot(marker, record);
        }

        // The support block is cleared to air, not restored, and only while its material name
        // still matches the recorded one, ignoring case.
        if (record.isSupportPlaced()) {
            Block below = marker.getRelative(BlockFace.DOWN);
            String supportMaterial = record.getSupportMaterial();
            if (supportMaterial != null && below.getType().name().equalsIgnoreCase(supportMaterial)) {
                below.setType(Material.AIR, false);
            }
        }
        cleanupGlowCompanions(world, record);
    }

    /**
     * Returns false when no display is recorded, when it is not found as an ItemDisplay, or when
     * its tags name another grave. True means the display was either removed or reset.
     */
    public boolean normalizeGlowCompanion(GraveRecord record) {
        if (record == null || record.getGlowEntityId() == null) {
            return false;
        }
        Entity entity = Bukkit.getEntity(record.getGlowEntityId());
        if (!(entity instanceof ItemDisplay display)) {
            return false;
        }
        if (!identity.belongsTo(display, record.getGraveId())) {
            return false;
        }

        World world = Bukkit.getWorld(record.getWorld());
        if (world != null && record.isMarkerPlaced()) {
            // Shifting by 4 gives the chunk index and floors negatives: x 37 is chunk 2 and x -1
            // is chunk -1. The block is read only when its chunk is already loaded.
            int chunkX = record.getX() >> 4;
            int chunkZ = record.getZ() >> 4;
            if (world.isChunkLoaded(chunkX, chunkZ)) {
                Block marker = world.getBlockAt(record.getX(), record.getY(), record.getZ());
                if (marker.getType() == Material.PLAYER_HEAD) {
                    // The placed head serves as the marker, so the glow display is no longer needed.
                    display.remove();
                    return true;
                }
            }
        }

        normalizeGlowDisplay(display);
        return true;
    }

    /**
     * Sets a display to fixed orientation, glowing, invulnerable, silent and free of gravity.
     * Repeating the call changes nothing further, and null is a no-op.
     */
    public void normalizeGlowDisplay(ItemDisplay display) {
        if (display == null) {
            return;
        }
        display.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.FIXED);
        display.setBillboard(Display.Billboard.FIXED);
        display.setRotation(0F, 0F);
        display.setGlowing(true);
        display.setInvulnerable(true);
        display.setSilent(true);
        display.setGravity(false);
    }

    /**
     * First removes the recorded entity by UUID. It then sweeps a box extending 2 blocks each way
     * from the block centre for any other Display carrying this grave id, so duplicates, or a
     * display whose UUID was never recorded, are removed too.
     */
    public void cleanupGlowCompanions(World world, GraveRecord record) {
        UUID glowId = record.getGlowEntityId();
        if (glowId != null) {
            Entity exact = Bukkit.getEntity(glowId);
            if (exact != null && identity.belongsTo(exact, record.getGraveId())) {
                exact.remove();
            }
        }
        Location base = new Location(world, record.getX() + 0.5D, record.getY() + 0.5D, record.getZ() + 0.5D);
        for (Entity entity : world.getNearbyEntities(base, 2D, 2D, 2D)) {
            if (!(entity instanceof Display) || !identity.belongsTo(entity, record.getGraveId())) {
                continue;
            }
            entity.remove();
        }
    }

    /**
     * Spawns an ItemDisplay showing the deceased's head just above the marker centre, tags it with
     * the grave and owner ids, and stores its UUID and type in the builder. If anything fails
     * after spawning, the entity is removed before the exception propagates.
     */
    private void spawnGlowCompanion(GraveRecord.Builder builder,
            Block marker,
            PlayerProfile playerProfile) {
        World world = marker.getWorld();
        Location location = new Location(
                world,
                marker.getX() + 0.5D,
                marker.getY() + 0.60D,
                marker.getZ() + 0.5D);
        Entity spawned = world.spawnEntity(location, EntityType.ITEM_DISPLAY);
        if (!(spawned instanceof ItemDisplay display)) {
            spawned.remove();
            throw new IllegalStateException("Paper did not return ItemDisplay for ITEM_DISPLAY spawn.");
        }
        try {
            ItemStack visualHead = new ItemStack(Material.PLAYER_HEAD, 1);
            if (visualHead.getItemMeta() instanceof SkullMeta skullMeta && playerProfile != null) {
                skullMeta.setPlayerProfile(playerProfile);
                visualHead.setItemMeta(skullMeta);
            }
            display.setItemStack(visualHead);
            normalizeGlowDisplay(display);

            GraveRecord identityRecord = builder.build();
            PersistentDataContainer pdc = display.getPersistentDataContainer();
            pdc.set(keys.graveId(), PersistentDataType.STRING, identityRecord.getGraveId().toString());
            pdc.set(keys.ownerId(), PersistentDataType.STRING, identityRecord.getOwnerId().toString());
            builder.glowEntityId(display.getUniqueId()).glowEntityType(EntityType.ITEM_DISPLAY.name());
        } catch (RuntimeException exception) {
            display.remove();
            throw exception;
        }
    }

    /**
     * Restores the recorded block. A blank or unrecognised material name becomes air, and block
     * data that fails to parse leaves only the material in place, with a warning.
     */
    private void restoreSnapshot(Block target, GraveRecord snapshot) {
        String materialName = snapshot.getReplacedBlockMaterial();
        if (materialName == null || materialName.isBlank()) {
            target.setType(Material.AIR, false);
            return;
        }
        Material material = Material.matchMaterial(materialName);
        if (material == null) {
            target.setType(Material.AIR, false);
            return;
        }
        target.setType(material, false);
        String blockData = snapshot.getReplacedBlockData();
        if (blockData == null || blockData.isBlank()) {
            return;
        }
        try {
            // setType has already placed the material, so a parse failure here still leaves the
            // right block type in the world.
            target.setBlockData(Bukkit.createBlockData(blockData), false);
        } catch (IllegalArgumentException exception) {
            plugin.getLogger().warning("Could not restore exact block data '" + blockData
                    + "' at " + target.getWorld().getName()
                    + " (" + target.getX() + "," + target.getY() + "," + target.getZ()
                    + "); restored material " + material + " only.");
        }
    }

    /**
     * The profile may be null, in which case place leaves the head without a profile. The world is
     * required and is checked in the compact constructor.
     */
    public record PlayerContext(World world, PlayerProfile profile) {
        public PlayerContext(World world) {
            this(world, null);
        }

        public PlayerContext {
            if (world == null) {
                throw new IllegalArgumentException("world must not be null");
            }
        }
    }
}
