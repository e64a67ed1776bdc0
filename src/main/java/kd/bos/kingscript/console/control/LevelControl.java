/*
 * One row of kingscript_level_control: the run-time limit that applies at a control level, for a
 * module or a single script path.
 */
package kd.bos.kingscript.console.control;

import kd.bos.dataentity.entity.DynamicObject;

public class LevelControl {

    private final String controlName;
    private final String controlLevel;
    private final String module;
    private final String scriptPath;
    private final long limitRuntime;

    public LevelControl(DynamicObject row) {
        this.controlName = row.getString("control_name");
        this.controlLevel = row.getString("control_level");
        this.module = row.getString("control_module");
        this.scriptPath = row.getString("control_script");
        this.limitRuntime = row.getLong("limit_runtime");
    }

    public String getControlName() {
        return controlName;
    }

    public String getControlLevel() {
        return controlLevel;
    }

    public String getModule() {
        return module;
    }

    public String getScriptPath() {
        return scriptPath;
    }

    public long getLimitRuntime() {
        return limitRuntime;
    }
}
