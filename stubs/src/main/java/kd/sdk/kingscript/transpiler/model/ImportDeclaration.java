// Stand-in for the host platform: an import statement of a script (module, text, imported names).
package kd.sdk.kingscript.transpiler.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImportDeclaration {
    // import [type] [clause from] '<module>'
    private static final Pattern IMPORT = Pattern.compile(
            "(?<![\\w$.])import\\s+(?:type\\s+)?(?:([\\w$*{},\\s]+?)\\s+from\\s*)?[\"']([^\"'\\r\\n]+)[\"']\\s*;?");

    private final String module;
    private final String text;
    private final List<String> names;

    private ImportDeclaration(String module, String text, List<String> names) {
        this.module = module;
        this.text = text;
        this.names = names;
    }

    // Import statements of a source, in order; null gives an empty list.
    public static List<ImportDeclaration> parse(String source) {
        List<ImportDeclaration> list = new ArrayList<>();
        Matcher m = IMPORT.matcher(source == null ? "" : source);
        while (m.find()) {
            list.add(new ImportDeclaration(m.group(2), m.group().trim(), names(m.group(1))));
        }
        return list;
    }

    // Names as the module declares them: `{ a as b }` gives a, a default import its local name,
    // `* as ns` nothing.
    private static List<String> names(String clause) {
        List<String> names = new ArrayList<>();
        if (clause == null) {
            return names;
        }
        int open = clause.indexOf('{');
        int close = clause.indexOf('}');
        if (open >= 0 && close > open) {
            for (String part : clause.substring(open + 1, close).split(",")) {
                String name = part.trim().replaceFirst("^type\\s+", "").split("\\s+as\\s+")[0].trim();
                if (!name.isEmpty()) {
                    names.add(name);
                }
            }
            clause = clause.substring(0, open) + clause.substring(close + 1);
        }
        for (String part : clause.split(",")) {
            String name = part.trim();
            if (!name.isEmpty() && !name.startsWith("*")) {
                names.add(name);
            }
        }
        return names;
    }

    // module -> import text of each import whose module is black-listed (also "node:x" and "x/...").
    public static Map<String, String> findBlackListed(List<ImportDeclaration> imports, Collection<String> blackList) {
        Map<String, String> matched = new LinkedHashMap<>();
        for (ImportDeclaration imp : imports) {
            String mod = imp.module.startsWith("node:") ? imp.module.substring(5) : imp.module;
            for (String black : blackList) {
                if (mod.equals(black) || mod.startsWith(black + "/")) {
                    matched.put(imp.module, imp.text);
                }
            }
        }
        return matched;
    }

    public String getModule() {
        return module;
    }

    public List<String> getNames() {
        return names;
    }
}
