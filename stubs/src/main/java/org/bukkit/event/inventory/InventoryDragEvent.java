// Stand-in for the Bukkit server API: the cursor's item dragged over raw slots of a view.
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;

public class InventoryDragEvent extends InventoryInteractEvent {
    public InventoryDragEvent(InventoryView view) {
        super(view);
    }
}
