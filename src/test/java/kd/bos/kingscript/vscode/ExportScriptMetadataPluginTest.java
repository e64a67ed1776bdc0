/*
 * Tests the export form that lets a VS Code session pick scripts and language files and publish
 * them as a zip. Each test starts with apps a1 and b2 in cloud c1, each holding one pushed script.
 * open fakes the VS Code init reply that fills the source tree. The buttons then move nodes into
 * the selected tree, the search boxes and shownum rebuild both trees, and create pushes an
 * upload_script_metadata message. That message carries the chosen paths, the autoGit flag and an
 * encrypted URL of the zip.
 */
package kd.bos.kingscript.vscode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.message.PushMessage;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.control.TreeView;
import kd.bos.kingscript.HostFixture;
import kd.bos.kingscript.openapi.development.ScriptService;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.session.SessionDAOFactory;

class ExportScriptMetadataPluginTest {

    /**
     * Class path of app a1's script; it is also that script's node id in both trees.
     */
    private static final String X = "@cosmic/c1/a1/x.ts";
    /**
     * Notice text expected whenever add or create is clicked with nothing selected.
     */
    private static final String TIP = "请选择要执行的数据。";

    @BeforeEach
    void setUp() {
        HostFixture.reset();
        HostFixture.app("c1", "a1");
        HostFixture.app("c1", "b2");
        new ScriptService().pushScript("a1", Map.of(HostFixture.base64(X), HostFixture.base64("export class X {}")));
        new ScriptService().pushScript("b2", Map.of(HostFixture.base64("@cosmic/c1/b2/y.ts"), HostFixture.base64("export class Y {}")));
    }

    // Opens the form for a VS Code session of user 2002 (granted when perm) and answers INIT with apps a1, b2.
    private static FormView open(String session, boolean perm) {
        // The form checks the user stored on this session, not the request's current user, as the
        // second half of cancelledWithoutPermission shows.
        SessionDAOFactory.getSessionDAO(session).setAttribute("userId", "2002");
        if (perm) {
            HostFixture.save("perm_userpermission", "user", "2002", "form", "pc_devportal_main", "permitem", "47150e89000000ac");
        }
        FormShowParameter p = new FormShowParameter();
        p.setFormId("kingscript_exportmetadata");
        p.setCustomParam("session", session);
        FormView view = FormView.open(p);
        // The reply names both apps with isProject true, the shape the plugin's init handling is
        // fed here.
        PushContent reply = SerializationUtils.fromJsonString("{\"action\":\"init\",\"propValue\":{\"isProject\":true,"
                + "\"applist\":[{\"number\":\"a1\"},{\"number\":\"b2\"}]}}", PushContent.class);
        // A form cancelled for lack of permission gets no reply, so its cancel state is checked as
        // it was left by opening.
        if (!view.isCancelled()) {
            // fire runs the lambda on the form's plugins, which are cast to the export plugin to
            // hand it the reply.
            view.fire(pl -> ((ExportScriptMetadataPlugin) pl).doAction(reply));
        }
        return view;
    }

    private static TreeView tree(FormView view, String key) {
        return view.getControl(key);
    }

    /**
     * Push contents are JSON text, so the newest message is parsed into a map.
     */
    private static Map<?, ?> lastPush() {
        List<PushMessage> out = PushServiceHelper.getOutbox();
        return SerializationUtils.fromJsonString((String) out.get(out.size() - 1).getContent(), Map.class);
    }

