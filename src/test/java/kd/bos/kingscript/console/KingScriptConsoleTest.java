/*
 * Checks the script console form against the in-memory host. It covers the scripts listed on open,
 * the combo and app tree, filtering by tree node and by search, the hyperlink to a script's
 * monitor, the error for an unknown number and the level control button. Every test starts from
 * HostFixture.reset and builds its rows through the helpers below.
 */
package kd.bos.kingscript.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devportal.common.kingscript.KingScriptPluginType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboEdit;
import kd.bos.kingscript.HostFixture;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class KingScriptConsoleTest {

    @BeforeEach
    void setUp() {
        HostFixture.reset();
        // The if-not-exists clause lets setup run again when an earlier test already made the
        // table. With the default URL, the in-memory database lives until the JVM ends, because of
        // DB_CLOSE_DELAY=-1.
        HostFixture.sql("create table if not exists t_meta_formdesign (fid varchar(64), fnumber varchar(64), fdata varchar(4000))");
    }

    /**
     * Every script gets module m, class name m/<number>.ts, type 1, creator 1001 and create date
     * new Date(5), so that tests can compare these fields exactly.
     */
    private static DynamicObject script(String number, String name, String app, String engine) {
        return HostFixture.save("ide_pluginscript", "txt_scriptnumber", number, "txt_scriptname", name,
                "scriptmodule", "m", "classname", "m/" + number + ".ts", "bizappid", app, "cbox_script_type", "1",
                "enginetype", engine, "creater", 1001L, "createdate", new Date(5));
    }

    /**
     * An app row whose masterid is set is an extension of that master app.
     */
    private static void extApp(String id, String cloud, String master) {
        HostFixture.save("bos_devportal_bizapp", "id", id, "number", id, "name", id, "bizcloud", cloud, "masterid", master);
    }

    /**
     * The numbers are sorted, so the checks do not depend on the entry's row order.
     */
    private static List<String> numbers(FormView view) {
        return view.getModel().getEntryEntity("entryentity").stream().map(r -> r.getString("scriptnumber")).sorted().toList();
    }

    @Test
    void opensWithScriptsTypesAndTree() {
        HostFixture.app("c1", "a1");
        extApp("a-x", "c-c1", "a-a1");
        script("s1", "one", "a-a1", "1");
        script("s2", "two", "a-a1", "2");
        FormView view = FormView.open("kingscript_console");
        // s2 differs from s1 only in number, name and engine type 2, and it is not listed.
        assertEquals(List.of("s1"), numbers(view));
        assertEquals(List.of("m", "one", "1", 1001L, new Date(5)), Stream.of("scriptmodule", "scriptname", "scripttype",
                "creater", "createdate").map(f -> view.getModel().getValue(f, 0)).toList());
        ComboEdit combo = view.getControl("scripttype");
        // The combo holds one item per KingScriptPluginType in enum order, and each item is
        // compared as caption followed by value.
        assertEquals(Arrays.stream(KingScriptPluginType.values()).map(t -> t.getDisplayName() + t.getValue()).toList(),
                combo.getComboItems().stream().map(c -> c.getCaption().getLocaleValue() + c.getValue()).toList());
        TreeView tree = view.getControl("treeviewap");
        // The extension app a-x gets no node, so the tree is just the root 0, cloud c-c1 and app
        // a-a1.
        assertEquals(1, tree.getNodes().size());
        TreeNode root = tree.getNodes().get(0);
        assertEquals("0", root.getId());
        assertEquals(List.of("c-c1"), root.getChildren().stream().map(TreeNode::getId).toList());
        assertEquals(List.of("a-a1"), root.getChildren().get(0).getChildren().stream().map(TreeNode::getId).toList());
    }

    @Test
    void treeNodeFiltersScripts() {
        HostFixture.app("c1", "a1");
        HostFixture.app("c1", "a3");
        HostFixture.app("c2", "a2");
        extApp("a-x", "c-c1", "a-a1");
        script("s1", "n", "a-a1", "1");
        script("s2", "n", "a-x", "1");
        script("s3", "n", "a-a2", "1");
        script("s4", "n", "a-a3", "1");
        FormView view = FormView.open("kingscript_console");
        view.clickTreeNode("treeviewap", "c-c1");
        // Clicking cloud c1 lists s1 and s4 of its apps, plus s2 of extension a-x, whose master
        // a-a1 is in c1. s3, whose app a-a2 belongs to c2, is left out.
        assertEquals(List.of("s1", "s2", "s4"), numbers(view));
        assertEquals(new Date(5), view.getModel().getValue("createdate", 0));
        view.clickTreeNode("treeviewap", "a-a1");
        // Clicking an app also lists the scripts of its extensions.
        assertEquals(List.of("s1", "s2"), numbers(view));
        view.clickTreeNode("treeviewap", "0");
        assertEquals(List.of("s1", "s2", "s3", "s4"), numbers(view));
        // A search entered earlier still filters after a tree click, so the root then lists only
        // s3.
        view.searchEnter("searchscript", "s3");
        view.clickTreeNode("treeviewap", "0");
        assertEquals(List.of("s3"), numbers(view));
    }

    @Test
    void searchMatchesNumberOrName() {
        script("ab1", "x", "a", "1");
        script("z", "xab", "a", "1");
        script("q", "q", "a", "1");
        FormView view = FormView.open("kingscript_console");
        view.searchEnter("searchscript", "ab");
        // ab matches number ab1 and name xab, so the search looks at both fields by substring; q
        // matches neither.
        assertEquals(List.of("ab1", "z"), numbers(view));
        view.searchEnter("searchscript", " ");
        // A blank search lists every script again.
        assertEquals(List.of("ab1", "q", "z"), numbers(view));
    }

    @Test
    void hyperlinkOpensMonitorOfScript() {
        String id = script("s1", "n", "a", "1").getPkValue().toString();
        FormView view = FormView.open("kingscript_console");
        // Clicking the same row twice makes one monitor record, and both clicks open a tab on that
        // record.
        view.clickHyperLink("entryentity", 0);
        view.clickHyperLink("entryentity", 0);
        DynamicObject[] monitors = BusinessDataServiceHelper.load("kingscript_monitor", "id, script_basedata", null);
        assertEquals(1, monitors.length);
        assertEquals(id, monitors[0].getString("script_basedata"));
        assertEquals(2, view.getShownForms().size());
        for (FormShowParameter p : view.getShownForms()) {
            assertEquals("kingscript_monitor", p.getFormId());
            assertEquals(ShowType.MainNewTabPage, p.getOpenStyle().getShowType());
            assertEquals(monitors[0].getPkValue(), ((BillShowParameter) p).getPkId());
        }
    }

    @Test
    void hyperlinkOfUnknownNumberShowsError() {
        script("s1", "n", "a", "1");
        FormView view = FormView.open("kingscript_console");
        // The number is changed only in the model, so no stored script has it.
        view.getModel().setValue("scriptnumber", "zz", 0);
        view.clickHyperLink("entryentity", 0);
        // The exact error text is compared, and no form is opened.
        assertEquals(List.of(new FormView.Notice("error", "数据错误, 未找到该脚本信息", 0)), view.getNotices());
        assertEquals(List.of(), view.getShownForms());
    }

    @Test
    void levelControlOpensList() {
        FormView view = FormView.open("kingscript_console");
        // The toolbar item level_control opens the kingscript_level_control list in a new main
        // tab, without a title.
        view.clickItem("tbar_main", "level_control");
        ListShowParameter p = (ListShowParameter) view.getShownForms().get(0);
        assertEquals("kingscript_level_control", p.getBillFormId());
        assertFalse(p.isShowTitle());
        assertEquals(ShowType.MainNewTabPage, p.getOpenStyle().getShowType());
    }
}
