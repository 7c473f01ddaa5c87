// Stand-in for the Bukkit server API: whoever owns an inventory.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
