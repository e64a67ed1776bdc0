/*
 * Script path -> hash per app id, shared by every ScriptService. getType loads an app once;
 * clearType drops it, so the next compare reads the app anew.
 */
package kd.bos.kingscript.openapi.development.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class ScriptCache {

    private static final Map<String, Map<String, String>> TYPES = new ConcurrentHashMap<>(16);

    public static ScriptCache create() {
        return new ScriptCache();
    }

    public Map<String, String> getType(String appPkId, Function<String, Map<String, String>> loader) {
        return TYPES.computeIfAbsent(appPkId, loader);
    }

    public void clearType(String appPkId) {
        TYPES.remove(appPkId);
    }
}
