// Stand-in for the Bukkit server API: a world with its time of day, weather and game rules.
package org.bukkit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.entity.Player;

/**
 * Bukkit's World is an interface; this stub is a class holding only time, weather and game rules,
 * and setGameRule stores any value and reports success without checks.
 */
public class World {
    private final String name;
    private final Map<GameRule<?>, Object> gameRules = new HashMap<>();
    private long fullTime;
    private boolean storm;
    private boolean thundering;

    public World(String name) {
        this.name = name;
        gameRules.put(GameRule.DO_DAYLIGHT_CYCLE, true);
    }

    public String getName() {
        return name;
    }

    /** Time of day, 0..23999. */
    public long getTime() {
        return fullTime % 24000;
    }

    /** Moves forward to the given time of day, as a server does. */
    public void setTime(long time) {
        long margin = (time - fullTime) % 24000;
        if (margin < 0) {
            margin += 24000;
        }
        fullTime += margin;
    }

    public long getFullTime() {
        return fullTime;
    }

    public void setFullTime(long time) {
        fullTime = time;
    }

    public List<Player> getPlayers() {
        return Bukkit.getOnlinePlayers().stream().filter(p -> p.getWorld() == this).collect(Collectors.toList());
    }

    public boolean hasStorm() {
        return storm;
    }

    public void setStorm(boolean hasStorm) {
        storm = hasStorm;
    }

    public boolean isThundering() {
        return thundering;
    }

    public void setThundering(boolean thundering) {
        this.thundering = thundering;
    }

    public <T> boolean setGameRule(GameRule<T> rule, T newValue) {
        gameRules.put(rule, newValue);
        return true;
    }

    public <T> T getGameRuleValue(GameRule<T> rule) {
        return rule.getType().cast(gameRules.get(rule));
    }
}
