/*
 * Tests the script service's read side against fixture rows saved through HostFixture, which is
 * reset before each test. Scriptlet search keeps only scriptlets of audited groups and builds
 * snippet entries from them. The app list and the tree list clouds and apps. Script search returns
 * the current ISV's sources of one app, together with its language file. compareScripts returns
 * SHA-256 hashes per script path, and the last test shows when those hashes are cached and when
 * pushScript refreshes them.
 */
package kd.bos.kingscript.openapi.development;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.kingscript.HostFixture;
import kd.bos.openapi.common.result.CustomApiResult;

class ScriptServiceSearchTest {

    /**
     * Class path of a script in app a1 of cloud c1; the tests use it as a result key.
     */
    private static final String P = "@cosmic/c1/a1/s.ts";

    @BeforeEach
    void setUp() {
        HostFixture.reset();
    }

    /**
     * Saves a script row of engine type 1 whose bizappid is always a-a1, whatever the path, so
     * only the path and isv can set two scripts apart.
     */
    private static void script(String id, String path, String isv, String src) {
        HostFixture.save("ide_pluginscript", "id", id, "classname", path, "enginetype", "1", "bizappid", "a-a1",
                "isv", isv, "txt_scriptcontext_tag", src);
    }

    /**
     * Saves a scriptlet group of ISV kingdee whose name is its number plus G, and returns its
     * primary key so scriptlets can point at it.
     */
    private static Object group(String number, String status) {
        return HostFixture.save("bos_scriptlet_group", "number", number, "name", number + "G", "isv", "kingdee",
                "status", status, "enable", "1", "createtime", 1L).getPkValue();
    }

    /**
     * Saves an audited scriptlet whose name is its number plus N and whose body is the two lines a
     * and b; time becomes createtime, which decides numbering.
     */
    private static void scriptlet(Object group, String number, long time) {
        HostFixture.save("bos_scriptlet", "number", number, "name", number + "N", "script_context_tag", "a\nb",
                "group", group, "isv", "kingdee", "status", "C", "enable", "1", "createtime", time);
    }

    /**
     * Lower-case hex SHA-256 of the UTF-8 bytes, the form compareScripts is expected to return per
     * path.
     */
    private static String sha(String s) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    @SuppressWarnings("unchecked")
    void searchScriptletsOfAuditedPluginGroups() {
        // Status C marks an audited group; the draft_plugin group below has status A, and its
        // scriptlet d1N must not appear.
        scriptlet(group("plugin", "C"), "kd_hi", 1);
        Object sample = group("form_plugin", "C");
        // s2 is saved before s1 but has the later createtime, so the numbering checked below
        // follows createtime and not insertion: s1 gets 001 and s2 gets 002.
        scriptlet(sample, "s2", 2);
        scriptlet(sample, "s1", 1);
        scriptlet(group("draft_plugin", "A"), "d1", 1);
        Map<String, Object> data = new ScriptService().searchScriptlets().getData();
        // Results are keyed by scriptlet name, not number.
        assertEquals(Set.of("kd_hiN", "s1N", "s2N"), data.keySet());
        Map<String, Object> hi = (Map<String, Object>) data.get("kd_hiN");
        // In the plugin group the prefix is kd: plus the number with the underscore dropped, so
        // kd_hi gives kd:kdhi.
        assertEquals("kd:kdhi", hi.get("prefix"));
        // The stored body a\nb is split at the newline into one array element per line.
        assertArrayEquals(new String[]{"a", "b"}, (String[]) hi.get("body"));
        assertEquals("kd_hiN", hi.get("description"));
        assertEquals("kd:sample:formplugin001", ((Map<String, Object>) data.get("s1N")).get("prefix"));
        assertEquals("kd:sample:formplugin002", ((Map<String, Object>) data.get("s2N")).get("prefix"));
    }

    @Test
    void searchAppList() {
        CustomApiResult<Map<String, Object>> empty = new ScriptService().getAppList();
        // With no apps saved, the root node still exists and carries the text 全部.
        assertEquals("全部", ((TreeNode) empty.getData().get("data")).getText());
        HostFixture.app("c1", "a1");
        HostFixture.save("bos_devportal_bizapp", "id", "a-k", "number", "k", "name", "K", "bizcloud", "c-c1",
                "isv", "kingdee");
        HostFixture.save("bos_devportal_bizapp", "id", "a-o", "number", "o", "name", "O", "bizcloud", "c-c1",
                "isv", "other");
        String json = SerializationUtils.toJsonString(new ScriptService().getAppList().getData());
        // Node texts are name(number) for clouds and apps alike.
        assertTrue(json.contains("\"a1 app(a1)\"") && json.contains("\"K(k)\"") && json.contains("\"c1 cloud(c1)\""));
        assertFalse(json.contains("O(o)"));
    }

    @Test
    void searchTreeOfFollowedApps() {
        HostFixture.app("c1", "a1");
        HostFixture.app("c2", "a2");
        // A null filter returns the tree for both apps.
        assertEquals(2, new ScriptService().searchTree(null).getData().size());
        // Filtering by app id a-a2 keeps that app and its cloud c-c2 and drops a1 and c1.
        String json = SerializationUtils.toJsonString(new ScriptService().searchTree(Set.of("a-a2")).getData());
        assertTrue(json.contains("a-a2") && json.contains("c-c2"));
        assertFalse(json.contains("a-a1") || json.contains("c-c1"));
    }

    @Test
    void searchScriptsOfAppWithLanguageFile() {
        HostFixture.app("c1", "a1");
        script("s1", P, "isv1", "src1");
        // Shares bizappid a-a1 with s1 but has isv other; it is expected to be left out of a1's
        // scripts.
        script("s2", "@cosmic/c1/a1/o.ts", "other", "src2");
        HostFixture.save("bos_vscode_multilingual_o", "classname", "a1.lang", "bizapp", "a-a1", "isv", "isv1",
                "multilingualdata_tag", "{}");
        // Scripts are keyed by class path and the language file by its classname, each mapped to
        // its text.
        assertEquals(Map.of(P, "src1", "a1.lang", "{}"), new ScriptService().searchScripts("a1").getData());
    }

    @Test
    void compareScriptsCachedUntilPush() throws Exception {
        HostFixture.app("c1", "a1");
        script("s1", P, "isv1", "let a = 1;");
        ScriptService service = new ScriptService();
        // Mode 0 takes an app number and hashes every script of that app.
        assertEquals(Map.of(P, sha("let a = 1;")), service.compareScripts(0, "a1", null).getData());
        script("s1", P, "isv1", "let a = 2;");
        // The row changed, but the same service still reports the first hash: mode 0 results are
        // cached.
        assertEquals(Map.of(P, sha("let a = 1;")), service.compareScripts(0, "a1", null).getData());
        // Mode 1 takes explicit paths and sees the new source at once.
        assertEquals(Map.of(P, sha("let a = 2;")), service.compareScripts(1, null, List.of(P)).getData());
        // pushScript takes base64 path and source; after it, mode 0 on a fresh service reports the
        // pushed source's hash.
        service.pushScript("a1", Map.of(HostFixture.base64(P), HostFixture.base64("let a = 3;")));
        assertEquals(Map.of(P, sha("let a = 3;")), new ScriptService().compareScripts(0, "a1", null).getData());

        // An unknown app and an unknown mode 2 both give a result whose status is false.
        assertFalse(service.compareScripts(0, "nope", null).isStatus());
        assertFalse(service.compareScripts(2, "a1", List.of(P)).isStatus());
    }
}
