/*
 * Tests a round trip from PublishService into the two deploy services. A script or language row is
 * published, the matching entry is taken from the returned zip, the entity store is cleared, and
 * the entry bytes are deployed back. The tests check that deploy restores the row content and
 * registers the script version from its modify time. They also check that bytes which are not a
 * published package make deploy report failure rather than throw.
 */
package kd.bos.kingscript.deploy;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.sql.Timestamp;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kingscript.HostFixture;
import kd.bos.kingscript.openapi.development.PublishService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.metadata.MetadataDeployFile;
import kd.bos.service.metadata.MetadataDeployResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.EntityStore;
import kd.bos.session.EncreptSessionUtils;
import kd.sdk.kingscript.lib.version.ScriptVersionManager;

class KingScriptDeployServiceTest {

    @BeforeEach
    void setUp() {
        HostFixture.reset();
        // Registers app a1 in cloud c1, which the @cosmic/c1/a1 paths used here refer to.
        HostFixture.app("c1", "a1");
    }

    /**
     * A null path list publishes the whole app with mode 0; otherwise mode 1 publishes only the
     * listed paths. The result data is an encrypted URL, which is decrypted and read as a zip, and
     * the bytes of the first entry whose name ends with suffix are returned.
     */
    private static byte[] published(List<String> paths, String suffix) throws Exception {
        String url = EncreptSessionUtils.decryptSession(
                new PublishService().publishXML(paths == null ? 0 : 1, "a1", paths).getData());
        try (ZipInputStream zip = new ZipInputStream(URI.create(url).toURL().openStream())) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                if (e.getName().endsWith(suffix)) {
                    return zip.readAllBytes();
                }
            }
        }
        // fail throws, so this return exists only to satisfy the byte[] return type.
        return fail("no " + suffix);
    }

    private static DynamicObject row(String entity, String path) {
        // Looks the row up by classname, which holds the full script path or the language name.
        return BusinessDataServiceHelper.loadSingle(entity, new QFilter("classname", "=", path).toArray());
    }

    @Test
    void deploysPublishedScriptAndRegistersVersion() throws Exception {
        String path = "@cosmic/c1/a1/dep.ts";
        HostFixture.save("ide_pluginscript", "txt_scriptnumber", "dep", "classname", path, "enginetype", "1",
                "bizappid", "a-a1", "isv", "isv1", "txt_scriptcontext_tag", "export let a = 1;",
                "modifydate", new Timestamp(1700000000123L));
        byte[] ksc = published(null, ".ksc");
        // The store is emptied so that the row read after deploy can only come from the deployed
        // .ksc bytes.
        EntityStore.clear();
        MetadataDeployResult r = new KingScriptDeployServiceImpl().deploy(
                List.of(new MetadataDeployFile("dep.ksc", ksc, "a1")));
        assertTrue(r.isSuccess());
        assertEquals("export let a = 1;", row("ide_pluginscript", path).getString("txt_scriptcontext_tag"));
        assertEquals("1700000000123", ScriptVersionManager.getVersion(path));

        // A single "x" byte is not a published package. Deploy reports failure but still fills
        // both error info and the log.
        r = new KingScriptDeployServiceImpl().deploy(List.of(new MetadataDeployFile("x.ksc", "x".getBytes(), "a1")));
        assertFalse(r.isSuccess());
        assertNotNull(r.getErrorInfo());
        assertNotNull(r.getLog());
    }

    @Test
    void deploysPublishedLanguageFile() throws Exception {
        HostFixture.save("bos_vscode_multilingual_o", "classname", "a1.lang", "bizapp", "a-a1", "isv", "isv1",
                "multilingualdata_tag", "{\"k\":\"v\"}");
        // The language row with classname a1.lang is selected through the path a1.lang.json and
        // comes out of the zip as a .ksin entry.
        byte[] ksin = published(List.of("@cosmic/c1/a1/a1.lang.json"), ".ksin");
        EntityStore.clear();
        assertTrue(new KingScriptI18NDeployServiceImpl().deploy(
                List.of(new MetadataDeployFile("a1.ksin", ksin, "a1"))).isSuccess());
        DynamicObject lang = row("bos_vscode_multilingual_o", "a1.lang");
        assertEquals("{\"k\":\"v\"}", lang.getString("multilingualdata_tag"));
        // The app link is restored along with the JSON data.
        assertEquals("a-a1", lang.getString("bizapp"));

        // "{" is unfinished JSON; the i18n deploy returns a failed result instead of throwing.
        assertFalse(new KingScriptI18NDeployServiceImpl().deploy(
                List.of(new MetadataDeployFile("b.ksin", "{".getBytes(), "a1"))).isSuccess());
    }
}
