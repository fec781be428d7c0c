/*
 * Reads and writes grave records as a YAML file, alongside a backup and a temporary sibling.
 * Loading accepts either a list of maps or a section keyed per grave, hands each entry to
 * GraveRecord.fromSection in its own configuration and rejects records missing identity fields.
 * Saving writes the list form with a meta block: first to the temporary file, then the old file is
 * copied to the backup, then the temporary file is moved over the data file. I/O and validation
 * failures surface as GravePersistenceException.
 */
package com.fenrorel.graves.persistence;

import com.fenrorel.graves.grave.GraveRecord;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public final class GraveRepository {
    /**
     * Written to meta.schema on each save; load does not read it.
     */
    private static final int SCHEMA_VERSION = 1;

    private final Path file;
    private final Path backupFile;
    private final Path tempFile;

    public GraveRepository(Path file) {
        this.file = file;
        // For graves.yml these become graves.yml.bak and graves.yml.tmp in the same directory.
        this.backupFile = file.resolveSibling(file.getFileName() + ".bak");
        this.tempFile = file.resolveSibling(file.getFileName() + ".tmp");
    }

    public List<GraveRecord> load() throws GravePersistenceException {
        // A missing file means no graves, not an error.
        if (!Files.exists(file)) return List.of();
        try {
            YamlConfiguration yaml = new YamlConfiguration();
            yaml.load(file.toFile());
            Object raw = yaml.get("graves");
            List<Map<String, Object>> entries = new ArrayList<>();
            // List form is what save writes; each element must be a map.
            if (raw instanceof List<?> list) {
                for (Object value : list) {
                    if (value instanceof Map<?, ?> map) {
                        entries.add(copyStringKeyMap(map));
                    } else {
                        throw new GravePersistenceException("graves.yml contains a non-map grave entry; refusing to guess at protected item ownership.");
                    }
                }
            } else if (raw instanceof ConfigurationSection section) {
                for (String key : section.getKeys(false)) {
                    ConfigurationSection graveSection = section.getConfigurationSection(key);
                    if (graveSection == null) {
                        throw new GravePersistenceException("graves.yml contains an invalid grave section at " + key + ".");
                    }
                    Map<String, Object> entry = new HashMap<>();
                    for (String field : graveSection.getKeys(false)) entry.put(field, graveSection.get(field));
                    entries.add(entry);
                }
            } else if (raw != null) {
                throw new GravePersistenceException("graves.yml has an unsupported graves root value.");
            }
            List<GraveRecord> records = new ArrayList<>(entries.size());
            for (Map<String, Object> entry : entries) {
                // A fresh configuration per entry keeps fromSection from seeing fields of other
                // graves or the meta block.
                YamlConfiguration isolated = new YamlConfiguration();
                for (Map.Entry<String, Object> field : entry.entrySet()) isolated.set(field.getKey(), field.getValue());
                GraveRecord record = GraveRecord.fromSection(isolated);
                // One invalid record fails the entire load, so a partial set of graves is never
                // returned.
                validateIdentity(record);
                records.add(record);
            }
            return List.copyOf(records);
        } catch (GravePersistenceException exception) {
            throw exception;
        } catch (Exception exception) {
            throw new GravePersistenceException("Could not load " + file.getFileName() + " safely.", exception);
        }
    }

    public void save(Iterable<GraveRecord> records) throws GravePersistenceException {
        try {
            Path parent = file.getParent();
            // Creates the data directory on first save.
            if (parent != null) Files.createDirectories(parent);
            YamlConfiguration yaml = new YamlConfiguration();
            yaml.set("meta.schema", SCHEMA_VERSION);
            yaml.set("meta.last_saved", System.currentTimeMillis());
            List<Map<String, Object>> serialized = new ArrayList<>();
            for (GraveRecord record : records) {
                validateIdentity(record);
                // Serialize into a throwaway section under a random key, then copy its fields out.
                String temporaryKey = UUID.randomUUID().toString();
                // A random UUID key avoids clashing with the meta and graves keys, and clearing it
                // afterward keeps it out of the written text.
                ConfigurationSection section = yaml.createSection(temporaryKey);
                record.toSection(section);
                Map<String, Object> entry = new HashMap<>();
                for (String key : section.getKeys(false)) entry.put(key, section.get(key));
                yaml.set(temporaryKey, null);
                serialized.add(entry);
            }
            yaml.set("graves", serialized);
            String data = yaml.saveToString();
            // The full text goes to the temp file first, so a failed write leaves the data file
            // untouched.
            Files.writeString(tempFile, data, StandardCharsets.UTF_8);
            // Only one backup generation is kept; each save overwrites it with the previous data
            // file.
            if (Files.exists(file)) Files.copy(file, backupFile, StandardCopyOption.REPLACE_EXISTING);
            try {
                // Where the filesystem supports it, an atomic move means readers see either the
                // old file or the new one, never a partial one.
                Files.move(tempFile, file, StandardCopyOption.REPLACE_EXISTING,
                           StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                // Fall back to a non-atomic replace.
                Files.move(tempFile, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (GravePersistenceException exception) {
            throw exception;
        } catch (IOException exception) {
            throw new GravePersistenceException("Could not save " + file.getFileName() + " safely.", exception);
        } finally {
            try {
                // Removes a leftover temp file after a failed write or move; delete errors are
                // swallowed so they do not mask the original exception.
                Files.deleteIfExists(tempFile);
            } catch (IOException ignored) {
                // If the move succeeded, the temp path no longer exists.
            }
        }
    }

    public Path file() {
        return file;
    }

    public Path backupFile() {
        return backupFile;
    }

    /**
     * Run on both load and save, so a record lacking a grave id, an owner id or a non-blank death
     * world is never read or written.
     */
    private static void validateIdentity(GraveRecord record) throws GravePersistenceException {
        if (record == null || record.getGraveId() == null || record.getOwnerId() == null) {
            throw new GravePersistenceException("A grave record is missing its grave UUID or owner UUID; refusing a lossy read/write.");
        }
        if (record.getDeathWorld() == null || record.getDeathWorld().isBlank()) {
            throw new GravePersistenceException("Grave " + record.getGraveId() + " is missing its death world.");
        }
    }

    /**
     * YAML allows non-string keys such as numbers; these are rejected rather than converted.
     */
    private static Map<String, Object> copyStringKeyMap(Map<?, ?> source) throws GravePersistenceException {
        Map<String, Object> copied = new HashMap<>();
        for (Map.Entry<?, ?> entry : source.entrySet()) {
            if (!(entry.getKey() instanceof String key)) {
                throw new GravePersistenceException("A grave entry contains a non-string field name; refusing to guess at its structure.");
            }
            copied.put(key, entry.getValue());
        }
        return copied;
    }
}
