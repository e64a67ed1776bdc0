// Stand-in for the host platform: script type from a script's exports.
package kd.bos.devportal.common.kingscript;

import java.util.Map;

public class KingScriptType {
    // A script exporting `ext` is a business extension ("6"), any other a form plug-in ("1").
    public static String getScriptType(Map<String, Object> exports) {
        return exports != null && exports.containsKey("ext")
                ? KingScriptPluginType.BUSINESS_EXTENSION.getValue()
                : KingScriptPluginType.FORM_PLUGIN.getValue();
    }
}
