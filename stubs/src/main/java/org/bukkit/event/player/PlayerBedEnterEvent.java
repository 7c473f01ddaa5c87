// Stand-in for the Bukkit server API: a player trying to get into a bed.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerBedEnterEvent extends PlayerEvent implements Cancellable {
    public enum BedEnterResult {
        OK, NOT_POSSIBLE_HERE, NOT_POSSIBLE_NOW, TOO_FAR_AWAY, NOT_SAFE, OTHER_PROBLEM
    }

    private final BedEnterResult bedEnterResult;
    private boolean cancelled;

    public PlayerBedEnterEvent(Player who, BedEnterResult bedEnterResult) {
        super(who);
        this.bedEnterResult = bedEnterResult;
    }

    public BedEnterResult getBedEnterResult() {
        return bedEnterResult;
    }

    @Override
    public boolean isCancelled() {
        // Starts false even for a result other than OK; Bukkit reports those cancelled.
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
