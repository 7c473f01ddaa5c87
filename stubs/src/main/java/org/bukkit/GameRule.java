// Stand-in for the Bukkit server API: world game rules (only the one the plug-in uses).
package org.bukkit;

public final class GameRule<T> {
    public static final GameRule<Boolean> DO_DAYLIGHT_CYCLE = new GameRule<>(Boolean.class);

    private final Class<T> type;

    private GameRule(Class<T> type) {
        this.type = type;
    }

    public Class<T> getType() {
        return type;
    }
}
