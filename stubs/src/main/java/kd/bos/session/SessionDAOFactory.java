// Stand-in for the host platform: session attributes kept per session id in memory.
package kd.bos.session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SessionDAOFactory {
    private static final Map<String, Map<String, String>> SESSIONS = new ConcurrentHashMap<>();

    public static SessionDAO getSessionDAO(String sessionId) {
        return new SessionDAO(SESSIONS.computeIfAbsent(sessionId, k -> new ConcurrentHashMap<>()));
    }
}
