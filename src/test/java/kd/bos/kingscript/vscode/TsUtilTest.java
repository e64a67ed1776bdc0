/*
 * Tests the TsUtil action dispatcher that VS Code calls with an action name and a propValue. Each
 * test starts with app a1 in cloud c1 holding the script x.ts. The helpers round-trip a map
 * through JSON into PushContent, so the actions see what a client would send. Uploads, downloads,
 * form metadata lookup, debuggability checks and language file uploads are then tested, along with
 * the error codes each returns for bad input.
 */
package kd.bos.kingscript.vscode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.kingscript.KingScriptLangCacheService;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.kingscript.HostFixture;
import kd.bos.kingscript.openapi.development.ScriptService;
import kd.bos.kingscript.openapi.development.util.SHA256Hasher;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class TsUtilTest {

    private static final String X = "@cosmic/c1/a1/x.ts";

    @BeforeEach
    void setUp() {
        HostFixture.reset();
        HostFixture.app("c1", "a1");
        new ScriptService().pushScript("a1", Map.of(HostFixture.base64(X), HostFixture.base64("export class X {}")));
    }

    private static CustomApiResult<String> run(String action, Object propValue) {
        Map<String, Object> m = new HashMap<>();
        m.put("action", action);
        m.put("propValue", propValue);
        // Serialising and parsing back builds PushContent the way a JSON request would.
        return new TsUtil().doActionWithPage(SerializationUtils.fromJsonString(SerializationUtils.toJsonString(m), PushContent.class));
    }

    /**
     * kv is read in pairs as key then value inside fileinfo; an odd count fails with
     * ArrayIndexOutOfBoundsException at kv[i + 1].
     */
    private static CustomApiResult<String> file(String action, String... kv) {
        Map<String, String> f = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            f.put(kv[i], kv[i + 1]);
        }
        return run(action, Map.of("fileinfo", f));
    }

    private static DynamicObject[] rows(String entity, String field, String value) {
        return BusinessDataServiceHelper.load(entity, null, new QFilter(field, "=", value).toArray());
    }

    private static String src(String path) {
        // Takes the first row matching the class path; a missing script fails with
        // ArrayIndexOutOfBoundsException rather than returning null.
        return rows("ide_pluginscript", "classname", path)[0].getString("txt_scriptcontext_tag");
    }

    @Test
    void uploadOneTsWithAppIdAddsOrUpdatesByNumber() {
        // With appId given, the folders in the path are ignored, and the class path is rebuilt
        // from app a-a1 and the file name: z/n.ts becomes @cosmic/c1/a1/n.ts.
        assertTrue(file("uploadOneTs", "path", "/w/src/@cosmic/z/n.ts", "rawContent", "export class N {}", "appId", "a-a1").isStatus());
        assertEquals("export class N {}", src("@cosmic/c1/a1/n.ts"));
        // x.ts matches the existing class path X, so this updates that row rather than adding one.
        file("uploadOneTs", "path", "/w/src/@cosmic/z/x.ts", "rawContent", "export class Y {}", "appId", "a-a1");
        assertEquals("export class Y {}", src(X));
    }

    @Test
    void uploadOneTsByPathAddsChangedKeepsSame() {
        // Without appId, the class path is the part after the src folder, here @cosmic/c1/a1/, and
        // the app is found from it.
        String dir = "/w/@cosmic/src/@cosmic/c1/a1/";
        assertTrue(file("uploadOneTs", "path", dir + "n.ts", "content", "h", "rawContent", "export class N {}").isStatus());
        assertEquals("a-a1", rows("ide_pluginscript", "classname", "@cosmic/c1/a1/n.ts")[0].getString("bizappid"));
        // When content equals the hash of the stored source, the stored source is kept and
        // rawContent is not written.
        file("uploadOneTs", "path", dir + "x.ts", "content", SHA256Hasher.hash("export class X {}"), "rawContent", "export class S {}");
        assertEquals("export class X {}", src(X));
        // Any other content value lets rawContent replace the stored source.
        file("uploadOneTs", "path", dir + "x.ts", "content", "h", "rawContent", "export class S {}");
        assertEquals("export class S {}", src(X));
    }

    @Test
    void uploadOneTsByPathFails() {
        // Source that imports fs is refused with 002.
        assertEquals("002", file("uploadOneTs", "path", "/w/src/@cosmic/c1/a1/f.ts", "content", "h",
                "rawContent", "import * as fs from 'fs';").getErrorCode());
        // A path with no src folder and no appId is refused with 1001.
        assertEquals("1001", file("uploadOneTs", "path", "/w/@cosmic/c1/a1/f.ts", "content", "h", "rawContent", "x").getErrorCode());
    }

    @Test
    void downloadOneTs() {
        assertEquals("export class X {}", file("downloadOneTs", "path", X, "content", "h").getData());
        // An unknown class path gives 001.
        assertEquals("001", file("downloadOneTs", "path", "@cosmic/c1/a1/no.ts", "content", "h").getErrorCode());
    }

    @Test
    void getmetadata() {
        // The form design row is written straight into the table; its plugin line names
        // tsutil47.ts, which is how the form is found by classname.
        HostFixture.sql("create table if not exists t_meta_formdesign(fid varchar(64), fnumber varchar(64), fdata varchar(4000))",
                "insert into t_meta_formdesign(fid, fnumber, fdata) values('ts47', 'f47', "
                        + "'plugin:tsutil47.ts:1\nitem:g:G:entry\nitem:f:F:field\nitem:b:B:other')");
        Map<?, ?> r = SerializationUtils.fromJsonString(run("getmetadata", Map.of("classname", "tsutil47.ts")).getData(), Map.class);
        assertEquals("f47", r.get("formid"));
        // The three item lines are expected back as grid, entity and form, in row order.
        assertEquals(List.of("grid", "entity", "form"), ((List<?>) r.get("items")).stream().map(i -> ((Map<?, ?>) i).get("type")).toList());
        // A classname that matches nothing still resolves when formid is given.
        String data = run("getmetadata", Map.of("classname", "nomatch47", "formid", "f47")).getData();
        assertEquals("f47", SerializationUtils.fromJsonString(data, Map.class).get("formid"));
        assertEquals("1001", run("getmetadata", Map.of("classname", " ")).getErrorCode());
    }

    @Test
    void isPluginDebuggable() {
        CustomApiResult<String> direct = file("isPluginDebuggable", "rawContent", "class A extends AbstractTask {}");
        // Extending AbstractTask directly gives 006, with message key TsUtil_04.
        assertEquals("006", direct.getErrorCode());
        assertTrue(direct.getMessage().contains("TsUtil_04"));
        CustomApiResult<String> alias = file("isPluginDebuggable", "rawContent",
                "import { WorkflowPlugin as WP } from 'kd';\nclass B extends WP {}");
        // An alias of an imported WorkflowPlugin is still recognised, and gives message key
        // TsUtil_05.
        assertTrue(alias.getMessage().contains("TsUtil_05"));
        // WP is not imported here, so the class counts as debuggable.
        assertEquals("OK", file("isPluginDebuggable", "rawContent", "class C extends WP {}").getData());
        // The missing-input codes run from outer to inner: no propValue gives 003, no fileinfo
        // gives 004, and no rawContent gives 005.
        assertEquals("003", run("isPluginDebuggable", null).getErrorCode());
        assertEquals("004", run("isPluginDebuggable", Map.of("x", 1)).getErrorCode());
        assertEquals("005", file("isPluginDebuggable", "path", "p").getErrorCode());
    }

    @Test
    void uploadMulFile() {
        HostFixture.save("bos_vscode_multilingual", "classname", "a1.lang", "isv", "isv1", "multilingual_key", "old");
        HostFixture.save("bos_vscode_multilingual_o", "classname", "a1.lang", "isv", "isv1", "multilingualdata_tag", "{}");
        // The classname a1.lang comes from the file name before .lang.json; its app prefix a1
        // leads to bizapp a-a1.
        assertTrue(file("uploadMulFile", "path", "/w/a1.lang.json", "rawContent", "{\"k1\":\"v49\"}").isStatus());
        DynamicObject[] keys = rows("bos_vscode_multilingual", "classname", "a1.lang");
        // The old key row is replaced, not kept beside the new one.
        assertEquals(1, keys.length);
        assertEquals("k1", keys[0].getString("multilingual_key"));
        DynamicObject[] ori = rows("bos_vscode_multilingual_o", "classname", "a1.lang");
        assertEquals(1, ori.length);
        assertEquals("{\"k1\":\"v49\"}", ori[0].getString("multilingualdata_tag"));
        assertEquals("a-a1", ori[0].getString("bizapp"));
        // Cache keys are the classname, an underscore and the key.
        assertEquals("v49", KingScriptLangCacheService.getInstance().get("a1.lang_k1"));
        // A file name without .lang.json gives -1.
        assertEquals("-1", file("uploadMulFile", "path", "/w/a1.json", "rawContent", "{}").getErrorCode());
    }

    @Test
    void productionAndUnknownAction() {
        assertEquals("999", run("nothing", Map.of()).getErrorCode());
        System.setProperty("kd.env.type", "Product");
        // With kd.env.type set to Product, even a valid download is refused with 102.
        assertEquals("102", file("downloadOneTs", "path", X, "content", "h").getErrorCode());
    }
}
