/*
 * Supplies the built-in death announcements that GraveSettings.load falls back on when the
 * configured list has no non-blank entry. Each entry is a formatted string with angle-bracket
 * styling tags and a %player% token. Nothing in this class substitutes or renders the token; it is
 * left in place. The catalogue is a single shared immutable list, so every caller sees the same
 * entries in the same order.
 */
package com.fenrorel.graves.config;

import java.util.List;

/**
 * Immutable fallback catalogue for grave death announcements, used when the
 * configuration provides no usable messages.
 */
public final class DeathMessageDefaults {
    /**
     * Built once with List.of, so the list rejects null elements at class load and throws
     * UnsupportedOperationException on any attempt to add, remove or replace an entry. Load copies
     * these entries unchanged, without the trimming and blank filtering it applies to configured
     * messages. Each entry here must therefore already be non-blank, and must carry the %player%
     * token if the announcement is to name the player.
     */
    private static final List<String> MESSAGES = List.of(
            "<gray>The Golden Wilds claimed <gold>%player%</gold>.</gray>",
            "<gray>The wilds grew a little quieter as <gold>%player%</gold> fell.</gray>",
            "<gray><gold>%player%</gold> took the scenic route to the afterlife.</gray>",
            "<gray><gold>%player%</gold> discovered that adventure has consequences.</gray>",
            "<gray>Drataria remembers where <gold>%player%</gold> fell.</gray>",
            "<gray><gold>%player%</gold> has temporarily left the land of the living.</gray>",
            "<gray>The Golden Wilds collected another toll from <gold>%player%</gold>.</gray>",
            "<gray><gold>%player%</gold>'s journey hit an unexpected checkpoint.</gray>",
            "<gray>A grave now marks another chapter in <gold>%player%</gold>'s story.</gray>",
            "<gray><gold>%player%</gold> learned that the wilds do not play favorites.</gray>",
            "<gray>The road ended abruptly for <gold>%player%</gold>.</gray>",
            "<gray><gold>%player%</gold> has gone to inspect the respawn screen.</gray>",
            "<gray>The wilderness won this round against <gold>%player%</gold>.</gray>",
            "<gray><gold>%player%</gold> found a very permanent-looking shortcut.</gray>",
            "<gray>Another campfire will be missing <gold>%player%</gold> tonight.</gray>",
            "<gray><gold>%player%</gold> left behind a story... and a grave.</gray>",
            "<gray>The Golden Wilds had other plans for <gold>%player%</gold>.</gray>",
            "<gray><gold>%player%</gold> wandered beyond the safe part of the map.</gray>",
            "<gray>The forest keeps its secrets. Today, it kept <gold>%player%</gold>.</gray>",
            "<gray><gold>%player%</gold> has been returned to spawn by force.</gray>",
            "<gray>The wilds remain undefeated. <gold>%player%</gold> does not.</gray>",
            "<gray><gold>%player%</gold> made a bold choice. The world disagreed.</gray>",
            "<gray>Some adventures end with treasure. <gold>%player%</gold>'s ended with a grave.</gray>",
            "<gray><gold>%player%</gold> is taking an unscheduled break from survival.</gray>",
            "<gray>The horizon will have to wait for <gold>%player%</gold>.</gray>",
            "<gray><gold>%player%</gold> challenged fate and lost the coin toss.</gray>",
            "<gray>Drataria claimed <gold>%player%</gold> for a brief moment.</gray>",
            "<gray><gold>%player%</gold> discovered the fastest route back to respawn.</gray>",
            "<gray>The Golden Wilds added <gold>%player%</gold> to today's cautionary tales.</gray>",
            "<gray><gold>%player%</gold> proved that even heroes need a respawn button.</gray>",
            "<gray>A new grave tells the tale of <gold>%player%</gold>'s latest decision.</gray>",
            "<gray><gold>%player%</gold> has become one with the scenery. Temporarily.</gray>",
            "<gray>The wilds gave <gold>%player%</gold> a very firm reminder to be careful.</gray>",
            "<gray><gold>%player%</gold> met the sharp end of adventure.</gray>",
            "<gray>Another journey pauses where <gold>%player%</gold> fell.</gray>",
            "<gray><gold>%player%</gold> will probably avoid doing that again. Probably.</gray>"
    );

    /**
     * Private so the class is only used through its static accessor.
     */
    private DeathMessageDefaults() {
    }

    /**
     * Returns the shared list itself rather than a copy. This works only because the list cannot
     * be modified, so a caller that needs a mutable list must copy it, as load does with addAll
     * into an ArrayList.
     */
    public static List<String> messages() {
        return MESSAGES;
    }
}
