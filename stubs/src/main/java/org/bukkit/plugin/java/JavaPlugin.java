// Stand-in for the Paper API: the base class of a plugin; its data lives in plugins/NAME under the server's root.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin {
    private final Logger logger = Logger.getAnonymousLogger();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private Server server;
    private PluginDescriptionFile description;
    private URLClassLoader loader;
    private File dataFolder;
    private FileConfiguration config;
    private boolean enabled;

    /** Called once by the stand-in's PluginManager, as a server's class loader does. */
    public final void init(Server server, PluginDescriptionFile description, URLClassLoader loader) {
        this.server = server;
        this.description = description;
        this.loader = loader;
        this.dataFolder = server.root().resolve("plugins").resolve(description.getName()).toFile();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                // Only the throwable's toString is printed, not its stack trace as on Paper, and
                // message parameters are not filled in.
                server.print("[" + record.getLevel() + "] [" + description.getName() + "] " + record.getMessage()
                        + (record.getThrown() == null ? "" : " (" + record.getThrown() + ")"));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public final boolean isEnabled() {
        return enabled;
    }

    /** Runs onEnable or onDisable when the state changes. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }

    public final Server getServer() {
        return server;
    }

    public final String getName() {
        return description.getName();
    }

    public final PluginDescriptionFile getDescription() {
        return description;
    }

    public final Logger getLogger() {
        return logger;
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    /** Copies the bundled config.yml only when none exists. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        URL bundled = loader.findResource("config.yml");
        // A jar without config.yml just returns here; Paper's saveDefaultConfig then throws
        // IllegalArgumentException.
        if (file.exists() || bundled == null) return;
        try (InputStream stream = bundled.openStream()) {
            Files.createDirectories(dataFolder.toPath());
            Files.copy(stream, file.toPath());
        } catch (IOException exception) {
            logger.log(Level.SEVERE, "Could not save config.yml to " + file, exception);
        }
    }

    /** An unreadable config.yml is logged and reads as empty. */
    public FileConfiguration getConfig() {
        if (config == null) {
            // No defaults are taken from the bundled config.yml; Paper sets them, so absent keys
            // fall back to the jar's values there.
            YamlConfiguration yaml = new YamlConfiguration();
            File file = new File(dataFolder, "config.yml");
            try {
                if (file.exists()) yaml.load(file);
            } catch (IOException | RuntimeException exception) {
                logger.log(Level.SEVERE, "Cannot load " + file, exception);
                yaml = new YamlConfiguration();
            }
            config = yaml;
        }
        return config;
    }

    /** Null for a command that plugin.yml does not declare. */
    public PluginCommand getCommand(String name) {
        return description.hasCommand(name) ? commands.computeIfAbsent(name, key -> new PluginCommand()) : null;
    }
}
