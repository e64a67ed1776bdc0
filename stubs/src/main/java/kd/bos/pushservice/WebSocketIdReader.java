// Stand-in for the host platform: the VS Code web sockets connected per session.
package kd.bos.pushservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class WebSocketIdReader {
    private static final Map<String, List<String>> SOCKETS = new ConcurrentHashMap<>();

    public static List<String> getWebSocketIds(String accountId, String sessionId) {
        return new ArrayList<>(SOCKETS.getOrDefault(sessionId, List.of()));
    }

    // A socket connects: its id is 4 characters + the session id + 5 characters.
    public static String register(String sessionId) {
        String random = UUID.randomUUID().toString().replace("-", "");
        String socketId = random.substring(0, 4) + sessionId + random.substring(4, 9);
        SOCKETS.computeIfAbsent(sessionId, k -> new CopyOnWriteArrayList<>()).add(socketId);
        return socketId;
    }

    // The socket disconnects.
    public static void unregister(String socketId) {
        List<String> ids = SOCKETS.get(socketId.substring(4, socketId.length() - 5));
        if (ids != null) {
            ids.remove(socketId);
        }
    }
}
