// Stand-in for the Paper API: the 36 slots of a player's inventory; stacks hold up to 64.
package org.bukkit.inventory;

import java.util.HashMap;

public final class PlayerInventory {
    /**
     * 64 for every material here; Paper caps each at its item's max stack size.
     */
    private static final int MAX_STACK = 64;
    private ItemStack[] slots = new ItemStack[36];

    public ItemStack[] getContents() {
        ItemStack[] copy = new ItemStack[slots.length];
        for (int slot = 0; slot < slots.length; slot++) copy[slot] = slots[slot] == null ? null : slots[slot].clone();
        return copy;
    }

    public void setContents(ItemStack[] items) {
        slots = new ItemStack[36];
        // Items past slot 36 are dropped silently; Paper rejects an array longer than the
        // inventory.
        for (int slot = 0; slot < Math.min(items.length, slots.length); slot++) {
            slots[slot] = items[slot] == null ? null : items[slot].clone();
        }
    }

    /** Fills like stacks first, then empty slots; answers what did not fit, by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            int remaining = items[index].getAmount();
            for (int pass = 0; pass < 2 && remaining > 0; pass++) {
                for (int slot = 0; slot < slots.length && remaining > 0; slot++) {
                    ItemStack stack = slots[slot];
                    if (pass == 0 && (stack == null || stack.getType() != items[index].getType())) continue;
                    if (pass == 1 && stack != null) continue;
                    if (stack == null) slots[slot] = stack = new ItemStack(items[index].getType(), 0);
                    int moved = Math.min(MAX_STACK - stack.getAmount(), remaining);
                    stack.setAmount(stack.getAmount() + moved);
                    remaining -= moved;
                }
            }
            if (remaining > 0) {
                ItemStack leftover = items[index].clone();
                leftover.setAmount(remaining);
                leftovers.put(index, leftover);
            }
        }
        return leftovers;
    }
}
