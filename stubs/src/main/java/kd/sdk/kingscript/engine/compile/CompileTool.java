// Stand-in for the host platform: "compiles" scripts by reading their imports and exports; target = source.
package kd.sdk.kingscript.engine.compile;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.transpiler.model.ImportDeclaration;

public class CompileTool {
    // Modules a script may not import.
    public static final List<String> blackList = List.of("fs", "child_process", "net", "os", "vm");

    private static final String ID = "[A-Za-z_$][\\w$]*";
    private static final Pattern DECL = Pattern.compile("(?<![\\w$.])export\\s+(?:declare\\s+)?(?:abstract\\s+)?"
            + "(?:async\\s+)?(class|function\\*?|const|let|var|interface|type|enum|namespace)\\s+(" + ID + ")");
    private static final Pattern DEFAULT = Pattern.compile("(?<![\\w$.])export\\s+default\\b");
    private static final Pattern LIST = Pattern.compile("(?<![\\w$.])export\\s+(?:type\\s+)?\\{([^}]*)\\}");
    // Interface of `ext`: `__ExtInterface__: "Name"`, else `ext: Name` or `ext = { ... } as Name`.
    private static final Pattern EXT_MARK = Pattern.compile("__ExtInterface__\\s*:\\s*[\"'`]([^\"'`]+)[\"'`]");
    private static final Pattern EXT_TYPE = Pattern.compile(
            "\\b(?:let|const|var)\\s+ext\\s*(?::\\s*([\\w$.]+)|=[\\s\\S]*?}\\s*as\\s+([\\w$.]+))");

    public static Map<String, CompileResult> compile(KingScriptEngine engine, Map<String, String> sources) {
        Map<String, CompileResult> results = new LinkedHashMap<>();
        sources.forEach((path, source) -> results.put(path,
                new CompileResult(ImportDeclaration.parse(source), exports(source), source)));
        return results;
    }

    // Export name -> its kind ("class", "function", "const", ..., "default"); `export { a as b }` maps b -> a;
    // `ext` maps to a Map holding `__ExtInterface__` when the source names an interface.
    private static Map<String, Object> exports(String source) {
        Map<String, Object> exports = new LinkedHashMap<>();
        Matcher m = DECL.matcher(source);
        while (m.find()) {
            exports.put(m.group(2), m.group(1));
        }
        if (DEFAULT.matcher(source).find()) {
            exports.put("default", "default");
        }
        m = LIST.matcher(source);
        while (m.find()) {
            for (String part : m.group(1).split(",")) {
                String[] names = part.trim().replaceFirst("^type\\s+", "").split("\\s+as\\s+");
                if (!names[0].isEmpty()) {
                    exports.put(names[names.length - 1].trim(), names[0].trim());
                }
            }
        }
        if (exports.containsKey("ext")) {
            Map<String, Object> ext = new LinkedHashMap<>();
            m = EXT_MARK.matcher(source);
            Matcher t = EXT_TYPE.matcher(source);
            if (m.find()) {
                ext.put("__ExtInterface__", m.group(1));
            } else if (t.find()) {
                ext.put("__ExtInterface__", t.group(1) != null ? t.group(1) : t.group(2));
            }
            exports.put("ext", ext);
        }
        return exports;
    }
}
