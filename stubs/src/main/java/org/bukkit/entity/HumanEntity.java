// Stand-in for the Bukkit server API: a human entity (the player's supertype in inventory events).
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public abstract class HumanEntity implements CommandSender {
}
