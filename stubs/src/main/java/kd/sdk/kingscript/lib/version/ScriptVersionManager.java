// Stand-in for the host platform: script versions kept per path in memory.
package kd.sdk.kingscript.lib.version;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ScriptVersionManager {
    private static final Map<String, String> VERSIONS = new ConcurrentHashMap<>();

    // The last argument (always null at the call sites) is ignored.
    public static void setVersion(String className, String version, Object scope) {
        VERSIONS.put(className, version);
    }

    public static void clearVersion(String className, Object scope) {
        VERSIONS.remove(className);
    }

    // For tests: the version set for a path, or null.
    public static String getVersion(String className) {
        return VERSIONS.get(className);
    }
}
