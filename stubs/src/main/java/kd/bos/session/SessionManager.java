// Stand-in for the host platform: builds session info from session attributes.
package kd.bos.session;

import java.util.HashMap;
import java.util.Map;

public class SessionManager {
    // Null when the attributes name no user.
    public static SessionInfo getSessionInfo(Map<String, String> attributes) {
        String userId = attributes == null ? null : attributes.get("userId");
        return userId == null || userId.isBlank() ? null : new SessionInfo(new HashMap<>(attributes));
    }
}
