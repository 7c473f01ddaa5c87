// Stand-in for the Bukkit server API: a boss bar shown to a set of players.
package org.bukkit.boss;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.entity.Player;

public class BossBar {
    private final List<Player> players = new ArrayList<>();
    private String title;
    private double progress = 1.0;
    private boolean changed;

    public BossBar(String title) {
        this.title = title;
    }

    public void setTitle(String title) {
        this.title = title;
        changed = true;
    }

    public void setProgress(double progress) {
        if (progress < 0.0 || progress > 1.0) {
            throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
        }
        this.progress = progress;
        changed = true;
    }

    public void addPlayer(Player player) {
        if (!players.contains(player)) {
            players.add(player);
            changed = true;
        }
    }

    public void removePlayer(Player player) {
        players.remove(player);
    }

    public void removeAll() {
        players.clear();
    }

    /** Shows the bar to its players once per tick when it changed, as a client would render it. */
    public void flush() {
        if (changed) {
            changed = false;
            String text = title + String.format(Locale.ROOT, " (%.2f)", progress);
            players.stream().filter(Player::isOnline).forEach(p -> p.receive("bossbar", text));
        }
    }
}
