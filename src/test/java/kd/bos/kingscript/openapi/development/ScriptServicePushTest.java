/*
 * Tests ScriptService's push endpoints, checkPermission and evalTest. Push arguments are base64
 * text made with HostFixture.base64: maps of path to source for adds and updates, and a list of
 * paths for deletes. The tests read ide_pluginscript rows back by classname to check saved source,
 * derived type and interface, compile output and registered version. They also check the failures
 * for a blocked import, a disabled engine, missing permission or version, and a production
 * environment.
 */
package kd.bos.kingscript.openapi.development;

import static kd.bos.kingscript.HostFixture.base64;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kingscript.HostFixture;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.lib.version.ScriptVersionManager;

class ScriptServicePushTest {

    private static final String M = "@cosmic/c1/a1/";

    @BeforeEach
    void setUp() {
        HostFixture.reset();
        HostFixture.app("c1", "a1");
    }

    private static Object script(String path, String src) {
        // Saves a script with the given classname and source under app a-a1 for isv1, with engine
        // type 1, and returns its key.
        return HostFixture.save("ide_pluginscript", "classname", path, "enginetype", "1", "bizappid", "a-a1",
                "isv", "isv1", "txt_scriptcontext_tag", src).getPkValue();
    }

    private static DynamicObject row(String entity, String field, Object value) {
        return BusinessDataServiceHelper.loadSingle(entity, new QFilter(field, "=", value).toArray());
    }

    private static String src(String path) {
        DynamicObject r = row("ide_pluginscript", "classname", path);
        // Returns null when no row has the path, which is how the delete checks are made.
        return r == null ? null : r.getString("txt_scriptcontext_tag");
    }

    /**
     * Leaves exactly one cosmic_bos row holding version v, replacing whatever an earlier call
     * wrote.
     */
    private static void version(String v) {
        HostFixture.sql("create table if not exists t_bas_industry_version(fproductnumber varchar(50), fversion varchar(20))",
                "delete from t_bas_industry_version",
                "insert into t_bas_industry_version values('cosmic_bos', '" + v + "')");
    }

    @Test
    void pushScriptsAddsUpdatesAndDeletes() {
        script(M + "u.ts", "old");
        script(M + "d.ts", "gone");
        // Arguments are the app number, then adds, updates and deletes.
        assertTrue(new ScriptService().pushScripts("a1",
                Map.of(base64(M + "n.ts"), base64("export let ext = { x: 1 } as IFoo;")),
                Map.of(base64(M + "u.ts"), base64("export function f() {}")), List.of(base64(M + "d.ts"))).isStatus());
        DynamicObject added = row("ide_pluginscript", "classname", M + "n.ts");
        // An added script that exports an object cast as IFoo is expected to get type "6" and
        // interface IFoo. Its number is the file name without directory or ".ts", so n.ts gives
        // "n".
        assertEquals("6", added.getString("cbox_script_type"));
        assertEquals("IFoo", added.getString("interface"));
        assertEquals("n", added.getString("txt_scriptnumber"));
        DynamicObject updated = row("ide_pluginscript", "classname", M + "u.ts");
        assertEquals("export function f() {}", updated.getString("txt_scriptcontext_tag"));
        // An update that exports a plain function keeps type "1" and gets compiled output. Its
        // version equals the row's modify time in milliseconds.
        assertEquals("1", updated.getString("cbox_script_type"));
        assertNotNull(updated.getString("txt_scriptcompile_tag"));
        assertEquals(String.valueOf(updated.getDate("modifydate").getTime()), ScriptVersionManager.getVersion(M + "u.ts"));
        assertNull(src(M + "d.ts"));
    }

    @Test
    void blackListedImportBlocksPush() {
        Map<String, String> add = Map.of(base64(M + "b.ts"), base64("import fs from 'fs';"));
        // The 'fs' import makes the push throw ScriptException and nothing is saved. Null updates
        // and deletes are accepted.
        assertThrows(ScriptException.class, () -> new ScriptService().pushScripts("a1", add, null, null));
        assertNull(src(M + "b.ts"));
        // With no engine nothing compiles, and the push says so.
        System.setProperty("kd.kingscript.enable", "false");
        Map<String, String> plain = Map.of(base64(M + "p.ts"), base64("let p;"));
        assertThrows(ScriptException.class, () -> new ScriptService().pushScripts("a1", plain, null, null));
    }

