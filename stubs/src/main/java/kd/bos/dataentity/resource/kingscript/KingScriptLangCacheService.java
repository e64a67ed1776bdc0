// Stand-in for the host platform: the in-memory cache of script language texts.
package kd.bos.dataentity.resource.kingscript;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class KingScriptLangCacheService {
    private static final KingScriptLangCacheService INSTANCE = new KingScriptLangCacheService();
    private final Map<String, String> texts = Collections.synchronizedMap(new HashMap<>());

    public static KingScriptLangCacheService getInstance() {
        return INSTANCE;
    }

    public void put(String key, String value) {
        texts.put(key, value);
    }

    public String get(String key) {
        return texts.get(key);
    }
}
