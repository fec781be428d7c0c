// Stand-in for the Paper API: loads, enables and disables plugins and calls their event handlers.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginManager {
    private final Server server;
    private final boolean placeholderApiPresent;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<Handler> handlers = new ArrayList<>();

    private record Handler(JavaPlugin plugin, Listener listener, Method method, EventHandler annotation) {
    }

    /** With placeholderApiPresent, a PlaceholderAPI plugin counts as enabled. */
    public PluginManager(Server server, boolean placeholderApiPresent) {
        this.server = server;
        this.placeholderApiPresent = placeholderApiPresent;
    }

    /** Reads plugin.yml from the jar or classes folder and creates its main class, not yet enabled. */
    public JavaPlugin loadPlugin(File file) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
        URL descriptionUrl = loader.findResource("plugin.yml");
        if (descriptionUrl == null) throw new IllegalArgumentException(file + " holds no plugin.yml");
        PluginDescriptionFile description;
        try (InputStream stream = descriptionUrl.openStream()) {
            description = new PluginDescriptionFile(stream);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(server, description, loader);
        plugins.add(plugin);
        return plugin;
    }

    /** A plugin whose onEnable throws is logged and disabled, as on a server. */
    public void enablePlugin(JavaPlugin plugin) {
        try {
            plugin.setEnabled(true);
        } catch (RuntimeException exception) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), exception);
            disablePlugin(plugin);
        }
    }

    /** Runs onDisable, then drops the plugin's handlers and tasks. */
    public void disablePlugin(JavaPlugin plugin) {
        if (!plugin.isEnabled()) return;
        // An exception from onDisable escapes here and skips the cleanup below; Paper logs it and
        // carries on.
        plugin.setEnabled(false);
        handlers.removeIf(handler -> handler.plugin() == plugin);
        server.getScheduler().cancelTasks(plugin);
    }

    public boolean isPluginEnabled(String name) {
        if (placeholderApiPresent && name.equals("PlaceholderAPI")) return true;
        return plugins.stream().anyMatch(plugin -> plugin.getName().equals(name) && plugin.isEnabled());
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // Only public methods are scanned here; Paper also registers non-public handler methods
        // declared in the listener class.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            // Methods with a wrong signature are skipped silently; Paper logs an error for them.
            if (annotation != null && method.getParameterCount() == 1 && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new Handler(plugin, listener, method, annotation));
            }
        }
        handlers.sort(Comparator.comparing(handler -> handler.annotation().priority()));
    }

    /** Calls every handler whose parameter takes this event, in priority order. */
    public void callEvent(Event event) {
        for (Handler handler : List.copyOf(handlers)) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) continue;
            if (handler.annotation().ignoreCancelled() && event.isCancelled()) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException exception) {
                handler.plugin().getLogger().log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName()
                        + " to " + handler.plugin().getName(), exception.getCause());
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }
}
