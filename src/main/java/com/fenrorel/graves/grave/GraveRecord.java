/*
 * Holds one grave as an immutable snapshot: the owner, where they died, where the marker sits if
 * one was placed, status flags, the stored items and the state of a backup copy of those items.
 * Instances are built through the nested Builder, read from a Bukkit ConfigurationSection with
 * fromSection, written back with toSection, and changed by copying into a builder with toBuilder
 * and building again. Older saves have only world/x/y/z keys, so the constructor derives the death
 * and marker positions from those when the newer death_* and marker_* values are absent. The plain
 * location getters and the legacy keys written by toSection report the marker position when a
 * marker was placed in a known world, and the death position otherwise.
 */
package com.fenrorel.graves.grave;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;

/**
 * All fields are final and both item lists are unmodifiable copies, but the ItemStack objects
 * inside them are shared with whoever supplied them, since List.copyOf copies only the list.
 */
public final class GraveRecord {
    private final UUID graveId;
    private final UUID ownerId;
    private final String ownerName;
    private final String deathWorld;
    private final int deathX;
    private final int deathY;
    private final int deathZ;
    private final String markerWorld;
    private final int markerX;
    private final int markerY;
    private final int markerZ;
    private final long createdAt;
    private final long expiresAt;
    private final boolean markerPlaced;
    private final boolean markerTagged;
    private final boolean supportPlaced;
    private final boolean virtualOnly;
    private final boolean recovered;
    private final boolean expired;
    private final String supportMaterial;
    private final List<ItemStack> contents;
    private final long backupExpiresAt;
    private final boolean backupRestored;
    private final long backupRestoredAt;
    private final UUID backupRestoredTo;
    private final String backupRestoredToName;
    private final List<ItemStack> backupContents;
    private final UUID glowEntityId;
    private final String glowEntityType;
    private final String replacedBlockMaterial;
    private final String replacedBlockData;

    /**
     * Resolves each location field in a fixed order: the death values first, then the marker
     * values, because a marker coordinate with no other source falls back to this.deathX/Y/Z. For
     * example, a builder given only world("w"), x(10), y(70), z(-3) and markerPlaced(false) yields
     * death (w,10,70,-3), a null marker world and marker coordinates equal to the death
     * coordinates.
     */
    private GraveRecord(Builder builder) {
        this.graveId = builder.graveId;
        this.ownerId = builder.ownerId;
        this.ownerName = builder.ownerName;
        // The legacy world stands in for the death world, and "world" is the last resort when
        // neither was supplied.
        String legacyWorld = builder.world != null ? builder.world : "world";
        // A deathWorld(null) call marks the value as set, but it is still ignored here so the
        // death world is never null.
        this.deathWorld = (builder.deathWorldSet && builder.deathWorld != null) ? builder.deathWorld : legacyWorld;
        this.deathX = builder.deathXSet ? builder.deathX : builder.x;
        this.deathY = builder.deathYSet ? builder.deathY : builder.y;
        this.deathZ = builder.deathZSet ? builder.deathZ : builder.z;
        String resolvedMarkerWorld = null;
        // The marker world is taken from the legacy world only when a marker was placed; otherwise
        // it stays null, which makes hasMarkerCoords false.
        if (builder.markerWorldSet && builder.markerWorld != null) {
            resolvedMarkerWorld = builder.markerWorld;
        } else if (builder.markerPlaced && builder.world != null) {
            resolvedMarkerWorld = builder.world;
        }
        this.markerWorld = resolvedMarkerWorld;
        // Marker coordinates come from an explicit value, then from the legacy x/y/z if a marker
        // was placed, then from the death position; with markerPlaced true and only x(5) given,
        // markerX is 5.
        this.markerX = builder.markerXSet ? builder.markerX : (builder.markerPlaced ? builder.x : this.deathX);
        this.markerY = builder.markerYSet ? builder.markerY : (builder.markerPlaced ? builder.y : this.deathY);
        this.markerZ = builder.markerZSet ? builder.markerZ : (builder.markerPlaced ? builder.z : this.deathZ);
        this.createdAt = builder.createdAt;
        this.expiresAt = builder.expiresAt;
        this.markerPlaced = builder.markerPlaced;
        this.markerTagged = builder.markerTagged;
        this.supportPlaced = builder.supportPlaced;
        this.virtualOnly = builder.virtualOnly;
        this.recovered = builder.recovered;
        this.expired = builder.expired;
        this.supportMaterial = builder.supportMaterial;
        // List.copyOf gives an unmodifiable list and throws NullPointerException if the builder's
        // list holds a null element, so build fails on such input.
        this.contents = List.copyOf(builder.contents);
        this.backupExpiresAt = builder.backupExpiresAt;
        this.backupRestored = builder.backupRestored;
        this.backupRestoredAt = builder.backupRestoredAt;
        this.backupRestoredTo = builder.backupRestoredTo;
        this.backupRestoredToName = builder.backupRestoredToName;
        this.backupContents = List.copyOf(builder.backupContents);
        this.glowEntityId = builder.glowEntityId;
        this.glowEntityType = builder.glowEntityType;
        this.replacedBlockMaterial = builder.replacedBlockMaterial;
        this.replacedBlockData = builder.replacedBlockData;
    }

