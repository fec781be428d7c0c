// Stand-in for the Paper API: how a player interacted.
package org.bukkit.event.block;

/**
 * Paper has more actions, such as LEFT_CLICK_AIR.
 */
public enum Action {
    RIGHT_CLICK_BLOCK
}
