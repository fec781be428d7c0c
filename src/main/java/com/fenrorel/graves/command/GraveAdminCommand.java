/*
 * Handles /graveadmin with four subcommands: status, list, inspect and recover. Both command
 * handling and tab completion require the dratariagraves.admin permission. Owners are matched by
 * name or UUID string, ignoring case. A single grave is addressed by a 1-based number, which is
 * its position in the list recordsForOwner builds from graves.getAllRecords(). list, inspect,
 * recover and the number suggestions all rebuild that same filtered list, so they agree on
 * numbering. The actual transfer is done by GravesManager.tryAdminRecover, and its boolean result
 * decides which message is shown. Every path in onCommand returns true, so Bukkit never prints the
 * plugin.yml usage text.
 */
package com.fenrorel.graves.command;

import com.fenrorel.graves.grave.GraveRecord;
import com.fenrorel.graves.grave.GravesManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class GraveAdminCommand
        implements CommandExecutor, TabCompleter {

    /**
     * The same permission gates both onCommand and onTabComplete, so senders without it get
     * neither output nor suggestions.
     */
    public static final String PERMISSION =
            "dratariagraves.admin";

    private final GravesManager graves;

    public GraveAdminCommand(
            GravesManager graves
    ) {
        this.graves = graves;
    }

    @Override
    public boolean onCommand(
            CommandSender sender,
            Command command,
            String label,
            String[] args
    ) {

        // A sender without permission gets a refusal message. true is still returned, so no usage
        // text is added.
        if (!sender.hasPermission(PERMISSION)) {

            sender.sendMessage(
                    Component.text(
                            "You do not have permission to manage graves.",
                            NamedTextColor.RED
                    )
            );

            return true;
        }

        // No arguments and "status" behave the same: they show the active record count followed by
        // a short usage hint.
        if (args.length == 0
                || args[0].equalsIgnoreCase("status")) {

            sender.sendMessage(
                    Component.text(
                                    "DratariaGraves active records: ",
                                    NamedTextColor.GOLD
                            )
                            .append(
                                    Component.text(
                                            graves.activeRecordCount(),
                                            NamedTextColor.WHITE
                                    )
                            )
            );

            sender.sendMessage(
                    Component.text(
                            "Use /graveadmin list [player], /graveadmin inspect <player> <grave-number>, or /graveadmin recover <player> <grave-number> [online-player].",
                            NamedTextColor.GRAY
                    )
            );

            return true;
        }

        if (args[0].equalsIgnoreCase("list")) {

            list(sender, args);

            return true;
        }

        if (args[0].equalsIgnoreCase("inspect")) {

            inspect(sender, args);

            return true;
        }

        if (args[0].equalsIgnoreCase("recover")) {

            recover(sender, args);

            return true;
        }

        // An unknown subcommand falls through to the full usage line, which also lists status.
        sender.sendMessage(
                Component.text(
                        "Use /graveadmin status, /graveadmin list [player], /graveadmin inspect <player> <grave-number>, or /graveadmin recover <player> <grave-number> [online-player].",
                        NamedTextColor.YELLOW
                )
        );

        return true;
    }

    /**
     * With no second argument, prints every record from getAllRecords(). Otherwise it prints only
     * records whose owner name or UUID matches. Rows are numbered from 1 in iteration order. For a
     * filtered list these numbers match the ones inspect and recover accept, because both use
     * recordsForOwner on the same owner text. The header always shows the full match count, even
     * when the rows are truncated.
     */
    private void list(
            CommandSender sender,
            String[] args
    ) {

        // A whitespace-only argument trims to empty and is treated like no filter at all.
        String owner =
                args.length >= 2
                        ? args[1].trim()
                        : "";

        // List.copyOf makes a fixed list to iterate, separate from the manager's collection.
        List<GraveRecord> matches =
                owner.isEmpty()
                        ? List.copyOf(
                        graves.getAllRecords()
                )
                        : recordsForOwner(owner);

        if (matches.isEmpty()) {

            sender.sendMessage(
                    Component.text(
                            owner.isEmpty()
                                    ? "There are no grave records."
                                    : "No grave records were found for " + owner + ".",
                            NamedTextColor.GRAY
                    )
            );

            return;
        }

        sender.sendMessage(
                Component.text(
                        "Grave records"
                                + (
                                owner.isEmpty()
                                        ? ""
                                        : " for " + owner
                        )
                                + ": "
                                + matches.size(),
                        NamedTextColor.GOLD
                )
        );

        int shown = 0;

        for (GraveRecord record : matches) {

            // The check runs at the top of the loop, so the notice appears only when a 21st record
            // exists. With 25 matches, the header says 25, rows #1 to #20 are printed, and then
            // the notice follows.
            if (shown >= 20) {

                sender.sendMessage(
                        Component.text(
                                "Showing first 20 records. Filter by player for a smaller result.",
                                NamedTextColor.YELLOW
                        )
                );

                break;
            }

            sender.sendMessage(
                    Component.text(
                            "#"
                                    + (shown + 1)
                                    + " | "
                                    + record.getOwnerName()
                                    + " | "
                                    + record.getWorld()
                                    + " @ ("
                                    + record.getX()
                                    + ","
                                    + record.getY()
                                    + ","
                                    + record.getZ()
                                    + ") | active-stacks="
                                    + record.getContents().size()
                                    + " | backup="
                                    + backupStatus(record)
                                    + " | "
                                    + graves.markerHealth(record),
                            NamedTextColor.GRAY
                    )
            );

            shown++;
        }

        // The follow-up hint is shown only for a filtered list, because grave numbers resolve only
        // per owner.
        if (!owner.isEmpty()) {

            sender.sendMessage(
                    Component.text(
                            "Use /graveadmin inspect "
                                    + owner
                                    + " <number> or /graveadmin recover "
                                    + owner
                                    + " <number>.",
                            NamedTextColor.DARK_GRAY
                    )
            );
        }
    }

    /**
     * Needs both an owner and a number. resolveNumberedGrave sends its own error message and
     * returns null, so this method only has to stop.
     */
    private void inspect(
            CommandSender sender,
            String[] args
    ) {

        if (args.length < 3) {

            sender.sendMessage(
                    Component.text(
                            "Usage: /graveadmin inspect <player> <grave-number>",
                            NamedTextColor.YELLOW
                    )
            );

            return;
        }

        GraveRecord grave =
                resolveNumberedGrave(
                        sender,
                        args[1],
                        args[2]
                );

        if (grave == null) {

            return;
        }

        // The number shown is recomputed by grave id from a newly built owner list. It matches the
        // number typed, since the same owner text produced the record.
        sender.sendMessage(
                Component.text(
                        "Grave #"
                                + graveNumber(
                                args[1],
                                grave
                        )
                                + " for "
                                + grave.getOwnerName(),
                        NamedTextColor.GOLD
                )
        );

        sender.sendMessage(
                Component.text(
                        "Location: "
                                + grave.getWorld()
                                + " @ ("
                                + grave.getX()
                                + ","
                                + grave.getY()
                                + ","
                                + grave.getZ()
                                + ")",
                        NamedTextColor.GRAY
                )
        );

        // The record's flags are printed directly. Marker health is the only value here that asks
        // the manager.
        sender.sendMessage(
                Component.text(
                        "Active items: "
                                + grave.getContents().size()
                                + " | backup-stacks="
                                + grave.getBackupContents().size()
                                + " | backup="
                                + backupStatus(grave)
                                + " | marker="
                                + grave.isMarkerPlaced()
                                + " | tagged="
                                + grave.isMarkerTagged()
                                + " | health="
                                + graves.markerHealth(grave)
                                + " | expired="
                                + grave.isExpired()
                                + " | recovered="
                                + grave.isRecovered(),
                        NamedTextColor.GRAY
                )
        );
    }

    /**
     * Resolves the grave, chooses a recipient, then calls the manager. An optional fourth argument
     * must match an online player's exact name. Without it, the grave owner's UUID must belong to
     * an online player. In both cases an offline recipient stops the command before
     * tryAdminRecover is called, so nothing is delivered to an offline inventory.
     */
    private void recover(
            CommandSender sender,
            String[] args
    ) {

        if (args.length < 3) {

            sender.sendMessage(
                    Component.text(
                            "Usage: /graveadmin recover <player> <grave-number> [online-player]",
                            NamedTextColor.YELLOW
                    )
            );

            return;
        }

        GraveRecord grave =
                resolveNumberedGrave(
                        sender,
                        args[1],
                        args[2]
                );

        if (grave == null) {

            return;
        }

        Player target;

        if (args.length >= 4) {

            target =
                    Bukkit.getPlayerExact(
                            args[3]
                    );

            if (target == null) {

                sender.sendMessage(
                        Component.text(
                                "Target player must be online for safe inventory recovery.",
                                NamedTextColor.RED
                        )
                );

                return;
            }

        } else {

            target =
                    Bukkit.getPlayer(
                            grave.getOwnerId()
                    );

            if (target == null) {

                sender.sendMessage(
                        Component.text(
                                "The grave owner is offline. Have them join, or tab-complete an online target.",
                                NamedTextColor.RED
                        )
                );

                return;
            }
        }

        // Without active contents, recovery falls back to the death backup.
        boolean restoringBackup =
                grave.isRecovered()
                        || grave.getContents()
                        .isEmpty();

        // The number and the backup-versus-active choice are both worked out before
        // tryAdminRecover, so the success message describes the record as it was when the command
        // ran.
        int number =
                graveNumber(
                        args[1],
                        grave
                );

        boolean recovered =
                graves.tryAdminRecover(
                        grave.getGraveId(),
                        target
                );

        // A false result gives only a generic failure message, because the boolean says nothing
        // about the reason.
        if (recovered) {

            sender.sendMessage(
                    Component.text(
                            (
                                    restoringBackup
                                            ? "Staff death-backup restoration"
                                            : "Administrative grave recovery"
                            )
                                    + " completed for "
                                    + grave.getOwnerName()
                                    + " #"
                                    + number
                                    + " -> "
                                    + target.getName()
                                    + ".",
                            NamedTextColor.GREEN
                    )
            );

        } else {

            sender.sendMessage(
                    Component.text(
                            "Administrative recovery did not complete. The grave record remains protected.",
                            NamedTextColor.RED
                    )
            );
        }
    }

    /**
     * Parses the number first, so non-numeric input is rejected before any records are searched.
     * It then rejects owners with no records and numbers outside 1 to size. For example, with 3
     * records, "4" reports "between 1 and 3", while "2" returns records.get(1). Every failure
     * sends a message and returns null.
     */
    private GraveRecord resolveNumberedGrave(
            CommandSender sender,
            String owner,
            String numberText
    ) {

        int number;

        try {

            number =
                    Integer.parseInt(
                            numberText
                    );

        } catch (NumberFormatException exception) {

            sender.sendMessage(
                    Component.text(
                            "Grave number must be one of the tab-completed numbers.",
                            NamedTextColor.RED
                    )
            );

            return null;
        }

        List<GraveRecord> records =
                recordsForOwner(owner);

        if (records.isEmpty()) {

            sender.sendMessage(
                    Component.text(
                            "No grave records were found for "
                                    + owner
                                    + ".",
                            NamedTextColor.RED
                    )
            );

            return null;
        }

        if (number < 1
                || number > records.size()) {

            sender.sendMessage(
                    Component.text(
                            "Grave number must be between 1 and "
                                    + records.size()
                                    + ".",
                            NamedTextColor.RED
                    )
            );

            return null;
        }

        return records.get(number - 1);
    }

    /**
     * Gives the record's 1-based position by grave id within the owner's list, or -1 if that id is
     * not in the list.
     */
    private int graveNumber(
            String owner,
            GraveRecord record
    ) {

        List<GraveRecord> records =
                recordsForOwner(owner);

        for (int index = 0;
             index < records.size();
             index++
        ) {

            if (records.get(index)
                    .getGraveId()
                    .equals(
                            record.getGraveId()
                    )) {

                return index + 1;
            }
        }

        return -1;
    }

    /**
     * A record matches if its non-null owner name equals the text ignoring case, or if its owner
     * UUID string does. getAllRecords() order is kept, and that order is what makes the grave
     * numbers stable across subcommands.
     */
    private List<GraveRecord> recordsForOwner(
            String owner
    ) {

        List<GraveRecord> matches =
                new ArrayList<>();

        for (GraveRecord record
                : graves.getAllRecords()) {

            boolean nameMatch =
                    record.getOwnerName() != null
                            && record.getOwnerName()
                            .equalsIgnoreCase(owner);

            boolean idMatch =
                    record.getOwnerId()
                            .toString()
                            .equalsIgnoreCase(owner);

            if (nameMatch || idMatch) {

                matches.add(record);
            }
        }

        return matches;
    }

    /**
     * Collects recorded owner names first, then online player names, keeping those that start with
     * the lowercased prefix. The LinkedHashSet drops exact duplicates while keeping that order,
     * but names that differ only in case both stay. Blank or null record names are skipped. The
     * result is an unmodifiable copy.
     */
    private List<String> ownerSuggestions(
            String prefix
    ) {

        String normalized =
                prefix.toLowerCase(Locale.ROOT);

        Set<String> suggestions =
                new LinkedHashSet<>();

        for (GraveRecord record
                : graves.getAllRecords()) {

            String name =
                    record.getOwnerName();

            if (name != null
                    && !name.isBlank()
                    && name.toLowerCase(Locale.ROOT)
                    .startsWith(normalized)) {

                suggestions.add(name);
            }
        }

        for (Player player
                : Bukkit.getOnlinePlayers()) {

            if (player.getName()
                    .toLowerCase(Locale.ROOT)
                    .startsWith(normalized)) {

                suggestions.add(
                        player.getName()
                );
            }
        }

        return List.copyOf(
                suggestions
        );
    }

    /**
     * Offers the numbers 1 to the owner's record count, filtered as strings. For example, the
     * prefix "1" with 12 records gives 1, 10, 11 and 12, and an empty prefix gives every number.
     */
    private List<String> graveNumberSuggestions(
            String owner,
            String prefix
    ) {

        List<GraveRecord> records =
                recordsForOwner(owner);

        List<String> suggestions =
                new ArrayList<>();

        for (int index = 1;
             index <= records.size();
             index++
        ) {

            String value =
                    Integer.toString(index);

            if (value.startsWith(prefix)) {

                suggestions.add(value);
            }
        }

        return suggestions;
    }

    /**
     * The checks run in order. No backup stacks, or a non-positive backup expiry, gives "none".
     * Restored is checked before expiry, so a restored backup reads "restored" even after it
     * lapses. Otherwise the time left is shown as whole hours and leftover minutes, rounded down:
     * 5,430,000 ms gives 1h 30m.
     */
    private String backupStatus(
            GraveRecord record
    ) {

        if (record.getBackupContents().isEmpty()
                || record.getBackupExpiresAt() <= 0L) {

            return "none";
        }

        if (record.isBackupRestored()) {

            return "restored";
        }

        long remaining =
                record.getBackupExpiresAt()
                        - System.currentTimeMillis();

        if (remaining <= 0L) {

            return "expired";
        }

        long hours =
                remaining
                        / 3_600_000L;

        long minutes =
                (remaining % 3_600_000L)
                        / 60_000L;

        return "available "
                + hours
                + "h "
                + minutes
                + "m";
    }

    /**
     * Suggestions depend on argument position. The first gives subcommand names, the second gives
     * owner names for list, inspect or recover, and the third gives grave numbers for inspect or
     * recover. For recover, the fourth gives online player names.
     */
    @Override
    public List<String> onTabComplete(
            CommandSender sender,
            Command command,
            String alias,
            String[] args
    ) {

        if (!sender.hasPermission(PERMISSION)) {

            return List.of();
        }

        if (args.length == 1) {

            String prefix =
                    args[0].toLowerCase(
                            Locale.ROOT
                    );

            List<String> values =
                    new ArrayList<>();

            for (String value
                    : List.of("status", "list", "inspect", "recover")) {

                if (value.startsWith(prefix)) {

                    values.add(value);
                }
            }

            return values;
        }

        // args[0] is lowercased because List.contains compares case-sensitively against the
        // lowercase subcommand names.
        if (args.length == 2
                && List.of("list", "inspect", "recover").contains(
                args[0].toLowerCase(Locale.ROOT)
        )) {

            return ownerSuggestions(
                    args[1]
            );
        }

        if (args.length == 3
                && (
                args[0].equalsIgnoreCase("inspect")
                        || args[0].equalsIgnoreCase("recover")
        )) {

            // The owner text is passed as typed; recordsForOwner does its own case-insensitive
            // matching.
            return graveNumberSuggestions(
                    args[1],
                    args[2]
            );
        }

        // The recipient list contains only online players, matching recover's rule that an
        // explicit target must be online.
        if (args.length == 4
                && args[0].equalsIgnoreCase("recover")) {

            String prefix =
                    args[3].toLowerCase(
                            Locale.ROOT
                    );

            List<String> values =
                    new ArrayList<>();

            for (Player player
                    : Bukkit.getOnlinePlayers()) {

                if (player.getName()
                        .toLowerCase(Locale.ROOT)
                        .startsWith(prefix)) {

                    values.add(
                            player.getName()
                    );
                }
            }

            return values;
        }

        return List.of();
    }
}
