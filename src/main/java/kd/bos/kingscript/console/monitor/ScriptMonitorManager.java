/*
 * One kingscript_monitor record per script: script_basedata holds the script id. load finds the
 * record of a script, add saves a new one, and getId gives the record's primary key.
 */
package kd.bos.kingscript.console.monitor;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ScriptMonitorManager {

    private static final String ENTITY_NAME = "kingscript_monitor";
    private static final String SCRIPT_BASEDATA = "script_basedata";

    private final DynamicObject monitor;

    private ScriptMonitorManager(DynamicObject monitor) {
        this.monitor = monitor;
    }

    public static Optional<ScriptMonitorManager> load(String scriptId) {
        DynamicObject monitor = BusinessDataServiceHelper.loadSingle(ENTITY_NAME, "id, " + SCRIPT_BASEDATA,
                new QFilter(SCRIPT_BASEDATA, "=", scriptId).toArray());
        return Optional.ofNullable(monitor).map(ScriptMonitorManager::new);
    }

    public static ScriptMonitorManager add(String scriptId) {
        DynamicObject monitor = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        monitor.set(SCRIPT_BASEDATA, scriptId);
        SaveServiceHelper.save(new DynamicObject[]{monitor});
        return new ScriptMonitorManager(monitor);
    }

    public Object getId() {
        return monitor.getPkValue();
    }
}
