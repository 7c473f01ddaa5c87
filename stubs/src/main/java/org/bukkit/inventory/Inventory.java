// Stand-in for the Bukkit server API: a fixed number of item slots with a holder.
package org.bukkit.inventory;

import java.util.Arrays;

import org.bukkit.event.inventory.InventoryType;

/**
 * A plain class here, where Bukkit declares Inventory as an interface.
 */
public class Inventory {
    private final InventoryHolder holder;
    private final InventoryType type;
    private final ItemStack[] contents;
    final String title;

    public Inventory(InventoryHolder holder, InventoryType type, int size, String title) {
        this.holder = holder;
        this.type = type;
        this.contents = new ItemStack[size];
        this.title = title;
    }

    public int getSize() {
        return contents.length;
    }

    public ItemStack getItem(int index) {
        return contents[index];
    }

    public void setItem(int index, ItemStack item) {
        contents[index] = item;
    }

    public void clear() {
        Arrays.fill(contents, null);
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public InventoryType getType() {
        return type;
    }
}
