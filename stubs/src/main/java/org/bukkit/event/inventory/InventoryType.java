// Stand-in for the Bukkit server API: kinds of inventory.
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST, PLAYER, CRAFTING
}
