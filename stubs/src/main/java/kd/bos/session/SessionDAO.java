// Stand-in for the host platform: the attributes of one session.
package kd.bos.session;

import java.util.LinkedHashMap;
import java.util.Map;

public class SessionDAO {
    private final Map<String, String> attributes;

    SessionDAO(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    // Only the names the session holds.
    public Map<String, String> getAttributesAsMap(String... names) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String name : names) {
            if (attributes.containsKey(name)) {
                map.put(name, attributes.get(name));
            }
        }
        return map;
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }
}
