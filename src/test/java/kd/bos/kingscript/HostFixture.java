package kd.bos.kingscript;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kingscript.console.control.cache.ScriptPathSecurityCache;
import kd.bos.kingscript.openapi.development.cache.ScriptCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.EntityStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;

/**
 * Sets up what the host holds before a job runs: settings, the request context, rows and tables.
 */
public final class HostFixture {

    private static final List<String> APP_IDS = new ArrayList<>();

    private HostFixture() {
    }

    /**
     * Empties the store, the outbox and the shared caches; user 1001 of ISV "isv1" in tenant "t1".
     */
    public static RequestContext reset() {
        EntityStore.clear();
        PushServiceHelper.getOutbox().clear();
        ScriptPathSecurityCache.clearTimeoutControl(null);
        APP_IDS.forEach(ScriptCache.create()::clearType);
        System.setProperty("kd.isv", "isv1");
        System.clearProperty("kd.env.type");
        System.clearProperty("kd.kingscript.enable");
        RequestContext ctx = RequestContext.create();
        ctx.setTenantId("t1");
        ctx.setUserId("1001");
        ctx.setUserName("tester");
        return ctx;
    }

    /**
     * Saves a row given as name, value pairs and returns it with its id.
     */
    public static DynamicObject save(String entity, Object... nameValues) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < nameValues.length; i += 2) {
            row.set((String) nameValues[i], nameValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
        return row;
    }

    /**
     * Saves a cloud (id c-number) and an app of it (id a-number) of the current ISV.
     */
    public static void app(String cloudNumber, String appNumber) {
        if (BusinessDataServiceHelper.loadSingle("bos_devportal_bizcloud", "id",
                new kd.bos.orm.query.QFilter("id", "=", "c-" + cloudNumber).toArray()) == null) {
            save("bos_devportal_bizcloud", "id", "c-" + cloudNumber, "number", cloudNumber, "name", cloudNumber + " cloud");
        }
        save("bos_devportal_bizapp", "id", "a-" + appNumber, "number", appNumber, "name", appNumber + " app",
                "bizcloud", "c-" + cloudNumber, "isv", System.getProperty("kd.isv"));
        APP_IDS.add("a-" + appNumber);
    }

    /**
     * Saves a form plug-in script of app a-<app> in cloud c1 of ISV "isv1", as a push stores it.
     */
    public static void script(String app, String name, String src) {
        save("ide_pluginscript", "classname", "@cosmic/c1/" + app + "/" + name + ".ts",
                "txt_scriptcontext_tag", src, "bizappid", "a-" + app, "enginetype", "1", "isv", "isv1",
                "txt_scriptname", name, "txt_scriptnumber", name, "scriptmodule", "@cosmic/c1", "cbox_script_type", "1");
    }

    public static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Runs SQL on the stand-in's H2 database.
     */
    public static void sql(String... statements) {
        try (Connection conn = DriverManager.getConnection(System.getProperty("kd.db.url",
                "jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1")); Statement st = conn.createStatement()) {
            for (String statement : statements) {
                st.execute(statement);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
