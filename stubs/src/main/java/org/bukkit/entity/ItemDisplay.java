// Stand-in for the Paper API: a display entity that shows an item.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

public final class ItemDisplay extends Display {
    private ItemDisplayTransform transform;
    private ItemStack itemStack;

    public ItemDisplay(Location location) {
        super(EntityType.ITEM_DISPLAY, location);
    }

    public void setItemDisplayTransform(ItemDisplayTransform transform) {
        this.transform = transform;
    }

    public void setItemStack(ItemStack itemStack) {
        this.itemStack = itemStack;
    }

    /**
     * Paper has more transforms, such as GUI and GROUND.
     */
    public enum ItemDisplayTransform {
        FIXED
    }
}
