/*
 * Implements /grave for players. With no argument or "list", it prints the sender's active graves
 * from GravesManager.getActiveGraves. Each is numbered in collection order and shows its death
 * coordinates, followed by either an expired notice or the time left. Non-player senders are
 * refused, any other first argument gets a usage hint, and tab completion offers only "list".
 */
package com.fenrorel.graves.command;

import com.fenrorel.graves.grave.GraveRecord;
import com.fenrorel.graves.grave.GravesManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class GraveCommand
        implements CommandExecutor, TabCompleter {

    private final GravesManager graves;

    public GraveCommand(GravesManager graves) {
        this.graves = graves;
    }

    @Override
    public boolean onCommand(
            CommandSender sender,
            Command command,
            String label,
            String[] args
    ) {

        // The pattern binding gives the Player whose UUID selects the graves and who receives
        // every message.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(
                    Component.text(
                            "This command can only be used by a player.",
                            NamedTextColor.RED
                    )
            );
            return true;
        }

        // Only the first argument is checked, so anything after "list" is ignored.
        if (args.length != 0
                && !args[0].equalsIgnoreCase("list")) {

            player.sendMessage(
                    Component.text(
                            "Use /grave or /grave list.",
                            NamedTextColor.YELLOW
                    )
            );
            return true;
        }

        showGraves(player);
        return true;
    }

    /**
     * Numbers here are display-only and follow the manager's collection order. Coordinates come
     * from the death-location getters, not from the grave position.
     */
    private void showGraves(Player player) {

        Collection<GraveRecord> activeGraves =
                graves.getActiveGraves(player.getUniqueId());

        if (activeGraves.isEmpty()) {

            player.sendMessage(
                    Component.text(
                            "You have no active graves.",
                            NamedTextColor.GRAY
                    )
            );

            return;
        }

        player.sendMessage(
                Component.text(
                        "Active graves: ",
                        NamedTextColor.GOLD
                ).append(
                        Component.text(
                                activeGraves.size(),
                                NamedTextColor.WHITE
                        )
                )
        );

        long now =
                System.currentTimeMillis();

        int index = 1;

        for (GraveRecord grave : activeGraves) {

            player.sendMessage(
                    Component.text(
                            "#" + index + " ",
                            NamedTextColor.GOLD
                    ).append(
                            Component.text(
                                    grave.getDeathWorld()
                                            + " @ ("
                                            + grave.getDeathX()
                                            + ","
                                            + grave.getDeathY()
                                            + ","
                                            + grave.getDeathZ()
                                            + ")",
                                    NamedTextColor.WHITE
                            )
                    )
            );

            if (grave.isExpired()) {

                player.sendMessage(
                        Component.text(
                                "  Expired \u2014 items preserved",
                                NamedTextColor.RED
                        )
                );

            } else {

                // Time left is clamped at zero and shown as whole minutes and seconds, rounded
                // down. For example, 125,900 ms gives 2m 5s. Minutes do not roll over into hours,
                // so two hours shows as 120m 0s.
                long remainingMillis =
                        Math.max(
                                0L,
                                grave.getExpiresAt() - now
                        );

                long minutes =
                        remainingMillis / 60_000L;

                long seconds =
                        (remainingMillis % 60_000L) / 1_000L;

                player.sendMessage(
                        Component.text(
                                "  Time remaining: "
                                        + minutes
                                        + "m "
                                        + seconds
                                        + "s",
                                NamedTextColor.GRAY
                        )
                );
            }

            index++;
        }
    }

    @Override
    public List<String> onTabComplete(
            CommandSender sender,
            Command command,
            String alias,
            String[] args
    ) {

        // Only the first argument is completed; any later position gets an empty list.
        if (args.length != 1) {
            return List.of();
        }

        String prefix =
                args[0].toLowerCase(Locale.ROOT);

        List<String> values =
                new ArrayList<>();

        for (String value : List.of("list")) {

            if (value.startsWith(prefix)) {
                values.add(value);
            }
        }

        return values;
    }
}
