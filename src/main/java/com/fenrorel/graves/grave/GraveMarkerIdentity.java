/*
 * Reads grave and owner UUIDs back from the tags on marker blocks and display entities, and
 * answers whether an object carries a given grave's id. Every failure path yields null: an
 * unsupported or null block, a missing tag, or text that is not a UUID. belongsTo turns that null
 * into false.
 */
package com.fenrorel.graves.grave;

import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.TileState;
import org.bukkit.entity.Entity;
import org.bukkit.persistence.PersistentDataType;

/**
 * Reads the persistent identity written on real grave markers.
 *
 * <p>The marker PersistentDataContainer is authoritative, so stale records
 * cannot remove an unrelated player head.</p>
 */
public final class GraveMarkerIdentity {
    private final GraveKeys keys;

    public GraveMarkerIdentity(GraveKeys keys) {
        this.keys = keys;
    }

    public UUID readGraveId(Block block) {
        if (!isSupportedMarker(block)) {
            return null;
        }
        if (block.getState() instanceof TileState tile) {
            return parseUuid(tile.getPersistentDataContainer().get(keys.graveId(), PersistentDataType.STRING));
        }
        return null;
    }

    public UUID readOwnerId(Block block) {
        if (!isSupportedMarker(block)) {
            return null;
        }
        if (block.getState() instanceof TileState tile) {
            return parseUuid(tile.getPersistentDataContainer().get(keys.ownerId(), PersistentDataType.STRING));
        }
        return null;
    }

    /**
     * Unlike the block readers there is no type check here, so any entity carrying the tag is
     * read.
     */
    public UUID readGraveId(Entity entity) {
        if (entity == null) {
            return null;
        }
        return parseUuid(entity.getPersistentDataContainer().get(keys.graveId(), PersistentDataType.STRING));
    }

    /**
     * The null graveId is rejected first so that an untagged block, whose read also yields null,
     * never counts as a match.
     */
    public boolean belongsTo(Block block, UUID graveId) {
        return graveId != null && graveId.equals(readGraveId(block));
    }

    public boolean belongsTo(Entity entity, UUID graveId) {
        return graveId != null && graveId.equals(readGraveId(entity));
    }

    public boolean isSupportedMarker(Block block) {
        if (block == null) {
            return false;
        }
        Material type = block.getType();
        return type == Material.PLAYER_HEAD || type == Material.ENDER_CHEST;
    }

    /**
     * Malformed text is treated like a missing tag, so callers never see the
     * IllegalArgumentException from a damaged tag.
     */
    private static UUID parseUuid(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
