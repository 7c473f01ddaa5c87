// Stand-in for the Bukkit server API: a player leaving a bed.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerBedLeaveEvent extends PlayerEvent {
    public PlayerBedLeaveEvent(Player who) {
        super(who);
    }
}
