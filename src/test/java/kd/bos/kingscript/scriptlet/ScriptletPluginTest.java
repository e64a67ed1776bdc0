/*
 * Tests the scriptlet bill and scriptlet group forms through FormView with a reset HostFixture.
 * Opening a scriptlet shows the script editor form inside the kingscriptframe container and passes
 * the stored script as the scriptContext parameter. Text typed into the editor is written back to
 * script_context_tag on save. New scriptlets and groups take isv1 as their ISV.
 */
package kd.bos.kingscript.scriptlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.KingScriptEdit;
import kd.bos.kingscript.HostFixture;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class ScriptletPluginTest {

    @BeforeEach
    void setUp() {
        HostFixture.reset();
    }

    @Test
    void newScriptletShowsEmptyEditor() {
        FormView view = FormView.open("bos_scriptlet");
        FormShowParameter p = view.getShownForms().get(0);
        // A new scriptlet still opens the editor, with an empty script.
        assertEquals("bos_script_editor", p.getFormId());
        assertEquals("kingscriptframe", p.getOpenStyle().getTargetKey());
        assertEquals(ShowType.InContainer, p.getOpenStyle().getShowType());
        assertEquals("", p.getCustomParam("scriptContext"));
        assertEquals("isv1", view.getModel().getValue("isv"));
        view.doOperation("save");
        // Saving without touching the editor stores an empty string.
        assertEquals("", BusinessDataServiceHelper.load("bos_scriptlet", "script_context_tag", null)[0]
                .getString("script_context_tag"));
    }

    @Test
    void existingScriptletEditedAndSaved() {
        // The saved primary key is what the bill parameter opens below.
        Object id = HostFixture.save("bos_scriptlet", "script_context_tag", "old").getPkValue();
        BillShowParameter bp = new BillShowParameter();
        bp.setFormId("bos_scriptlet");
        bp.setPkId(id);
        FormView view = FormView.open(bp);
        FormShowParameter p = view.getShownForms().get(0);
        assertEquals("old", p.getCustomParam("scriptContext"));
        // The editor control lives on the child page, so it is reached through that page's id and
        // not through the bill's own view.
        view.getView(p.getPageId()).<KingScriptEdit>getControl("kingscripteditap").setText("new");
        view.doOperation("save");
        assertEquals("new", BusinessDataServiceHelper.loadSingle("bos_scriptlet", new QFilter("id", "=", id).toArray())
                .getString("script_context_tag"));
    }

    @Test
    void newGroupGetsIsv() {
        // A new group is given isv1 as soon as it opens, with no save needed.
        assertEquals("isv1", FormView.open("bos_scriptlet_group").getModel().getValue("isv"));
    }
}
