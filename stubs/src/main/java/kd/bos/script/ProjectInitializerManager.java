// Stand-in for the host platform: hands out script engines.
package kd.bos.script;

import kd.bos.entity.plugin.Plugin;
import kd.sdk.kingscript.engine.KingScriptEngine;

public class ProjectInitializerManager {
    // A new engine per call, none while KingScript may not run; the flag is ignored.
    public static KingScriptEngine getEngine(boolean flag) {
        return Plugin.enableRunKingScript() ? new KingScriptEngine() : null;
    }
}
