// Stand-in for the Paper API: the entity types that the stand-in knows.
package org.bukkit.entity;

/**
 * Paper lists many more types.
 */
public enum EntityType {
    PLAYER, ITEM_DISPLAY
}
