// Stand-in for the Bukkit server API: what a player sees, a top inventory over its own; raw slots run across both.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public class InventoryView {
    private final Inventory top;
    private final Inventory bottom;
    private final HumanEntity player;

    public InventoryView(Inventory top, Inventory bottom, HumanEntity player) {
        this.top = top;
        this.bottom = bottom;
        this.player = player;
    }

    public Inventory getTopInventory() {
        return top;
    }

    public Inventory getBottomInventory() {
        return bottom;
    }

    public HumanEntity getPlayer() {
        return player;
    }

    public String getTitle() {
        return top.title;
    }

    /** The inventory a raw slot belongs to, or null outside the view. */
    public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0 || rawSlot >= top.getSize() + bottom.getSize()) {
            return null;
        }
        return rawSlot < top.getSize() ? top : bottom;
    }

    public int convertSlot(int rawSlot) {
        return rawSlot < top.getSize() ? rawSlot : rawSlot - top.getSize();
    }

    public ItemStack getItem(int rawSlot) {
        return getInventory(rawSlot).getItem(convertSlot(rawSlot));
    }

    public void setItem(int rawSlot, ItemStack item) {
        getInventory(rawSlot).setItem(convertSlot(rawSlot), item);
    }
}