    public UUID getGraveId() {
        return graveId;
    }

    public UUID getOwnerId() {
        return ownerId;
    }

    public String getOwnerName() {
        return ownerName;
    }

    /**
     * Effective location: the marker world when a marker exists in a known world, otherwise the
     * death world; with markerPlaced true but a null marker world, the death values are used.
     */
    public String getWorld() {
        return hasMarkerCoords() ? markerWorld : deathWorld;
    }

    /**
     * Uses the same marker-or-death choice as getWorld, so getWorld, getX, getY and getZ always
     * describe the same location.
     */
    public int getX() {
        return hasMarkerCoords() ? markerX : deathX;
    }

    public int getY() {
        return hasMarkerCoords() ? markerY : deathY;
    }

    public int getZ() {
        return hasMarkerCoords() ? markerZ : deathZ;
    }

    public String getDeathWorld() {
        return deathWorld;
    }

    public int getDeathX() {
        return deathX;
    }

    public int getDeathY() {
        return deathY;
    }

    public int getDeathZ() {
        return deathZ;
    }

    /**
     * Tests only markerPlaced, not the world, so a placed marker with no recorded world returns
     * null here.
     */
    public String getMarkerWorld() {
        return markerPlaced ? markerWorld : null;
    }

    /**
     * Unlike getX, this checks only markerPlaced, so a placed marker with a null world still
     * returns the stored markerX while getX returns deathX.
     */
    public int getMarkerX() {
        return markerPlaced ? markerX : deathX;
    }

    public int getMarkerY() {
        return markerPlaced ? markerY : deathY;
    }

