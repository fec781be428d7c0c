// Stand-in for the Paper API: a stack of one material; serialize() and deserialize(Map) carry it through YAML.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public final class ItemStack {
    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
        this.meta = type == Material.PLAYER_HEAD ? new SkullMeta() : new ItemMeta();
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public ItemMeta getItemMeta() {
        return meta;
    }

    public void setItemMeta(ItemMeta meta) {
        this.meta = meta;
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        // Shares the same ItemMeta object; Paper's clone copies the meta.
        copy.meta = meta;
        return copy;
    }

    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        // Writes only type and amount, dropping meta; Paper also writes meta.
        map.put("type", type.name());
        map.put("amount", amount);
        return map;
    }

    public static ItemStack deserialize(Map<String, Object> map) {
        Object amount = map.getOrDefault("amount", 1);
        return new ItemStack(Material.valueOf((String) map.get("type")), ((Number) amount).intValue());
    }

    @Override
    public String toString() {
        return amount + " " + type;
    }
}
