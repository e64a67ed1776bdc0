/*
 * Fills the display entries of the script monitor bill after it loads, and opens the monitored
 * script in a view-only editor. afterLoadData turns the bill's script_basedata reference into a
 * ScriptPlugin. It then adds one row for the level control cached for the script's path, and one
 * row per form linked to the script, labeled by the form's metadata model type.
 * setDataChanged(false) follows the filling so the loaded bill is not marked as changed. The
 * viewscript toolbar item checks that running KingScript is enabled before opening the editor.
 */
package kd.bos.kingscript.console.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.Plugin;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.kingscript.console.control.LevelControl;
import kd.bos.kingscript.console.control.cache.ScriptPathSecurityCache;
import kd.bos.kingscript.console.control.level.LevelControlEnum;
import kd.bos.kingscript.console.monitor.ScriptPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.util.QueryPluginUtil;

public class KingScriptMonitorEdit extends AbstractBillPlugIn {

    @Override
    public void afterLoadData(EventObject e) {
        DynamicObject scriptPluginObj = (DynamicObject) this.getModel().getValue("script_basedata");
        Optional<ScriptPlugin> scriptPlugin = ScriptPlugin.convertFromDynamicObject(scriptPluginObj);
        // If no script is referenced, for example when script_basedata is empty, both entries stay
        // empty.
        if (scriptPlugin.isPresent()) {
            LevelControl levelControl = ScriptPathSecurityCache.getTimeoutControl(scriptPlugin.get().getScriptPath());
            if (levelControl != null) {
                // control_module stays visible only when the control level equals the level of
                // LevelControlEnum.MODULE; otherwise that field is hidden.
                if (!levelControl.getControlLevel().equals(LevelControlEnum.MODULE.getLevel())) {
                    this.getView().setVisible(false, "control_module");
                }
                // At most one control row is created, and it is filled at index 0.
                this.getModel().batchCreateNewEntryRow("entry_script_control", 1);
                this.getModel().setValue("control_name", levelControl.getControlName(), 0);
                this.getModel().setValue("control_level", levelControl.getControlLevel(), 0);
                this.getModel().setValue("control_module", levelControl.getModule(), 0);
                this.getModel().setValue("limit_runtime", levelControl.getLimitRuntime(), 0);
                this.getModel().setDataChanged(false);
            }
            // Linked forms are looked up by the script's path and type. A null or empty result
            // adds no rows.
            Set<String> entityNumbers = new QueryPluginUtil().queryScriptPluginLinkForms(scriptPlugin.get().getScriptPath(),
                    scriptPlugin.get().getScripttype());
            if (entityNumbers != null && entityNumbers.size() > 0) {
                this.getModel().batchCreateNewEntryRow("entry_relate_entity", entityNumbers.size());

                int row = 0;
                Map<String, String> modelTypeMap = new HashMap<>(16);
                // One batch load of form metadata for all linked numbers builds the number to
                // modeltype map, so there is no query per form.
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bos_formmeta",
                        "id,number,modeltype", new QFilter("number", "in", entityNumbers).toArray());
                for (DynamicObject dynamicObject : dynamicObjects) {
                    modelTypeMap.put(dynamicObject.getString("number"), dynamicObject.getString("modeltype"));
                }
                for (String entityNumber : entityNumbers) {
                    String entityType;
                    // The comparison ignores case. A number missing from the metadata gives null
                    // here and falls through to the dynamic form label, as does any other model
                    // type.
                    if ("BaseFormModel".equalsIgnoreCase(modelTypeMap.get(entityNumber))) {
                        entityType = ResManager.loadKDString("基础资料", "BizPageNewGuidePlugin_7",
                                "bos-devportal-plugin", new Object[0]);
                    }
                    else if ("BillFormModel".equalsIgnoreCase(modelTypeMap.get(entityNumber))) {
                        entityType = ResManager.loadKDString("单据类型", "BizAppDeployTreePlugin_18",
                                "bos-devportal-plugin", new Object[0]);
                    }
                    else {
                        entityType = ResManager.loadKDString("动态表单", "BizAppMenuPlugin_7",
                                "bos-devportal-plugin", new Object[0]);
                    }
                    // Rows are filled in the Set's iteration order, matching the row count created
                    // above.
                    this.getModel().setValue("relate_entitynumber", entityNumber, row);
                    this.getModel().setValue("relate_entitytype", entityType, row);
                    // Reset after each row so filling the entry never leaves the bill marked as
                    // changed.
                    this.getModel().setDataChanged(false);
                    row++;
                }
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("viewscript".equals(evt.getItemKey())) {
            // When running KingScript is disabled, only a tip is shown and no editor opens.
            if (!Plugin.enableRunKingScript()) {
                this.getView().showTipNotification(ResManager.loadKDString("脚本开发平台未启用，暂不支持编辑。",
                        "PluginsPlugin_11", "bos-designer-plugin", new Object[0]));
                return;
            }
            DynamicObject scriptPluginObj = (DynamicObject) this.getModel().getValue("script_basedata");
            Optional<ScriptPlugin> scriptPlugin = ScriptPlugin.convertFromDynamicObject(scriptPluginObj);
            if (scriptPlugin.isPresent()) {
                FormShowParameter param = new FormShowParameter();
                // Opens the script editor in a new window, in VIEW status with isOnlyViewEditor
                // "true", and passes the script id as bizscriptid. No window opens when no script
                // is referenced.
                param.setFormId("ide_register_ts_plugin");
                param.setCustomParam("bizscriptid", scriptPlugin.get().getScriptId());
                param.setCustomParam("isOnlyViewEditor", "true");
                param.getOpenStyle().setShowType(ShowType.NewWindow);
                param.setStatus(OperationStatus.VIEW);
                this.getView().showForm(param);
            }
        }
    }
}
