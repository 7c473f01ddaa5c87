// Stand-in for the Bukkit server API: an item of a material, with an optional name and lore.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private final Material type;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this.type = type;
    }

    public boolean hasItemMeta() {
        return meta != null;
    }

    /** A copy of the meta: changes show only after setItemMeta. */
    public ItemMeta getItemMeta() {
        return meta == null ? new ItemMeta() : meta.clone();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null ? null : itemMeta.clone();
        return true;
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(type.name());
        if (meta != null && meta.hasDisplayName()) {
            text.append(' ').append(meta.getDisplayName());
        }
        if (meta != null && meta.hasLore()) {
            meta.getLore().forEach(line -> text.append(" | ").append(line));
        }
        return text.toString();
    }
}