    public int getMarkerZ() {
        return markerPlaced ? markerZ : deathZ;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public boolean isMarkerPlaced() {
        return markerPlaced;
    }

    public boolean isMarkerTagged() {
        return markerTagged;
    }

    public boolean isSupportPlaced() {
        return supportPlaced;
    }

    public boolean isVirtualOnly() {
        return virtualOnly;
    }

    public boolean isRecovered() {
        return recovered;
    }

    public boolean isExpired() {
        return expired;
    }

    public String getSupportMaterial() {
        return supportMaterial;
    }

    /**
     * The returned list is unmodifiable; any add or remove throws UnsupportedOperationException,
     * so edits go through toBuilder and contents.
     */
    public List<ItemStack> getContents() {
        return contents;
    }

    public long getBackupExpiresAt() {
        return backupExpiresAt;
    }

    public boolean isBackupRestored() {
        return backupRestored;
    }

    public long getBackupRestoredAt() {
        return backupRestoredAt;
    }

    public UUID getBackupRestoredTo() {
        return backupRestoredTo;
    }

    public String getBackupRestoredToName() {
        return backupRestoredToName;
    }

    /**
     * Unmodifiable in the same way as getContents.
     */
    public List<ItemStack> getBackupContents() {
        return backupContents;
    }

    public UUID getGlowEntityId() {
        return glowEntityId;
    }

    public String getGlowEntityType() {
        return glowEntityType;
    }

    public String getReplacedBlockMaterial() {
        return replacedBlockMaterial;
    }

    public String getReplacedBlockData() {
        return replacedBlockData;
    }

    /**
     * Uses only the explicit death and marker setters, so the legacy world/x/y/z inputs stay unset
     * and the values rebuild as they are. A null markerWorld is passed through as set-but-null;
     * the constructor then finds no legacy world and the marker world stays null. Both item lists
     * are copied into fresh ArrayLists, so the new builder can change them without affecting this
     * record.
     */
    public Builder toBuilder() {
        return new Builder()
            .graveId(graveId)
            .ownerId(ownerId)
            .ownerName(ownerName)
            .deathWorld(deathWorld)
            .deathX(deathX)
            .deathY(deathY)
            .deathZ(deathZ)
            .markerWorld(markerWorld)
            .markerX(markerX)
            .markerY(markerY)
            .markerZ(markerZ)
            .markerTagged(markerTagged)
            .createdAt(createdAt)
            .expiresAt(expiresAt)
            .markerPlaced(markerPlaced)
            .supportPlaced(supportPlaced)
            .virtualOnly(virtualOnly)
            .recovered(recovered)
            .expired(expired)
            .supportMaterial(supportMaterial)
            .contents(new ArrayList<>(contents))
            .backupExpiresAt(backupExpiresAt)
            .backupRestored(backupRestored)
            .backupRestoredAt(backupRestoredAt)
            .backupRestoredTo(backupRestoredTo)
            .backupRestoredToName(backupRestoredToName)
            .backupContents(new ArrayList<>(backupContents))
            .glowEntityId(glowEntityId)
            .glowEntityType(glowEntityType)
            .replacedBlockMaterial(replacedBlockMaterial)
            .replacedBlockData(replacedBlockData);
    }

    /**
     * Mutable and used by one caller at a time; every setter returns the builder for chaining. The
     * *Set flags record which explicit death and marker values were given, so an explicit 0 can be
     * told apart from a field that was never set.
     */
    public static final class Builder {
        private UUID graveId;
        private UUID ownerId;
        private String ownerName;
        /**
         * Legacy location from older saves, read only as a fallback by the constructor.
         */
        private String world;
        private int x;
        private int y;
        private int z;
        private String deathWorld;
        private int deathX;
        private int deathY;
        private int deathZ;
        private String markerWorld;
        private int markerX;
        private int markerY;
        private int markerZ;
        private boolean deathWorldSet;
        private boolean deathXSet;
        private boolean deathYSet;
        private boolean deathZSet;
        private boolean markerWorldSet;
        private boolean markerXSet;
        private boolean markerYSet;
        private boolean markerZSet;
        private boolean markerPlaced;
        private boolean markerTagged;
        private long createdAt;
        private long expiresAt;
        private boolean supportPlaced;
        private boolean virtualOnly;
        private boolean recovered;
        private boolean expired;
        private String supportMaterial;
        private List<ItemStack> contents = new ArrayList<>();
        private long backupExpiresAt;
        private boolean backupRestored;
        private long backupRestoredAt;
        private UUID backupRestoredTo;
        private String backupRestoredToName;
        private List<ItemStack> backupContents = new ArrayList<>();
        private UUID glowEntityId;
        private String glowEntityType;
        private String replacedBlockMaterial;
        private String replacedBlockData;

        public Builder graveId(UUID value) {
            this.graveId = value;
            return this;
        }

        public Builder ownerId(UUID value) {
            this.ownerId = value;
            return this;
        }

        public Builder ownerName(String value) {
            this.ownerName = value;
            return this;
        }

        /**
         * Used for the death world when no explicit one was given, and for the marker world when
         * markerPlaced is true.
         */
        public Builder world(String value) {
            this.world = value;
            return this;
        }

        public Builder x(int value) {
            this.x = value;
            return this;
        }

        public Builder y(int value) {
            this.y = value;
            return this;
        }

        public Builder z(int value) {
            this.z = value;
            return this;
        }

        /**
         * Marks the death world as set even for null; the constructor still falls back when the
         * value is null.
         */
        public Builder deathWorld(String value) {
            this.deathWorld = value;
            this.deathWorldSet = true;
            return this;
        }

        public Builder deathX(int value) {
            this.deathX = value;
            this.deathXSet = true;
            return this;
        }

        public Builder deathY(int value) {
            this.deathY = value;
            this.deathYSet = true;
            return this;
        }

        public Builder deathZ(int value) {
            this.deathZ = value;
            this.deathZSet = true;
            return this;
        }

        /**
         * Marks the marker world as set even for null; a null value falls through to the legacy
         * world when markerPlaced is true.
         */
        public Builder markerWorld(String value) {
            this.markerWorld = value;
            this.markerWorldSet = true;
            return this;
        }

        public Builder markerX(int value) {
            this.markerX = value;
            this.markerXSet = true;
            return this;
        }

        public Builder markerY(int value) {
            this.markerY = value;
            this.markerYSet = true;
            return this;
        }

        public Builder markerZ(int value) {
            this.markerZ = value;
            this.markerZSet = true;
            return this;
        }

        public Builder markerTagged(boolean value) {
            this.markerTagged = value;
            return this;
        }

        public Builder createdAt(long value) {
            this.createdAt = value;
            return this;
        }

        public Builder expiresAt(long value) {
            this.expiresAt = value;
            return this;
        }

        /**
         * Decides whether the legacy x/y/z and world also serve as the marker position when no
         * explicit marker values are set.
         */
        public Builder markerPlaced(boolean value) {
            this.markerPlaced = value;
            return this;
        }

        public Builder supportPlaced(boolean value) {
            this.supportPlaced = value;
            return this;
        }

        public Builder virtualOnly(boolean value) {
            this.virtualOnly = value;
            return this;
        }

        public Builder recovered(boolean value) {
            this.recovered = value;
            return this;
        }

        public Builder expired(boolean value) {
            this.expired = value;
            return this;
        }

        public Builder supportMaterial(String value) {
            this.supportMaterial = value;
            return this;
        }

        /**
         * Keeps the caller's list by reference, so later changes to it before build() are seen;
         * build() makes the immutable copy. Null becomes an empty list.
         */
        public Builder contents(List<ItemStack> value) {
            this.contents = value == null ? new ArrayList<>() : value;
            return this;
        }

        public Builder backupExpiresAt(long value) {
            this.backupExpiresAt = value;
            return this;
        }

        public Builder backupRestored(boolean value) {
            this.backupRestored = value;
            return this;
        }

        public Builder backupRestoredAt(long value) {
            this.backupRestoredAt = value;
            return this;
        }

        public Builder backupRestoredTo(UUID value) {
            this.backupRestoredTo = value;
            return this;
        }

        public Builder backupRestoredToName(String value) {
            this.backupRestoredToName = value;
            return this;
        }

        /**
         * Same rules as contents: null becomes an empty list and the copy is made only at build().
         */
        public Builder backupContents(List<ItemStack> value) {
            this.backupContents = value == null ? new ArrayList<>() : value;
            return this;
        }

        public Builder glowEntityId(UUID value) {
            this.glowEntityId = value;
            return this;
        }

        public Builder glowEntityType(String value) {
            this.glowEntityType = value;
            return this;
        }

        public Builder replacedBlockMaterial(String value) {
            this.replacedBlockMaterial = value;
            return this;
        }

        public Builder replacedBlockData(String value) {
            this.replacedBlockData = value;
            return this;
        }

        /**
         * Can be called more than once; each call takes its own copy of the current lists.
         */
        public GraveRecord build() {
            return new GraveRecord(this);
        }
    }

    /**
     * Returns null for a missing section. Bad or missing UUIDs are ignored, because
     * UUID.fromString throws on both and the catch swallows it, so the id, owner, glow entity and
     * restored-to fields can come back null.
     */
    public static GraveRecord fromSection(ConfigurationSection section) {
        if (section == null) {
            return null;
        }
        Builder builder = new Builder();
        try {
            builder.graveId(UUID.fromString(section.getString("id")));
        } catch (Exception ignored) {
        }
        try {
            builder.ownerId(UUID.fromString(section.getString("owner")));
        } catch (Exception ignored) {
        }
        // A missing owner name becomes an empty string, matching what toSection writes for a null
        // name.
        builder.ownerName(section.getString("owner_name", ""));
        // Defaults for sections without legacy keys: world "world", x 0, y 64, z 0.
        String legacyWorld = section.getString("world", "world");
        int legacyX = section.getInt("x", 0);
        int legacyY = section.getInt("y", 64);
        int legacyZ = section.getInt("z", 0);
        String deathWorld = section.getString("death_world", null);
        // contains() keeps absent keys as null so their builder setters are never called; an old
        // section with only x: 5 then gets deathX 5 through the constructor's fallback.
        Integer deathX = section.contains("death_x") ? section.getInt("death_x") : null;
        Integer deathY = section.contains("death_y") ? section.getInt("death_y") : null;
        Integer deathZ = section.contains("death_z") ? section.getInt("death_z") : null;
        String markerWorld = section.getString("marker_world", null);
        Integer markerX = section.contains("marker_x") ? section.getInt("marker_x") : null;
        Integer markerY = section.contains("marker_y") ? section.getInt("marker_y") : null;
        Integer markerZ = section.contains("marker_z") ? section.getInt("marker_z") : null;
        // Only values present in the section are passed on, leaving the *Set flags false for the
        // rest.
        if (deathWorld != null) {
            builder.deathWorld(deathWorld);
        }
        if (deathX != null) {
            builder.deathX(deathX);
        }
        if (deathY != null) {
            builder.deathY(deathY);
        }
        if (deathZ != null) {
            builder.deathZ(deathZ);
        }
        if (markerWorld != null) {
            builder.markerWorld(markerWorld);
        }
        if (markerX != null) {
            builder.markerX(markerX);
        }
        if (markerY != null) {
            builder.markerY(markerY);
        }
        if (markerZ != null) {
            builder.markerZ(markerZ);
        }
        builder.world(legacyWorld)
            .x(legacyX)
            .y(legacyY)
            .z(legacyZ)
            .createdAt(section.getLong("created_at", System.currentTimeMillis()))
            .expiresAt(section.getLong("expires_at", 0L))
            .markerPlaced(section.getBoolean("marker_placed", false))
            .markerTagged(section.getBoolean("marker_tagged", false))
            .supportPlaced(section.getBoolean("support_placed", false))
            .virtualOnly(section.getBoolean("virtual", false))
            .recovered(section.getBoolean("recovered", false))
            .expired(section.getBoolean("expired", false))
            .supportMaterial(section.getString("support_material", "STONE"));
        // A missing or bad glow entity id leaves it null; the type string below is read separately
        // and may still be present.
        try {
            builder.glowEntityId(UUID.fromString(section.getString("glow_entity_id")));
        } catch (Exception ignored) {
        }
        builder.backupExpiresAt(section.getLong("backup_expires_at", 0L))
            .backupRestored(section.getBoolean("backup_restored", false))
            .backupRestoredAt(section.getLong("backup_restored_at", 0L))
            .backupRestoredToName(section.getString("backup_restored_to_name", null));
        try {
            builder.backupRestoredTo(UUID.fromString(section.getString("backup_restored_to")));
        } catch (Exception ignored) {
        }
        builder.glowEntityType(section.getString("glow_entity_type", null));
        builder.replacedBlockMaterial(section.getString("replaced_block_material", null));
        builder.replacedBlockData(section.getString("replaced_block_data", null));
        // Entries may already be ItemStacks, as Bukkit's YAML loader produces, or raw maps, which
        // go through ItemStack.deserialize. An entry that fails to deserialize or is of any other
        // type is dropped, so the loaded list can be shorter than the saved one.
        List<ItemStack> contents = new ArrayList<>();
        Object raw = section.get("contents");
        if (raw instanceof List<?> contentList) {
            for (Object value : contentList) {
                if (value instanceof ItemStack itemStack) {
                    contents.add(itemStack);
                } else if (value instanceof Map<?, ?> map) {
                    try {
                        // The cast is unchecked; a map whose keys are not strings fails inside
                        // deserialize and is caught here.
                        contents.add(ItemStack.deserialize((Map<String, Object>) map));
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
        // Backup items are parsed under the same rules as contents.
        List<ItemStack> backupContents = new ArrayList<>();
        Object rawBackup = section.get("backup_contents");
        if (rawBackup instanceof List<?> backupContentList) {
            for (Object value : backupContentList) {
                if (value instanceof ItemStack itemStack) {
                    backupContents.add(itemStack);
                } else if (value instanceof Map<?, ?> map) {
                    try {
                        backupContents.add(ItemStack.deserialize((Map<String, Object>) map));
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
        builder.contents(contents).backupContents(backupContents);
        return builder.build();
    }

    /**
     * Needs non-null graveId and ownerId, since both are turned into strings without a null check.
     * Writes both the legacy location keys and the explicit death and marker keys, so a newer
     * reader gets exact values and an older one still finds a location.
     */
    public void toSection(ConfigurationSection section) {
        section.set("id", graveId.toString());
        section.set("owner", ownerId.toString());
        section.set("owner_name", ownerName == null ? "" : ownerName);
        // The legacy keys hold the effective location, the same one getWorld and getX give.
        section.set("world", hasMarkerCoords() ? markerWorld : deathWorld);
        section.set("x", hasMarkerCoords() ? markerX : deathX);
        section.set("y", hasMarkerCoords() ? markerY : deathY);
        section.set("z", hasMarkerCoords() ? markerZ : deathZ);
        section.set("death_world", deathWorld);
        section.set("death_x", deathX);
        section.set("death_y", deathY);
        section.set("death_z", deathZ);
        // Without a usable marker these keys are set to null, which removes them in Bukkit. On
        // reload, contains() is false, so the marker falls back to the legacy keys and then to the
        // death position.
        section.set("marker_world", hasMarkerCoords() ? markerWorld : null);
        section.set("marker_x", hasMarkerCoords() ? markerX : null);
        section.set("marker_y", hasMarkerCoords() ? markerY : null);
        section.set("marker_z", hasMarkerCoords() ? markerZ : null);
        section.set("created_at", createdAt);
        section.set("expires_at", expiresAt);
        section.set("marker_placed", markerPlaced);
        section.set("marker_tagged", markerTagged);
        section.set("support_placed", supportPlaced);
        section.set("virtual", virtualOnly);
        section.set("recovered", recovered);
        section.set("expired", expired);
        section.set("support_material", supportMaterial);
        section.set("backup_expires_at", backupExpiresAt);
        section.set("backup_restored", backupRestored);
        section.set("backup_restored_at", backupRestoredAt);
        // The UUID is stored as a string, which fromSection parses back.
        section.set("backup_restored_to", backupRestoredTo == null ? null : backupRestoredTo.toString());
        section.set("backup_restored_to_name", backupRestoredToName);
        section.set("backup_contents", new ArrayList<>(backupContents));
        // These optional keys are written only when a value exists; when it is null the key
        // already in the section is left as it is.
        if (glowEntityId != null) {
            section.set("glow_entity_id", glowEntityId.toString());
        }
        // An empty type string is treated the same as no type and is not written.
        if (glowEntityType != null && !glowEntityType.isEmpty()) {
            section.set("glow_entity_type", glowEntityType);
        }
        if (replacedBlockMaterial != null) {
            section.set("replaced_block_material", replacedBlockMaterial);
        }
        if (replacedBlockData != null) {
            section.set("replaced_block_data", replacedBlockData);
        }
        // Written as a fresh list of ItemStacks, which Bukkit serialises itself; fromSection
        // accepts both the ItemStack and map forms when reading it back.
        section.set("contents", new ArrayList<>(contents));
    }

    /**
     * A marker counts only when it was placed and its world is known; every effective-location
     * choice and the marker keys in toSection depend on this test.
     */
    private boolean hasMarkerCoords() {
        return markerPlaced && markerWorld != null;
    }
}
