/*
 * Tests the script monitor bill form and the level-control list, run against HostFixture. Before
 * each test the fixture is reset and a form-design table is created and emptied. Helpers save a
 * plugin script, open a monitor bill bound to it, save level-control rows, and read one field from
 * every row of an entry grid. The tests check which control rows and linked forms the monitor
 * shows for a script path, that the list's sync button changes what ScriptPathSecurityCache
 * returns, and whether the view-script button opens a read-only editor or shows a tip when the
 * engine is disabled.
 */
package kd.bos.kingscript.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.ShowType;
import kd.bos.kingscript.HostFixture;
import kd.bos.kingscript.console.control.cache.ScriptPathSecurityCache;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class KingScriptMonitorTest {

    @BeforeEach
    void setUp() {
        // Clears fixture state so rows saved by one test cannot show up in the next.
        HostFixture.reset();
        // The fixture does not create this table, so it is created here. It is then emptied so the
        // linked-forms check sees only the rows its own test inserts.
        HostFixture.sql("create table if not exists t_meta_formdesign (fid varchar(64), fnumber varchar(64), fdata varchar(4000))",
                "delete from t_meta_formdesign");
    }

    /**
     * The number and the classname are both set to the path, and script type and engine type are
     * both "1". The returned key is what a monitor row stores as script_basedata.
     */
    private static Object script(String path) {
        return HostFixture.save("ide_pluginscript", "txt_scriptnumber", path, "classname", path,
                "cbox_script_type", "1", "enginetype", "1").getPkValue();
    }

    /**
     * Saves a kingscript_monitor row that references the script, then opens the bill by that row's
     * key. The tests read the grids straight after open.
     */
    private static FormView monitor(Object scriptId) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("kingscript_monitor");
        p.setPkId(HostFixture.save("kingscript_monitor", "script_basedata", scriptId).getPkValue());
        return FormView.open(p);
    }

    /**
     * The control name is "c" plus the level, so level "2" gives "c2". A null module or script
     * leaves that scope unset, and every row gets limit_runtime 30.
     */
    private static void control(String level, String module, String script) {
        HostFixture.save("kingscript_level_control", "control_name", "c" + level, "control_level", level,
                "control_module", module, "control_script", script, "limit_runtime", 30L);
    }

    /**
     * Walks row indexes from 0 to size-1 of the entry, so an empty grid gives an empty list.
     */
    private static List<Object> column(FormView view, String entry, String field) {
        return IntStream.range(0, view.getModel().getEntryEntity(entry).size())
                .mapToObj(i -> view.getModel().getValue(field, i)).toList();
    }

    @Test
    void loadsControlInForceAndLinkedForms() {
        // There are three scopes: level 0 with no module or script, level 1 for module "m", and
        // level 2 for the exact script "m/a.ts".
        control("0", null, null);
        control("1", "m", null);
        control("2", null, "m/a.ts");
        HostFixture.save("bos_formmeta", "number", "f1", "modeltype", "BaseFormModel");
        HostFixture.save("bos_formmeta", "number", "f2", "modeltype", "BillFormModel");
        HostFixture.save("bos_formmeta", "number", "f3", "modeltype", "DynamicFormModel");
        // The design data of f1 to f3 names m/a.ts, while f4 names m/b.ts and has no bos_formmeta
        // row.
        HostFixture.sql("insert into t_meta_formdesign values ('1', 'f1', 'plugin:m/a.ts:1'), ('2', 'f2', 'plugin:m/a.ts:1'),"
                + " ('3', 'f3', 'plugin:m/a.ts:1'), ('4', 'f4', 'plugin:m/b.ts:1')");
        FormView view = monitor(script("m/a.ts"));
        // For m/a.ts only the script-level row c2 is listed, not the module row or the level-0
        // row, and the module column is hidden.
        assertEquals(List.of("c2"), column(view, "entry_script_control", "control_name"));
        assertEquals(List.of("2"), column(view, "entry_script_control", "control_level"));
        assertEquals(List.of(30L), column(view, "entry_script_control", "limit_runtime"));
        assertEquals(false, view.getVisibility().get("control_module"));
        // Only forms whose design data names m/a.ts are listed. Each is typed by its model type,
        // shown in Chinese as base data, bill and dynamic form.
        assertEquals(List.of("f1", "f2", "f3"), column(view, "entry_relate_entity", "relate_entitynumber"));
        assertEquals(List.of("基础资料", "单据类型", "动态表单"), column(view, "entry_relate_entity", "relate_entitytype"));
        // No row targets m/b.ts, so the module row for "m" is listed, and no visibility is set for
        // the module column.
        FormView module = monitor(script("m/b.ts"));
        assertEquals(List.of("m"), column(module, "entry_script_control", "control_module"));
        assertNull(module.getVisibility().get("control_module"));
        // A script in module "x" matches neither scoped row and falls back to the level-0 row.
        assertEquals(List.of("c0"), column(monitor(script("x/c.ts")), "entry_script_control", "control_name"));
    }

    @Test
    void syncDropsCachedControls() {
        // A level-0 row with no module or script is what the lookup for m/a.ts returns here, with
        // limit 10.
        DynamicObject row = HostFixture.save("kingscript_level_control", "control_level", "0", "limit_runtime", 10L);
        assertEquals(10L, ScriptPathSecurityCache.getTimeoutControl("m/a.ts").getLimitRuntime());
        row.set("limit_runtime", 20L);
        // The row is saved directly, before the list is opened. The assertion after the sync click
        // expects the cache to return the new limit of 20.
        SaveServiceHelper.save(new DynamicObject[]{row});
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("kingscript_level_control");
        FormView view = FormView.open(p);
        view.clickItem("toolbarap", "sync");
        assertEquals(20L, ScriptPathSecurityCache.getTimeoutControl("m/a.ts").getLimitRuntime());
        // The sync click posts a single success notice saying the sync succeeded and takes effect
        // in a minute, with 3000 as its third value.
        assertEquals(List.of(new FormView.Notice("success", "同步成功，一分钟后生效。", 3000)), view.getNotices());
    }

    @Test
    void viewScriptOpensEditor() {
        Object id = script("m/a.ts");
        FormView view = monitor(id);
        // The click shows exactly one form: the TS plugin registration editor in a new window, in
        // view status. The script key is passed as a string in bizscriptid, and isOnlyViewEditor
        // is "true".
        view.clickItem("tbar_main", "viewscript");
        FormShowParameter p = view.getShownForms().get(0);
        assertEquals("ide_register_ts_plugin", p.getFormId());
        assertEquals(ShowType.NewWindow, p.getOpenStyle().getShowType());
        assertEquals(OperationStatus.VIEW, p.getStatus());
        assertEquals(id.toString(), p.getCustomParam("bizscriptid"));
        assertEquals("true", p.getCustomParam("isOnlyViewEditor"));
    }

    @Test
    void viewScriptDisabledShowsTip() {
        FormView view = monitor(script("m/a.ts"));
        // The property is set after the monitor is already open, so the engine check happens when
        // the button is clicked. The result is a tip notice with 0 as its third value and no form
        // shown.
        System.setProperty("kd.kingscript.enable", "false");
        view.clickItem("tbar_main", "viewscript");
        assertEquals(List.of(new FormView.Notice("tip", "脚本开发平台未启用，暂不支持编辑。", 0)), view.getNotices());
        assertEquals(List.of(), view.getShownForms());
    }
}