    private static List<String> zipEntries(String encryptedUrl) throws Exception {
        List<String> names = new ArrayList<>();
        // The URL arrives encrypted; once decrypted it is a URL that can be opened as a stream
        // here, and the stream is read as a zip.
        try (InputStream in = URI.create(EncreptSessionUtils.decryptSession(encryptedUrl)).toURL().openStream();
             ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                names.add(e.getName());
            }
        }
        return names;
    }

    @Test
    void opensAndLoadsTreesOnInitReply() {
        FormView view = open("s12", true);
        // The first push goes to the session named in the session parameter.
        assertEquals("s12", PushServiceHelper.getOutbox().get(0).getTarget());
        assertEquals("init", lastPush().get("action"));
        assertEquals(view.getPageId(), lastPush().get("pageId"));
        TreeNode root = tree(view, "treeviewap").getNodes().get(0);
        assertEquals("全部", root.getText());
        TreeNode cloud = root.getChildren().get(0);
        assertEquals("c1 cloud", cloud.getText());
        assertEquals(List.of("a1 app", "b2 app"), cloud.getChildren().stream().map(TreeNode::getText).toList());
        // Under an app, a script's node shows only its file name.
        assertEquals("x.ts", cloud.getChildren().get(0).getChildren().get(0).getText());
        List<TreeNode> selected = tree(view, "selectedtree").getNodes();
        assertEquals(1, selected.size());
        assertEquals("已选", selected.get(0).getText());
        // The selected tree starts as one root whose children are null, not an empty list.
        assertNull(selected.get(0).getChildren());
    }

    @Test
    void cancelledWithoutPermission() {
        FormView view = open("s12b", false);
        assertTrue(view.isCancelled());
        assertEquals("当前用户没有开发平台权限，请联系管理员。", view.getCancelMessage());
        // An unknown session is not checked as the current user 1001, who has the right.
        HostFixture.save("perm_userpermission", "user", "1001", "form", "pc_devportal_main", "permitem", "47150e89000000ac");
        FormShowParameter p = new FormShowParameter();
        p.setFormId("kingscript_exportmetadata");
        p.setCustomParam("session", "unknown");
        // A session with no userId attribute is refused even though user 1001 now has the
        // permission row.
        assertTrue(FormView.open(p).isCancelled());
    }

    @Test
    void addsAndRemovesSelectedNodes() {
        FormView view = open("s13", true);
        view.clickButton("btnadd");
        assertEquals(TIP, view.getNotices().get(0).message());
        view.selectTreeNodes("treeviewap", X);
        view.clickButton("btnadd");
        TreeView selected = tree(view, "selectedtree");
        // Adding a script copies its path of ancestors: root, then cloud c-c1, then app a-a1, then
        // the script node.
        assertEquals("c-c1", selected.getNodes().get(0).getChildren().get(0).getId());
        assertEquals(X, selected.getNode("a-a1").getChildren().get(0).getId());
        // The root is selected together with X, yet only X is removed.
        view.selectTreeNodes("selectedtree", "rootNode", X);
        view.clickButton("btndel");
        assertNull(selected.getNode(X));
        assertNotNull(selected.getNode("rootNode"));
        // An empty search rebuilds the tree from the kept selection, and X stays out, so delete
        // changed the selection itself and not only the shown tree.
        view.searchEnter("searchdist", "");
        assertNull(selected.getNode(X));
    }

    @Test
    void searchesAndShownumRebuildTrees() {
        FormView view = open("s14", true);
        view.selectTreeNodes("treeviewap", X, "@cosmic/c1/b2/y.ts");
        view.clickButton("btnadd");
        view.searchEnter("searchsrc", "a1");
        view.searchEnter("searchdist", "b2");
        TreeView src = tree(view, "treeviewap");
        TreeView dist = tree(view, "selectedtree");
        // Each search box filters only its own tree: a1 in the source tree and b2 in the selected
        // tree.
        assertNull(src.getNode("a-b2"));
        assertNull(dist.getNode("a-a1"));
        // Turning on shownum appends (number) to cloud and app texts and keeps both filters in
        // place.
        view.changeField("shownum", true);
        assertEquals("a1 app(a1)", src.getNode("a-a1").getText());
        assertEquals("c1 cloud(c1)", dist.getNode("c-c1").getText());
        assertEquals("b2 app(b2)", dist.getNode("a-b2").getText());
        assertNull(src.getNode("a-b2"));
        assertNull(dist.getNode("a-a1"));
        view.changeField("shownum", false);
        assertEquals("a1 app", src.getNode("a-a1").getText());
        assertEquals("b2 app", dist.getNode("a-b2").getText());
    }

    @Test
    void createPublishesSelectedScripts() throws Exception {
        FormView view = open("s15", true);
        view.clickButton("create");
        assertEquals(TIP, view.getNotices().get(0).message());
        // Even with nothing selected, create pushes a message whose propValue is empty.
        assertEquals(Map.of(), lastPush().get("propValue"));
        view.selectTreeNodes("treeviewap", X);
        view.clickButton("btnadd");
        view.clickButton("create");
        assertEquals("upload_script_metadata", lastPush().get("action"));
        Map<?, ?> result = (Map<?, ?>) lastPush().get("propValue");
        assertEquals(List.of(X), result.get("uploadts"));
        // No tenant-specific property is set yet, so autoGit is false.
        assertEquals(false, result.get("autoGit"));
        List<String> names = zipEntries((String) ((List<?>) result.get("data")).get(0));
        assertEquals(1, names.size());
        // The zip holds one entry per chosen script, under the app's metadata folder with a .ksc
        // extension.
        assertTrue(names.get(0).endsWith("a1/metadata/x.ksc"));
        // Two apps: both lists are reported; a tenant's own autoGit holds for that tenant alone.
        view.selectTreeNodes("treeviewap", "@cosmic/c1/b2/y.ts");
        view.clickButton("btnadd");
        RequestContext.get().setTenantCode("t9");
        // The property name is the tenant code followed by _kingscript.dcs.autogit, so this one
        // applies only to tenant t9.
        System.setProperty("t9_kingscript.dcs.autogit", "true");
        try {
            view.clickButton("create");
            result = (Map<?, ?>) lastPush().get("propValue");
            assertEquals(Set.of(X, "@cosmic/c1/b2/y.ts"), Set.copyOf((List<?>) result.get("uploadts")));
            assertEquals(true, result.get("autoGit"));
            // With no tenant code, the t9 property no longer matches, and autoGit goes back to
            // false.
            RequestContext.get().setTenantCode(null);
            view.clickButton("create");
            assertEquals(false, ((Map<?, ?>) lastPush().get("propValue")).get("autoGit"));
        } finally {
            // Cleared so the property cannot leak into other tests in the same JVM.
            System.clearProperty("t9_kingscript.dcs.autogit");
        }
    }

    @Test
    void createPublishesLanguageFileAlone() throws Exception {
        HostFixture.save("bos_vscode_multilingual_o", "classname", "a1.lang", "bizapp", "a-a1", "isv", "isv1",
                "multilingualdata_tag", "{\"k\":\"v\"}");
        FormView view = open("s15b", true);
        // A language file's node id is its classname plus .json.
        view.selectTreeNodes("treeviewap", "a1.lang.json");
        view.clickButton("btnadd");
        view.clickButton("create");
        Map<?, ?> result = (Map<?, ?>) lastPush().get("propValue");
        List<String> names = zipEntries((String) ((List<?>) result.get("data")).get(0));
        assertEquals(1, names.size());
        // Exporting only the language file gives one .ksin entry and no .ksc.
        assertTrue(names.get(0).endsWith(".ksin"));
    }
}
