/*
 * Loads script plugin records of the ide_pluginscript entity through the business-data cache and
 * turns each into a flat, serializable value. Each value holds ids, name, number, module, path,
 * type, owning app and unit, and optional audit data. loadAllScript and loadScript share the same
 * select list and the enginetype "1" filter; loadScript also matches classname against the given
 * path. Both send rows through convertFromDynamicObject, which is public so form plugins can
 * convert a script object they already hold. Instances are built only by that converter, and the
 * getters are read-only.
 */
package kd.bos.kingscript.console.monitor;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ScriptPlugin implements Serializable {

    /**
     * Entity queried by both loaders.
     */
    private static final String ENTITY_NAME = "ide_pluginscript";

    private String scriptId;
    private String scriptName;
    private String scriptNumber;
    private String scriptModule;
    private String scriptPath;
    private String scripttype;
    private String bizunitId;
    private String bizappId;
    private Long creater;
    private Long modifier;
    private Date createTime;
    private Date modifyTime;

    public static List<ScriptPlugin> loadAllScript() {
        // Either loader returns only rows whose enginetype equals the string "1".
        QFilter[] qFilters = new QFilter("enginetype", "=", "1").toArray();
        String selectProperties = "id, txt_scriptname, txt_scriptnumber, scriptmodule, classname, bizunitid," +
                " bizappid, cbox_script_type, enginetype,creater,createdate,modifier,modifydate";
        // The cache returns a map keyed by primary key. Only its values are used, so list order
        // follows the map's iteration order and is not sorted.
        Map<Object, DynamicObject> pluginscripts = BusinessDataServiceHelper.loadFromCache(ENTITY_NAME,
                selectProperties, qFilters);
        // convertFromDynamicObject returns empty only for null, so every non-null cached row
        // becomes one ScriptPlugin and the Optional filter just drops null values.
        return pluginscripts.values().stream()
                .map(ScriptPlugin::convertFromDynamicObject)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }

    /**
     * Finds the script whose classname equals scriptPath. A null result from the cache lookup
     * becomes Optional.empty.
     */
    public static Optional<ScriptPlugin> loadScript(String scriptPath) {
        QFilter[] qFilters = new QFilter("enginetype", "=", "1")
                .and(new QFilter("classname", "=", scriptPath)).toArray();
        String selectProperties = "id, txt_scriptname, txt_scriptnumber, scriptmodule, classname, bizunitid," +
                " bizappid, cbox_script_type, enginetype,creater,createdate,modifier,modifydate";
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(ENTITY_NAME,
                selectProperties, qFilters);
        return convertFromDynamicObject(dynamicObject);
    }

    /**
     * Maps a script row to a ScriptPlugin, and null input gives empty. The primary key goes
     * through toString, so the id is text. Audit fields are read only when the object has a
     * createdate property. Without it, creater, createTime, modifier and modifyTime stay null. A
     * null creater or modifier reference also yields a null id instead of throwing.
     */
    public static Optional<ScriptPlugin> convertFromDynamicObject(DynamicObject dynamicObject) {
        if (dynamicObject == null) {
            return Optional.empty();
        }

        ScriptPlugin plugin = new ScriptPlugin();
        plugin.scriptId = dynamicObject.getPkValue().toString();
        plugin.scriptName = dynamicObject.getString("txt_scriptname");
        plugin.scriptNumber = dynamicObject.getString("txt_scriptnumber");
        plugin.scriptModule = dynamicObject.getString("scriptmodule");
        plugin.scriptPath = dynamicObject.getString("classname");
        plugin.scripttype = dynamicObject.getString("cbox_script_type");
        plugin.bizappId = dynamicObject.getString("bizappid");
        plugin.bizunitId = dynamicObject.getString("bizunitid");
        if (dynamicObject.containsProperty("createdate")) {
            plugin.creater = dynamicObject.getDynamicObject("creater") == null ? null :
                    dynamicObject.getDynamicObject("creater").getLong("id");
            plugin.createTime = dynamicObject.getDate("createdate");
            plugin.modifier = dynamicObject.getDynamicObject("modifier") == null ? null :
                    dynamicObject.getDynamicObject("modifier").getLong("id");
            plugin.modifyTime = dynamicObject.getDate("modifydate");
        }
        return Optional.of(plugin);
    }

    public String getScriptName() {
        return scriptName;
    }

    public String getScriptNumber() {
        return scriptNumber;
    }

    public String getScriptModule() {
        return scriptModule;
    }

    public String getBizunitId() {
        return bizunitId;
    }

    public String getBizappId() {
        return bizappId;
    }

    public String getScriptId() {
        return scriptId;
    }

    public String getScriptPath() {
        return scriptPath;
    }

    public String getScripttype() {
        return scripttype;
    }

    public Long getCreater() {
        return creater;
    }

    public Long getModifier() {
        return modifier;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public Date getModifyTime() {
        return modifyTime;
    }
}
