// Stand-in for the Bukkit server API: the server that Bukkit hands calls on to.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Far narrower than Bukkit's Server interface: only the calls the Bukkit stub forwards.
 */
public interface Server {
    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(UUID id);

    List<World> getWorlds();

    World getWorld(String name);

    BukkitScheduler getScheduler();

    PluginManager getPluginManager();

    BossBar createBossBar(String title, BarColor color, BarStyle style);

    Inventory createInventory(InventoryHolder owner, int size, String title);

    Logger getLogger();
}
