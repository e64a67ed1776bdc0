/*
 * Tests ScriptService.vsCodeActions, which takes a JSON object holding an action name and a
 * propValue and returns a result for that action. Helpers build the JSON and unwrap a successful
 * result. Each test seeds scripts, language rows or extension cases through HostFixture and checks
 * one action: comparing local hashes with cloud scripts, uploading changes, listing and
 * downloading files, publishing per app, looking up module and script types, templates, loading by
 * app id, deleting, and reading content. An unknown or missing action fails with "no such method".
 */
package kd.bos.kingscript.openapi.development;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.kingscript.HostFixture;
import kd.bos.kingscript.openapi.development.helper.ScriptDBHelper;
import kd.bos.kingscript.openapi.development.util.SHA256Hasher;
import kd.bos.kingscript.vscode.TsFile;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ScriptServiceActionsTest {
    /**
     * Classname prefix of app a1's scripts in cloud c1.
     */
    private static final String P = "@cosmic/c1/a1/";

    @BeforeEach
    void setUp() {
        HostFixture.reset();
        HostFixture.app("c1", "a1");
        HostFixture.app("c1", "a2");
    }

    private static CustomApiResult<Map<String, Object>> call(String action, Object prop) throws IOException {
        // A HashMap is used because Map.of rejects null values, and several actions are called
        // with a null propValue.
        Map<String, Object> m = new HashMap<>(Map.of("action", action));
        m.put("propValue", prop);
        return new ScriptService().vsCodeActions(SerializationUtils.toJsonString(m));
    }

    private static Map<String, Object> act(String action, Object prop) throws IOException {
        CustomApiResult<Map<String, Object>> r = call(action, prop);
        // A failed call stops the test with the service's message.
        assertTrue(r.isStatus(), r.getMessage());
        return r.getData();
    }

    // Cloud x "old", w "same", z; local x "new", w "same", y (under a dir whose name starts like "@cosmic").
    private static Map<String, String> compare(String action) throws IOException {
        HostFixture.script("a1", "x", "old");
        HostFixture.script("a1", "w", "same");
        HostFixture.script("a1", "z", "z");
        // Each local file is sent with a SHA256Hasher hash in place of its text. So local x
        // ("new") differs from cloud "old", while w ("same") matches.
        List<Map<String, String>> files = Stream.of("x:new", "w:same", "y:y").map(s -> s.split(":"))
                .map(s -> Map.of("fileName", "/tmp/@cosmicx/src/" + P + s[0] + ".ts", "content", SHA256Hasher.hash(s[1])))
                .toList();
        Map<String, Object> prop = Map.of("fileinfo", files,
                "appinfo", List.of(Map.of("cloudnumber", "c1", "number", "a1", "name", "A1")));
        // The data nests cloud number, then app number, then path to TsFile. Only each file's type
        // is kept for comparison.
        Map<String, Map<String, Map<String, TsFile>>> data = (Map) act(action, prop).get("data");
        return data.get("c1").get("a1").entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getType()));
    }

    @Test
    void refreshFileListTagsAddUpdateDelete() throws IOException {
        // For refresh: x differs and is tagged update, y exists only locally and is tagged add, z
        // exists only in the cloud and is tagged delete, and w is unchanged and left out.
        assertEquals(Map.of(P + "x.ts", "update", P + "y.ts", "add", P + "z.ts", "delete"), compare("refershFileList"));
    }

    @Test
    void downloadFileListTagsAddUpdateOnly() throws IOException {
        // For download, cloud-only z is tagged add and x is tagged update. Local-only y and
        // unchanged w are both left out.
        assertEquals(Map.of(P + "x.ts", "update", P + "z.ts", "add"), compare("downloadFileList"));
    }

    @Test
    void uploadScriptPushesChanges() throws IOException {
        HostFixture.script("a1", "x", "old");
        HostFixture.script("a1", "z", "z");
        List<Map<String, String>> changed = List.of(
                Map.of("appNumber", "a1", "filePath", P + "y.ts", "content", "export class Y {}", "type", "script-add"),
                Map.of("appNumber", "a1", "filePath", P + "x.ts", "content", "new", "type", "script-update"),
                Map.of("appNumber", "a1", "filePath", P + "z.ts", "type", "script-delete"),
                Map.of("appNumber", "a2", "filePath", "@cosmic/c1/a2/b.ts", "content", "import fs from 'fs';", "type", "script-add"));
        // Only three of the four changes count. The a2 add that imports 'fs' is not among them,
        // while a1 ends with x updated, y added and z deleted.
        assertEquals("3", act("uploadScript", Map.of("changedScripts", changed)).get("successCount"));
        // The loaded map goes from classname to source, so an absent z proves the delete.
        assertEquals(Map.of(P + "x.ts", "new", P + "y.ts", "export class Y {}"), ScriptDBHelper.loadScriptByBizAppId("a-a1"));
    }

    @Test
    void getAppFilesListsScriptsAndLanguageFile() throws IOException {
        HostFixture.script("a1", "x", "old");
        HostFixture.script("a2", "v", "v");
        HostFixture.save("bos_vscode_multilingual_o", "classname", "a1.msgs", "bizapp", "a-a1", "isv", "isv1");
        Map<String, Object> d = act("getAppFiles", Map.of("applist", List.of(Map.of("number", "a1", "cloudnumber", "c1"))));
        // Only a1's x is listed, followed by its language file named as classname plus ".json".
        // a2's v is not listed.
        assertEquals(List.of(P + "x.ts", P + "a1.msgs.json"), d.get("existScripts"));
    }

    @Test
    void uploadScriptMetadataPublishesPerApp() throws IOException {
        HostFixture.script("a1", "x", "old");
        HostFixture.script("a2", "v", "v");
        Map<String, Object> prop = Map.of("exportScripts", Map.of("a1", List.of(P + "x.ts"),
                "a2", List.of("@cosmic/c1/a2/v.ts"), "a3", List.of("none.ts")));
        // a1 and a2 each publish, so uploadts holds both paths and data has two entries. a3 yields
        // a single "-1" error, and autoGit is false.
        Map<String, Object> res = (Map) act("uploadScriptMetadata", prop).get("uploadRes");
        assertEquals(Set.of(P + "x.ts", "@cosmic/c1/a2/v.ts"), Set.copyOf((List<?>) res.get("uploadts")));
        assertEquals(2, ((List<?>) res.get("data")).size());
        assertEquals(List.of("-1 - No scripts or LangFiles found !"), res.get("error"));
        assertEquals(false, res.get("autoGit"));
    }

    @Test
    void downloadScriptMatchesByName() throws IOException {
        HostFixture.script("a1", "x", "old");
        // Bare file names are matched inside app a1. no.ts has no script and is dropped without an
        // error.
        Map<String, Object> d = act("downloadScript", Map.of("download", Map.of("a1", List.of("x.ts", "no.ts"))));
        assertEquals(List.of(Map.of("filePath", P + "x.ts", "content", "old")), d.get("files"));
    }

    @Test
    void getModuleGivesProductModule() throws IOException {
        // With no property the product module is "@cosmic". Setting the property to "kd" gives
        // "@kd", and the finally block clears it again.
        assertEquals("@cosmic", act("getModule", null).get("product"));
        System.setProperty("kingscript.product.module", "kd");
        try {
            assertEquals("@kd", act("getModule", null).get("product"));
        } finally {
            System.clearProperty("kingscript.product.module");
        }
    }

    @Test
    void getScriptTypeListsEveryType() throws IOException {
        Map<String, String> types = (Map) act("getScriptType", null).get("scriptType");
        // Exactly five types, keyed by constant-style names and mapped to English labels.
        assertEquals(5, types.size());
        assertEquals("Form plug-in", types.get("FORM_PLUGIN"));
        assertEquals("Business extension", types.get("BUSINESS_EXTENSION"));
    }

    /**
     * The app object is built only to carry id a-a1 as the case's bizapp reference. sample is
     * stored in tssample_tag.
     */
    private static void extCase(String number, String status, String sample) {
        DynamicObject app = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizapp");
        app.set("id", "a-a1");
        HostFixture.save("bos_bizextcase", "number", number, "name", "N" + number, "interface", "I1", "isv", "isv1",
                "status", status, "bizapp", app, "tssample_tag", sample);
    }

    @Test
    void getAppNameAndBusinessModelListsAuditedCases() throws IOException {
        extCase("e1", "C", "");
        extCase("e2", "A", "");
        Map<String, Object> d = act("getAppNameAndBusinessModel", Map.of("appinfo", Map.of("c1", List.of("a1", "a2"))));
        // For a1 only e1, with status "C", is listed; e2, with status "A", is left out. a2 has no
        // cases and maps to an empty list.
        assertEquals(Map.of("a1", List.of(Map.of("number", "e1", "name", "Ne1", "interface", "I1", "isv", "isv1",
                "status", "C")), "a2", List.of()), d.get("bizextcase"));
    }

    @Test
    void getTsModelContentGivesTemplate() throws IOException {
        // FORM_PLUGIN reads the row keyed ks_tpl_formplugin. REPORT_PLUGIN has no template row and
        // gives "".
        HostFixture.save("ide_pluginscript", "id", "ks_tpl_formplugin", "txt_scriptcontext_tag", "tpl");
        assertEquals("tpl", act("getTsModelContent", Map.of("scriptType", "FORM_PLUGIN")).get("fileContent"));
        assertEquals("", act("getTsModelContent", Map.of("scriptType", "REPORT_PLUGIN")).get("fileContent"));
    }

    @Test
    void getTsModelContentByBusinessStripsFences() throws IOException {
        // The sample is JSON whose text_ts wraps code in ``` fences on their own lines. The
        // expected content drops both fences and the newlines, leaving "let a = 1;". An empty
        // sample (e2) gives error 1001, and a missing case (e3) gives -1.
        extCase("e1", "C", "{\"text_ts\": \"```\\nlet a = 1;\\n```\"}");
        extCase("e2", "C", "");
        Map<String, String> prop = new HashMap<>(Map.of("selectedModel", "e1", "fullPath", P, "app", "a1"));
        assertEquals("let a = 1;", act("getTsModelContentByBusiness", prop).get("fileContent"));
        prop.put("selectedModel", "e2");
        assertEquals("1001", call("getTsModelContentByBusiness", prop).getErrorCode());
        prop.put("selectedModel", "e3");
        assertEquals("-1", call("getTsModelContentByBusiness", prop).getErrorCode());
    }

    @Test
    void loadScriptsByAppIdGivesScriptInfo() throws IOException {
        HostFixture.script("a1", "x", "old");
        Map<String, Object> d = act("loadScriptsByAppId", Map.of("appId", "a-a1"));
        // Keyed by script number; scripts from HostFixture.script are expected as "Form plug-in"
        // with module "@cosmic/c1".
        assertEquals(Map.of("x", Map.of("scriptmodule", "@cosmic/c1", "classname", P + "x.ts", "scriptnumber", "x",
                "scripttype", "Form plug-in", "scriptContext", "old")), d.get("scriptsInfo"));
    }

    @Test
    void deleteScriptByNameInAppThenByPath() throws IOException {
        HostFixture.script("a1", "x.test", "t");
        HostFixture.script("a1", "x", "x");
        HostFixture.script("a2", "x.test", "t");
        // The first call passes a full local file path plus app a-a1, and removes only a1's
        // x.test.ts, leaving a2's script of the same name. The second call passes a classname with
        // no app and removes a1's x.ts.
        act("deleteScript", Map.of("scriptnumber", "/w/src/" + P + "x.test.ts", "appId", "a-a1"));
        act("deleteScript", Map.of("scriptnumber", P + "x.ts"));
        Set<String> left = Stream.of(BusinessDataServiceHelper.load("ide_pluginscript", "classname", null))
                .map(o -> o.getString("classname")).collect(Collectors.toSet());
        assertEquals(Set.of("@cosmic/c1/a2/x.test.ts"), left);
    }

    @Test
    void getScriptContentAndUnknownAction() throws IOException {
        HostFixture.script("a1", "x", "old");
        assertEquals("old", act("getScriptContent", Map.of("classname", P + "x.ts")).get("data"));
        // An unknown action fails, and so does "{}", which has no action at all.
        assertEquals("no such method", call("nothing", null).getMessage());
        CustomApiResult<Map<String, Object>> none = new ScriptService().vsCodeActions("{}");
        assertFalse(none.isStatus());
        assertEquals("no such method", none.getMessage());
    }
}
