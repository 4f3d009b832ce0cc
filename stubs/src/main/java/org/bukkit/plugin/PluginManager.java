// Stand-in for the server API: the loaded plug-ins, their enabling and disabling, and the event handlers
// they register, called in priority order.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {

    private final Server server;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    public void addPlugin(JavaPlugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    public JavaPlugin getPlugin(String name) {
        return plugins.get(name);
    }

    /**
     * An exception thrown by onEnable is printed and the plug-in disabled.
     */
    public void enablePlugin(JavaPlugin plugin) {
        plugin.setEnabled(true);
        try {
            plugin.onEnable();
        } catch (RuntimeException exception) {
            exception.printStackTrace(server.getOut());
            disablePlugin(plugin);
        }
    }

    public void disablePlugin(JavaPlugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        plugin.setEnabled(false);
        plugin.onDisable();
        handlers.removeIf(handler -> handler.plugin() == plugin);
        server.getScheduler().cancelTasks(plugin);
    }

    /**
     * Disables every plug-in, in the reverse order of loading.
     */
    public void disablePlugins() {
        List<JavaPlugin> loaded = new ArrayList<>(plugins.values());
        for (int i = loaded.size() - 1; i >= 0; i--) {
            disablePlugin(loaded.get(i));
        }
    }

    /**
     * The command of that name from an enabled plug-in, or null.
     */
    public PluginCommand findCommand(String name) {
        for (JavaPlugin plugin : plugins.values()) {
            PluginCommand command = plugin.isEnabled() ? plugin.getCommand(name) : null;
            if (command != null) {
                return command;
            }
        }
        return null;
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getDeclaredMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1) {
                method.setAccessible(true);
                handlers.add(new Handler(plugin, listener, method, annotation));
            }
        }
    }

    /**
     * Handlers run from LOWEST to MONITOR, in registration order within a priority. An exception in a
     * handler is printed and the others still run.
     */
    public void callEvent(Event event) {
        List<Handler> matching = handlers.stream()
                .filter(handler -> handler.method().getParameterTypes()[0].isInstance(event))
                .sorted(Comparator.comparing(handler -> handler.annotation().priority()))
                .toList();
        for (Handler handler : matching) {
            if (handler.annotation().ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException exception) {
                server.print("Could not pass " + event.getClass().getSimpleName() + " to " + handler.plugin().getName() + ":");
                exception.getCause().printStackTrace(server.getOut());
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }

    private record Handler(JavaPlugin plugin, Listener listener, Method method, EventHandler annotation) {
    }
}
