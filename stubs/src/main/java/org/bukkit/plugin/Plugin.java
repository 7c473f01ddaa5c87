// Stand-in for the Bukkit server API: a loaded plug-in.
package org.bukkit.plugin;

import java.util.logging.Logger;

import org.bukkit.command.CommandExecutor;

public interface Plugin extends CommandExecutor {
    String getName();

    boolean isEnabled();

    PluginDescriptionFile getDescription();

    Logger getLogger();
}
