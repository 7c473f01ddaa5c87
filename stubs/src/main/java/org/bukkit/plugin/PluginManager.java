// Stand-in for the Bukkit server API: plug-in registry, event dispatch by priority and command dispatch.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager {
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, Command> commands = new LinkedHashMap<>();
    private final Map<Command, Plugin> commandOwners = new LinkedHashMap<>();
    private final List<Registration> handlers = new ArrayList<>();

    private record Registration(Plugin plugin, Listener listener, Method method, EventHandler info) {
    }

    public void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
        plugin.getDescription().getCommandUsages().forEach((name, usage) -> {
            Command command = new Command(usage);
            // Only the plain command name is registered; aliases and the plugin-name prefix form
            // that Bukkit also accepts are not.
            commands.put(name.toLowerCase(), command);
            commandOwners.put(command, plugin);
        });
    }

    public Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    /**
     * No check that the plug-in is enabled, unlike Bukkit, which throws
     * IllegalPluginAccessException; only public methods are scanned, where Bukkit also takes
     * private ones.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler info = method.getAnnotation(EventHandler.class);
            if (info != null && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new Registration(plugin, listener, method, info));
            }
        }
        // Orden estable: por prioridad y, dentro de ella, por orden de registro.
        handlers.sort(Comparator.comparing(r -> r.info().priority()));
    }

    public void unregisterAll(Plugin plugin) {
        handlers.removeIf(r -> r.plugin() == plugin);
    }

    public void callEvent(Event event) {
        for (Registration r : new ArrayList<>(handlers)) {
            if (!r.method().getParameterTypes()[0].isInstance(event)
                    || (r.info().ignoreCancelled() && event instanceof Cancellable && ((Cancellable) event).isCancelled())) {
                continue;
            }
            try {
                r.method().invoke(r.listener(), event);
            } catch (ReflectiveOperationException e) {
                Bukkit.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName()
                        + " to " + r.plugin().getName(), e.getCause() != null ? e.getCause() : e);
            }
        }
    }

    /** Runs a command line without its slash; false when no plug-in owns the command. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().split("\\s+");
        Command command = commands.get(parts[0].toLowerCase());
        // A disabled owner's command counts as unknown here, where Bukkit throws a
        // CommandException; no permission is checked.
        if (command == null || !commandOwners.get(command).isEnabled()) {
            return false;
        }
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        if (!commandOwners.get(command).onCommand(sender, command, parts[0], args) && command.getUsage() != null) {
            for (String line : command.getUsage().replace("<command>", parts[0]).split("\n")) {
                sender.sendMessage(line);
            }
        }
        return true;
    }
}
