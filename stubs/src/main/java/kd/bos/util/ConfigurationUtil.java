// Stand-in for the host platform: configuration observers (no change source exists here).
package kd.bos.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConfigurationUtil {
    private static final List<ConfigChangeListener> LISTENERS = new CopyOnWriteArrayList<>();

    public static void observeChange(String key, ConfigChangeListener listener) {
        LISTENERS.add(listener);
    }
}
