// Stand-in for the host platform: one multilingual file record (a bos_vscode_multilingual_o row).
package kd.bos.dataentity.resource.kingscript;

import java.util.LinkedHashMap;
import java.util.Map;

public class ScriptI18nInstance {
    // Stored field name -> value (id, classname, bizapp, multilingualdata_tag, isv).
    private final Map<String, Object> values;

    public ScriptI18nInstance(Map<String, Object> values) {
        this.values = new LinkedHashMap<>(values);
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public String getClassname() {
        Object v = values.get("classname");
        return v == null ? null : v.toString();
    }
}
