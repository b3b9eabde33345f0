// Stand-in for the host platform class kd.bos.extplugin.PluginProxy: the plugins registered for an
// extension point (a scenario or test registers them); the default plugin when none is.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

public final class PluginProxy<T> {
    private static final Map<String, List<Object>> REGISTERED = new ConcurrentHashMap<>();

    private final T defaultPlugin;
    private final Class<T> type;
    private final String extPoint;
    private final Predicate<T> filter;

    private PluginProxy(T defaultPlugin, Class<T> type, String extPoint, Predicate<T> filter) {
        this.defaultPlugin = defaultPlugin;
        this.type = type;
        this.extPoint = extPoint;
        this.filter = filter;
    }

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extPoint, Predicate<T> filter) {
        return new PluginProxy<>(defaultPlugin, type, extPoint, filter);
    }

    public static void register(String extPoint, Object plugin) {
        REGISTERED.computeIfAbsent(extPoint, k -> new CopyOnWriteArrayList<>()).add(plugin);
    }

    public static void clear() {
        REGISTERED.clear();
    }

    /** The registered plugins of this point that are of the type and pass the filter, in order. */
    public List<T> getPlugins() {
        List<T> plugins = new ArrayList<>();
        for (Object p : REGISTERED.getOrDefault(extPoint, new ArrayList<>())) {
            if (type.isInstance(p) && (filter == null || filter.test(type.cast(p)))) {
                plugins.add(type.cast(p));
            }
        }
        if (plugins.isEmpty() && defaultPlugin != null) {
            plugins.add(defaultPlugin);
        }
        return plugins;
    }
}
