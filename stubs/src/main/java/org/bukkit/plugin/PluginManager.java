// Stand-in for the Bukkit API's PluginManager: the loaded plug-ins, enabling and disabling them,
// and the events fired to their listeners.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {

    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler annotation) {
    }

    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<Handler> handlers = new ArrayList<>();

    public List<JavaPlugin> getPlugins() {
        return plugins;
    }

    public Plugin getPlugin(String name) {
        return plugins.stream().filter(plugin -> plugin.getName().equals(name)).findFirst().orElse(null);
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are found here, while Bukkit also takes the listener class's own
        // non-public @EventHandler methods.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new Handler(plugin, listener, method, annotation));
            }
        }
    }

    public void enablePlugin(Plugin plugin) {
        setEnabled(plugin, true);
    }

    public void disablePlugin(Plugin plugin) {
        setEnabled(plugin, false);
    }

    private void setEnabled(Plugin plugin, boolean enabled) {
        try {
            ((JavaPlugin) plugin).setEnabled(enabled);
        } catch (RuntimeException e) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Error while switching " + plugin.getName(), e);
            if (enabled) {
                disablePlugin(plugin);
            }
        }
    }

    /**
     * Handlers run in priority order; those of disabled plug-ins are skipped, and so are
     * ignoreCancelled ones once the event is cancelled.
     */
    public void callEvent(Event event) {
        List<Handler> matching = handlers.stream()
                .filter(handler -> handler.method().getParameterTypes()[0].isInstance(event))
                .sorted(Comparator.comparing(handler -> handler.annotation().priority())).toList();
        for (Handler handler : matching) {
            if (!handler.plugin().isEnabled() || handler.annotation().ignoreCancelled()
                    && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                Logger.getLogger("Minecraft").log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName()
                        + " to " + handler.plugin().getName(), e.getCause() == null ? e : e.getCause());
            }
        }
    }
}
