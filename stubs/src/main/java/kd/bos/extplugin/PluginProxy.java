// Stand-in for the Kingdee Cosmic platform: an extension point; the extensions of a point are the classes named (comma-separated)
// in the system property "kd.extplugin.<extension point name>"; with none, the default implementation is called.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public class PluginProxy<T> {
    private final T defaultPlugin;
    private final Class<T> type;
    private final String extPointName;

    private PluginProxy(T defaultPlugin, Class<T> type, String extPointName) {
        this.defaultPlugin = defaultPlugin;
        this.type = type;
        this.extPointName = extPointName;
    }

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extPointName) {
        return new PluginProxy<>(defaultPlugin, type, extPointName);
    }

    /** The registered extensions (the default implementation is not one). */
    public List<T> getPlugins() {
        String names = System.getProperty("kd.extplugin." + extPointName, "").trim();
        if (names.isEmpty()) {
            return Collections.emptyList();
        }
        List<T> plugins = new ArrayList<>();
        for (String name : names.split(",")) {
            try {
                plugins.add(type.cast(Class.forName(name.trim()).newInstance()));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("extension " + name + " of " + extPointName + ": " + e, e);
            }
        }
        return plugins;
    }

    /** Calls every registered extension, or the default implementation when there is none. */
    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        List<T> plugins = getPlugins();
        if (plugins.isEmpty()) {
            plugins = Collections.singletonList(defaultPlugin);
        }
        List<R> results = new ArrayList<>(plugins.size());
        for (T plugin : plugins) {
            results.add(call.apply(plugin));
        }
        return results;
    }

    public <R> List<R> callReplace(Function<T, R> call) {
        return callReplaceIfPresent(call);
    }
}
