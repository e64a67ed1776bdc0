// Stand-in for the host platform: script engine; runs a test only as far as coverage by imported names.
package kd.sdk.kingscript.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.kingscript.test.CoverageCollector;
import kd.sdk.kingscript.test.KSUnitTestResult;
import kd.sdk.kingscript.transpiler.model.ImportDeclaration;

public class KingScriptEngine implements AutoCloseable {
    private static final String[] EXTENSIONS = {".ts", ".js"};

    // For each stored script (ide_pluginscript.classname) the test imports, its non-blank lines count,
    // and a line is hit (1) when it mentions, as a whole word, a name the test imports from it.
    // covPath is not used: nothing is written.
    public KSUnitTestResult evalTest(String source, String covPath) {
        Map<String, Set<String>> names = new HashMap<>();
        Map<String, String> sources = new HashMap<>();
        for (ImportDeclaration imp : ImportDeclaration.parse(source)) {
            QFilter filter = new QFilter("classname", "in", candidates(imp.getModule()));
            for (DynamicObject row : BusinessDataServiceHelper.load("ide_pluginscript",
                    "classname,txt_scriptcontext_tag", filter.toArray())) {
                String path = row.getString("classname");
                sources.put(path, row.getString("txt_scriptcontext_tag"));
                names.computeIfAbsent(path, k -> new LinkedHashSet<>()).addAll(imp.getNames());
            }
        }
        CoverageCollector collector = new CoverageCollector();
        sources.forEach((path, script) -> collector.getCoverageData()
                .put(path, new CoverageCollector.CoverageInfo(lineHits(script, names.get(path)))));
        List<String> errors = new ArrayList<>();
        if (sources.isEmpty()) {
            errors.add("The test imports no stored script.");
        }
        return new KSUnitTestResult(collector, errors);
    }

    // The module as written, plus it with a known extension added or removed.
    private static List<String> candidates(String module) {
        List<String> list = new ArrayList<>(List.of(module));
        for (String ext : EXTENSIONS) {
            if (module.endsWith(ext)) {
                list.add(module.substring(0, module.length() - ext.length()));
                return list;
            }
        }
        for (String ext : EXTENSIONS) {
            list.add(module + ext);
        }
        return list;
    }

    private static SortedMap<Integer, Integer> lineHits(String script, Set<String> names) {
        SortedMap<Integer, Integer> hits = new TreeMap<>();
        Pattern mention = names.isEmpty() ? null : Pattern.compile("(?<![\\w$])(?:"
                + names.stream().map(Pattern::quote).collect(Collectors.joining("|")) + ")(?![\\w$])");
        String[] lines = script == null ? new String[0] : script.split("\\R", -1);
        for (int i = 0; i < lines.length; i++) {
            if (!lines[i].isBlank()) {
                hits.put(i + 1, mention != null && mention.matcher(lines[i]).find() ? 1 : 0);
            }
        }
        return hits;
    }

    @Override
    public void close() {
    }
}
