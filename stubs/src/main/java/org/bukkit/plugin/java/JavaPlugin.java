// Stand-in for the Bukkit server API: the base class of a plug-in, with its data folder and config.yml.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private PluginDescriptionFile description;
    private File dataFolder;
    private File configFile;
    private JavaPluginLoader loader;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;

    final void init(PluginDescriptionFile description, File dataFolder, JavaPluginLoader loader) {
        this.description = description;
        this.dataFolder = dataFolder;
        this.configFile = new File(dataFolder, "config.yml");
        this.loader = loader;
        String prefix = "[" + description.getName() + "] ";
        this.logger = new Logger(description.getName(), null) {
            @Override
            public void log(LogRecord logRecord) {
                logRecord.setMessage(prefix + logRecord.getMessage());
                super.log(logRecord);
            }
        };
        logger.setParent(Bukkit.getLogger());
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    /** As a server does: onEnable runs once enabled, onDisable once disabled. */
    final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        // Only the data folder's file is read; Bukkit also sets the jar's config.yml as the
        // defaults.
        config = YamlConfiguration.loadConfiguration(configFile);
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config to " + configFile, e);
        }
    }

    /** Copies the jar's config.yml into the data folder unless one is there. */
    public void saveDefaultConfig() {
        if (configFile.exists()) {
            return;
        }
        try (InputStream in = loader.getResource("config.yml")) {
            dataFolder.mkdirs();
            Files.copy(in, configFile.toPath());
        } catch (IOException | NullPointerException e) {
            logger.log(Level.SEVERE, "Could not save config.yml to " + configFile, e);
        }
    }
}
