/*
 * Turns the plugin's FileConfiguration into one immutable settings value for the grave runtime.
 * load reads each key with its default, trims and drops blank world names and messages, and falls
 * back to DeathMessageDefaults when no message remains. It then hands everything to the compact
 * constructor, which copies the collections and rejects out-of-range numbers. A bad value
 * therefore fails the whole load with IllegalArgumentException instead of yielding partial
 * settings.
 */
package com.fenrorel.graves.config;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Immutable configuration snapshot consumed by the grave runtime.
 */
public record GraveSettings(
        boolean enabled,
        Set<String> disabledWorlds,
        boolean interactToRecover,
        boolean protectFromExplosions,
        boolean glowEnabled,
        boolean recoveryCommandEnabled,
        boolean requireSameWorld,
        boolean requireNearGrave,
        double maxRecoveryDistance,
        boolean dropOverflowAtGrave,
        long staffBackupRetentionHours,
        boolean ownerOnly,
        boolean preventBreaking,
        String adminBypassPermission,
        boolean expirationEnabled,
        long expirationMinutes,
        long cleanupIntervalTicks,
        boolean dropItemsOnExpire,
        boolean showCoordinatesOnDeath,
        boolean deathMessagesEnabled,
        List<String> deathMessages
) {
    /**
     * Runs for every construction, including direct ones that bypass load. Set.copyOf and
     * List.copyOf make the fields unmodifiable and throw NullPointerException on a null collection
     * or element. The minimums are inclusive: a retention of 48 hours passes and 47 throws, a
     * cleanup interval of 20 ticks passes and 19 throws, and a max distance of 0 passes.
     */
    public GraveSettings {
        disabledWorlds = Set.copyOf(disabledWorlds);
        deathMessages = List.copyOf(deathMessages);
        if (maxRecoveryDistance < 0D) {
            throw new IllegalArgumentException("graves.recovery.command.max-distance must be >= 0");
        }
        if (staffBackupRetentionHours < 48L) {
            throw new IllegalArgumentException("graves.recovery.staff-backup.retention-hours must be >= 48");
        }
        if (expirationMinutes < 1L) {
            throw new IllegalArgumentException("graves.expiration.minutes must be >= 1");
        }
        if (cleanupIntervalTicks < 20L) {
            throw new IllegalArgumentException("graves.expiration.cleanup-interval-ticks must be >= 20");
        }
        // A blank permission set in the configuration reaches this check unchanged and stops the
        // load rather than silently disabling the bypass.
        if (adminBypassPermission == null || adminBypassPermission.isBlank()) {
            throw new IllegalArgumentException("graves.protection.admin-bypass-permission must not be blank");
        }
    }

    public static GraveSettings load(FileConfiguration config) {
        // The set collapses duplicates after trimming, so " nether" and "nether" become one entry.
        LinkedHashSet<String> disabledWorlds = new LinkedHashSet<>();
        for (String world : config.getStringList("graves.disabled-worlds")) {
            if (world != null && !world.isBlank()) {
                disabledWorlds.add(world.trim());
            }
        }
        List<String> deathMessages = new ArrayList<>();
        for (String message : config.getStringList("graves.messages.death.messages")) {
            if (message != null && !message.isBlank()) {
                deathMessages.add(message.trim());
            }
        }
        // Applies only when every configured line was missing or blank. A single usable line
        // replaces the whole default catalogue rather than being added to it.
        if (deathMessages.isEmpty()) {
            deathMessages.addAll(DeathMessageDefaults.messages());
        }
        return new GraveSettings(
                config.getBoolean("graves.enabled", true),
                disabledWorlds,
                config.getBoolean("graves.marker.interact-to-recover", true),
                config.getBoolean("graves.marker.protect-from-explosions", true),
                config.getBoolean("graves.marker.glow-enabled", true),
                config.getBoolean("graves.recovery.command.enabled", true),
                config.getBoolean("graves.recovery.command.require-same-world", true),
                config.getBoolean("graves.recovery.command.require-near-grave", true),
                config.getDouble("graves.recovery.command.max-distance", 3.0D),
                config.getBoolean("graves.recovery.drop-overflow-at-grave", false),
                config.getLong("graves.recovery.staff-backup.retention-hours", 48L),
                config.getBoolean("graves.protection.owner-only", true),
                config.getBoolean("graves.protection.prevent-breaking", true),
                config.getString("graves.protection.admin-bypass-permission", "dratariagraves.admin"),
                config.getBoolean("graves.expiration.enabled", true),
                config.getLong("graves.expiration.minutes", 120L),
                config.getLong("graves.expiration.cleanup-interval-ticks", 1_200L),
                config.getBoolean("graves.expiration.drop-items-on-expire", false),
                config.getBoolean("graves.messages.show-coordinates-on-death", true),
                config.getBoolean("graves.messages.death.enabled", true),
                deathMessages
        );
    }

    /**
     * Matches exactly and case-sensitively against the names trimmed by load. The argument itself
     * is not trimmed, and null returns false rather than throwing.
     */
    public boolean isWorldDisabled(String worldName) {
        return worldName != null && disabledWorlds.contains(worldName);
    }
}
