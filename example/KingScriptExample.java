/*
 * Drives one end-to-end run against the host. It sets the ISV property and the request context,
 * saves a cloud and an app, pushes two scripts through ScriptService, prints the script console's
 * rows, publishes the app and deploys each .ksc entry of the published zip. Each step needs the
 * one before it: the push names the app saved earlier, and the deploy reads the zip that the
 * publish returns.
 */
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormView;
import kd.bos.kingscript.deploy.KingScriptDeployServiceImpl;
import kd.bos.kingscript.openapi.development.PublishService;
import kd.bos.kingscript.openapi.development.ScriptService;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.service.metadata.MetadataDeployFile;
import kd.bos.service.metadata.MetadataDeployResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.session.EncreptSessionUtils;

/**
 * Does the host's part once: pushes two scripts of an app, shows them in the script console,
 * publishes the app and deploys the published scripts again.
 */
public class KingScriptExample {

    public static void main(String[] args) throws Exception {
        // The ISV set here matches the isv column given to the app row below.
        System.setProperty("kd.isv", "demo_isv");
        RequestContext ctx = RequestContext.get();
        ctx.setTenantId("demo");
        ctx.setUserId("1001");
        ctx.setUserName("demo user");

        // The cloud row goes first because the app row points to it through bizcloud = c1.
        save("bos_devportal_bizcloud", Map.of("id", "c1", "number", "democloud", "name", "Demo cloud"));
        save("bos_devportal_bizapp", Map.of("id", "a1", "number", "demoapp", "name", "Demo app", "bizcloud", "c1",
                "isv", "demo_isv"));

        // LinkedHashMap keeps the scripts in insertion order. Both the keys (script paths under
        // cloud/app) and the values (source text) are sent Base64-encoded.
        Map<String, String> scripts = new LinkedHashMap<>();
        scripts.put(base64("@cosmic/democloud/demoapp/hello.ts"), base64("export function hello() { return 'hi'; }"));
        scripts.put(base64("@cosmic/democloud/demoapp/order.ts"), base64("export class OrderPlugin {}"));
        System.out.println("push: " + new ScriptService().pushScript("demoapp", scripts).isStatus());

        FormView console = FormView.open("kingscript_console");
        DynamicObjectCollection rows = console.getModel().getEntryEntity("entryentity");
        for (DynamicObject row : rows) {
            System.out.println("console row: " + row.getString("scriptmodule") + " | " + row.getString("scriptnumber")
                    + " | type " + row.getString("scripttype") + " | creater " + row.get("creater"));
        }

        // The result data goes through decryptSession, and what comes back is opened below as the
        // URL of the published zip.
        CustomApiResult<String> published = new PublishService().publishXML(0, "demoapp", null);
        String zipUrl = EncreptSessionUtils.decryptSession(published.getData());
        System.out.println("published: " + zipUrl);
        // Both streams close at the end of the block, and the zip is read straight from the URL
        // without being stored first.
        try (InputStream in = URI.create(zipUrl).toURL().openStream(); ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                // Each .ksc entry is deployed alone, in a one-element list, and gets its own
                // printed result; entries with other names are skipped.
                if (entry.getName().endsWith(".ksc")) {
                    List<MetadataDeployFile> files = new ArrayList<>();
                    // readAllBytes reads only the current entry up to its end, so the next
                    // getNextEntry call carries on from there.
                    files.add(new MetadataDeployFile(entry.getName(), zip.readAllBytes(), "demoapp"));
                    MetadataDeployResult result = new KingScriptDeployServiceImpl().deploy(files);
                    System.out.println("deploy " + entry.getName() + ": success " + result.isSuccess());
                }
            }
        }
    }

    /**
     * Copies every pair onto a new row of the entity and saves it; each key must be a field name
     * of that entity.
     */
    private static void save(String entity, Map<String, Object> values) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        values.forEach(row::set);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    /**
     * Encodes the UTF-8 bytes, so non-ASCII source text survives the push.
     */
    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
