// Stand-in for the Paper API: the meta of an item.
package org.bukkit.inventory.meta;

public class ItemMeta {
}
