// Stand-in for the host platform: hands out script engines.
package kd.bos.script;

import kd.sdk.kingscript.engine.KingScriptEngine;

public class ProjectInitializerManager {
    // A new engine per call; the flag is ignored.
    public static KingScriptEngine getEngine(boolean flag) {
        return new KingScriptEngine();
    }
}
