// Stand-in for the Bukkit server API: a click on a raw slot of a view.
package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class InventoryClickEvent extends InventoryInteractEvent {
    private final int rawSlot;
    private final ClickType click;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click) {
        super(view);
        this.rawSlot = rawSlot;
        this.click = click;
    }

    public int getSlot() {
        return transaction.convertSlot(rawSlot);
    }

    public ClickType getClick() {
        return click;
    }

    public Inventory getClickedInventory() {
        return transaction.getInventory(rawSlot);
    }
}
