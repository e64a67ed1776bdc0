/*
 * Writes one info log line for each set of VS Code changes. The line names the session, the
 * current user and the keys of the added and updated scripts, and lists the deleted ones.
 */
package kd.bos.kingscript.vscode;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.sdk.kingscript.log.Logs;

import org.slf4j.Logger;

public class VsCodeUtil {

    private static final Logger logger = Logs.getLogger();

    /**
     * Logs who changed which scripts from a VS Code session.
     */
    public static void recordUserAction(String session, Map<String, String> addScripts,
                                        Map<String, String> updateScripts, Collection<String> deleteScripts) {
        // Null arguments are logged as empty collections, so callers may pass null for a kind of
        // change they do not have.
        logger.info("vscode session {} user {}: added {}, updated {}, deleted {}", session,
                RequestContext.get().getUserName(), keys(addScripts), keys(updateScripts),
                deleteScripts == null ? Collections.emptyList() : deleteScripts);
    }

    private static Collection<String> keys(Map<String, String> scripts) {
        return scripts == null ? Collections.emptySet() : scripts.keySet();
    }
}
