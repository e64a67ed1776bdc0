/*
 * Caches, per script path, the level control in force: the script level row for that path, else
 * the module level row of the module the path starts with, else the global row, else none.
 */
package kd.bos.kingscript.console.control.cache;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kingscript.console.control.LevelControl;
import kd.bos.kingscript.console.control.level.LevelControlEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ScriptPathSecurityCache {

    private static final String ENTITY_NAME = "kingscript_level_control";

    /**
     * Stores an Optional so that a path with no control is cached as empty too. ConcurrentHashMap
     * holds no null values, and computeIfAbsent does not store a null result.
     */
    private static final Map<String, Optional<LevelControl>> TIMEOUT_CONTROLS = new ConcurrentHashMap<>(16);

    public static LevelControl getTimeoutControl(String scriptPath) {
        // The first call for a path loads it; later calls read the map until clearTimeoutControl
        // drops the entry. A null path throws here, because ConcurrentHashMap rejects null keys.
        return TIMEOUT_CONTROLS.computeIfAbsent(scriptPath, ScriptPathSecurityCache::loadTimeoutControl).orElse(null);
    }

    /**
     * A null path drops every cached control.
     */
    public static void clearTimeoutControl(String scriptPath) {
        if (scriptPath == null) {
            TIMEOUT_CONTROLS.clear();
        } else {
            TIMEOUT_CONTROLS.remove(scriptPath);
        }
    }

    /**
     * Each cache miss reads every row of the table. The scan stops early only at a matching
     * script-level row.
     */
    private static Optional<LevelControl> loadTimeoutControl(String scriptPath) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY_NAME,
                "id, control_name, control_level, control_module, control_script, limit_runtime", new QFilter[0]);
        LevelControl moduleControl = null;
        LevelControl globalControl = null;
        for (DynamicObject row : rows) {
            LevelControl control = new LevelControl(row);
            String level = control.getControlLevel();
            // A script-level row for this exact path wins at once.
            if (LevelControlEnum.SCRIPT.getLevel().equals(level) && scriptPath.equals(control.getScriptPath())) {
                return Optional.of(control);
            } else if (LevelControlEnum.MODULE.getLevel().equals(level) && control.getModule() != null
                    && scriptPath.startsWith(control.getModule() + "/")) {
                // When several module rows match, the last one read wins. For example, modules a
                // and a/b both match the path a/b/c.ts, and whichever row comes later is kept.
                moduleControl = control;
            } else if (LevelControlEnum.GLOBAL.getLevel().equals(level)) {
                // Likewise, the last global row read is the one kept.
                globalControl = control;
            }
        }
        // A module control beats a global one; when there is neither, the empty Optional becomes
        // null in getTimeoutControl.
        return Optional.ofNullable(moduleControl != null ? moduleControl : globalControl);
    }
}
