// Stand-in for the Bukkit server API: a command declared in plugin.yml.
package org.bukkit.command;

public class Command {
    private final String usage;

    public Command(String usage) {
        this.usage = usage;
    }

    public String getUsage() {
        return usage;
    }
}