    @Test
    void pushScriptArrFromListsOfMaps() {
        script(M + "u.ts", "old");
        script(M + "d.ts", "gone");
        // Adds and updates arrive as lists of single-entry maps, and every entry is applied. The
        // second call shows that null adds and deletes are accepted.
        new ScriptService().pushScriptArr("a1", List.of(Map.of(base64(M + "n1.ts"), base64("let a;")),
                Map.of(base64(M + "n2.ts"), base64("let b;"))), List.of(Map.of(base64(M + "u.ts"), base64("new"))),
                List.of(base64(M + "d.ts")));
        assertEquals("let a;", src(M + "n1.ts"));
        assertEquals("let b;", src(M + "n2.ts"));
        assertEquals("new", src(M + "u.ts"));
        assertNull(src(M + "d.ts"));
        assertTrue(new ScriptService().pushScriptArr("a1", null, List.of(Map.of(base64(M + "u.ts"), base64("newer"))),
                null).isStatus());
        assertEquals("newer", src(M + "u.ts"));
    }

    @Test
    void pushScriptUpdatesExistingAndAddsNew() {
        script(M + "u.ts", "old");
        // One map serves both cases: existing u.ts is updated and missing n.ts is added. An empty
        // map still succeeds.
        assertTrue(new ScriptService().pushScript("a1", Map.of(base64(M + "u.ts"), base64("new"),
                base64(M + "n.ts"), base64("add"))).isStatus());
        assertEquals("new", src(M + "u.ts"));
        assertEquals("add", src(M + "n.ts"));
        assertTrue(new ScriptService().pushScript("a1", Map.of()).isStatus());
    }

    @Test
    void checkPermission() {
        version("7.0.2");
        // With version 7.0.2 but no permission row for the user, the result is error 101.
        assertEquals("101", new ScriptService().checkPermission(null).getErrorCode());
        // Once user 1001 has this permission item on the dev portal form, the data reports the
        // permission, the ISV, whether source is kept, and the stored version.
        HostFixture.save("perm_userpermission", "user", "1001", "form", "pc_devportal_main", "permitem", "47150e89000000ac");
        assertEquals(Map.of("hasPerm", true, "isv", "isv1", "existSrc", true, "version", "7.0.2"),
                new ScriptService().checkPermission(null).getData());
        // The tenant's own no-source setting counts, whichever tenant came first.
        System.setProperty("t2_kingscript.push.nosrc", "isv1");
        // reset returns the request context, which is switched to tenant t2. The permission row is
        // saved again because the reset cleared it.
        HostFixture.reset().setTenantId("t2");
        HostFixture.save("perm_userpermission", "user", "1001", "form", "pc_devportal_main", "permitem", "47150e89000000ac");
        assertEquals(false, new ScriptService().checkPermission(null).getData().get("existSrc"));
        System.clearProperty("t2_kingscript.push.nosrc");
        // Version 7.0.0 gives 101, and an empty version table gives 101 as well.
        version("7.0.0");
        assertEquals("101", new ScriptService().checkPermission(null).getErrorCode());
        HostFixture.sql("delete from t_bas_industry_version");
        assertEquals("101", new ScriptService().checkPermission(null).getErrorCode());
    }

    @Test
    void evalTestReplacesCoverageRows() throws Exception {
        // lib.ts has five source lines, one of them blank. The expected coverage row later reports
        // 4 lines at 50.0.
        Object lib = script(M + "lib.ts", "export function add() {}\nexport function sub() {}\n\nlet x = add;\nlet y;");
        script(M + "lib.test.ts", "import { add } from '" + M + "lib';");
        script(M + "none.test.ts", "import { a } from 'nowhere';");
        // This earlier row with 99 lines must be replaced, since exactly one row remains after the
        // run.
        HostFixture.save("ide_script_coverage", "pluginscript", String.valueOf(lib), "lines", 99);
        assertTrue(new ScriptService().evalTest(M + "lib.test.ts", "cov").isStatus());
        DynamicObject[] rows = BusinessDataServiceHelper.load("ide_script_coverage", "lines,linecov",
                new QFilter("pluginscript", "=", lib).toArray());
        assertEquals(1, rows.length);
        assertEquals(4, rows[0].getLong("lines"));
        assertEquals(50.0, rows[0].get("linecov"));
        // A test that imports a module with no script fails with -1, and so does a test path with
        // no script.
        assertEquals("-1", new ScriptService().evalTest(M + "none.test.ts", "cov").getErrorCode());
        assertEquals("-1", new ScriptService().evalTest(M + "gone.test.ts", "cov").getErrorCode());
    }

    @Test
    void productionRefuses() throws Exception {
        // With env type "Product", each of the four endpoints returns 102 and nothing is saved.
        System.setProperty("kd.env.type", "Product");
        ScriptService s = new ScriptService();
        Map<String, String> add = Map.of(base64(M + "p.ts"), base64("let p;"));
        assertEquals("102", s.pushScripts("a1", add, null, null).getErrorCode());
        assertEquals("102", s.pushScriptArr("a1", List.of(add), List.of(), null).getErrorCode());
        assertEquals("102", s.checkPermission(null).getErrorCode());
        assertEquals("102", s.evalTest(M + "p.ts", "cov").getErrorCode());
        assertNull(src(M + "p.ts"));
    }
}
