/*
 * Tests PublishService's export endpoints by decrypting each returned URL, opening it, and reading
 * the zip or file behind it. Setup registers apps a1 and a2, puts scripts x and X in a1 and y in
 * a2. With that data the tests cover names that clash, scoping to one app, selecting by path,
 * adding language files, the per-ISV no-source setting, the -1 failure when nothing matches, and
 * dynamic plugin export with bindings.
 */
package kd.bos.kingscript.openapi.development;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kingscript.HostFixture;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.session.EncreptSessionUtils;
import kd.sdk.kingscript.lib.crypto.meta.MetaCryptoUtil;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PublishServiceTest {
    /**
     * Prefix that every published entry name carries for app a1 of cloud c1.
     */
    private static final String M = "c1/1.5/main/a1/metadata/";

    @BeforeEach
    void setUp() {
        HostFixture.reset();
        HostFixture.app("c1", "a1");
        HostFixture.app("c1", "a2");
        // x and X differ only in case and live in the same app, so the whole-app zip must give
        // them distinct entry names.
        HostFixture.script("a1", "x", "let body1 = 1;");
        HostFixture.script("a1", "X", "let body2 = 2;");
        HostFixture.script("a2", "y", "let other = 3;");
    }

    private static InputStream open(String encryptedUrl) throws IOException {
        return URI.create(EncreptSessionUtils.decryptSession(encryptedUrl)).toURL().openStream();
    }

    private static String read(String encryptedUrl) throws IOException {
        try (InputStream in = open(encryptedUrl)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    // Entry name -> text, .ksc entries decrypted.
    private static Map<String, String> zip(CustomApiResult<String> r) throws IOException {
        // A failed publish stops here with the service's message. The TreeMap sorts entry names,
        // so "x(1).ksc" comes before "x.ksc", because '(' sorts before '.'.
        assertTrue(r.isStatus(), r.getMessage());
        Map<String, String> m = new TreeMap<>();
        try (ZipInputStream z = new ZipInputStream(open(r.getData()))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                byte[] b = z.readAllBytes();
                // .ksc bodies are encrypted and go through MetaCryptoUtil.decrypt. Other entries,
                // such as .ksin, are read as plain UTF-8.
                m.put(e.getName(), new String(e.getName().endsWith(".ksc") ? MetaCryptoUtil.decrypt(b) : b,
                        StandardCharsets.UTF_8));
            }
        }
        return m;
    }

    @Test
    void publishAppZipsEncryptedScriptsWithUniqueNames() throws IOException {
        Map<String, String> z = zip(new PublishService().publishXML(0, "a1", null));
        assertEquals(List.of(M + "x(1).ksc", M + "x.ksc"), List.copyOf(z.keySet()));
        assertTrue(z.get(M + "x.ksc").contains("let body") && z.get(M + "x(1).ksc").contains("let body"));
    }

    @Test
    void publishPathsAddsLanguageFile() throws IOException {
        // The language row with classname a1.msgs is picked by the path a1.msgs.json and shows up
        // as a .ksin entry whose text contains its name.
        HostFixture.save("bos_vscode_multilingual_o", "classname", "a1.msgs", "bizapp", "a-a1", "isv", "isv1",
                "multilingualdata_tag", "{\"k\":\"v\"}");
        Map<String, String> z = zip(new PublishService().publishXML(1, "a1",
                List.of("@cosmic/c1/a1/x.ts", "@cosmic/c1/a1/a1.msgs.json")));
        assertEquals(2, z.size());
        assertTrue(z.get(M + "x.ksc").contains("let body1"));
        assertTrue(z.entrySet().stream().anyMatch(e -> e.getKey().endsWith(".ksin") && e.getValue().contains("a1.msgs")));
    }

    @Test
    void noSourceIsvExportsNoSource() throws IOException {
        // With ISV "kingdee", the .ksc still names the script path but holds no source body.
        System.setProperty("kd.isv", "kingdee");
        String ksc = zip(new PublishService().publishXML(1, "a1", List.of("@cosmic/c1/a1/x.ts"))).get(M + "x.ksc");
        assertTrue(ksc.contains("@cosmic/c1/a1/x.ts"));
        assertFalse(ksc.contains("let body1"));
        // A tenant's own setting counts, whichever tenant loaded the class.
        System.setProperty("kd.isv", "isv1");
        // For isv1 the setting is read from a property prefixed with tenant t2's id, and the
        // request is switched to t2 before publishing. The finally block clears the property so
        // other tests do not inherit it.
        System.setProperty("t2_kingscript.push.nosrc", "isv1");
        RequestContext.get().setTenantId("t2");
        try {
            ksc = zip(new PublishService().publishXML(1, "a1", List.of("@cosmic/c1/a1/x.ts"))).get(M + "x.ksc");
            assertFalse(ksc.contains("let body1"));
        } finally {
            System.clearProperty("t2_kingscript.push.nosrc");
        }
    }

    @Test
    void publishNothingFoundFails() throws IOException {
        // A path with no matching script fails with error code -1, and a null app number fails
        // too.
        CustomApiResult<String> r = new PublishService().publishXML(1, "a1", List.of("@cosmic/c1/a1/none.ts"));
        assertFalse(r.isStatus());
        assertEquals("-1", r.getErrorCode());
        assertFalse(new PublishService().publishXML(1, null, List.of("@cosmic/c1/a1/x.ts")).isStatus());
    }

    @Test
    void publishDynPluginsWithBindings() throws IOException {
        DynamicObject p1 = HostFixture.save("bos_dynplugin", "number", "p1");
        HostFixture.save("bos_dynplugin", "number", "p2");
        HostFixture.save("bos_dynpluginbind", "dynplugin", p1.getPkValue(), "objecttype", "bill_t");
        // p1 has one binding and yields two URLs: first a file naming the plugin, then one naming
        // the bound object type. p2 has no binding and yields one URL.
        List<String> urls = new PublishService().publishDynpluginXML(List.of("p1")).getData();
        assertEquals(2, urls.size());
        assertTrue(read(urls.get(0)).contains("p1"));
        assertTrue(read(urls.get(1)).contains("bill_t"));
        assertEquals(1, new PublishService().publishDynpluginXML(List.of("p2")).getData().size());
    }
}
