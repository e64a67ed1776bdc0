// Stand-in for the host platform: lcov text from collected coverage.
package kd.sdk.kingscript.test;

import java.util.Map;
import java.util.TreeMap;

public class LcovGenerator {
    // One record per script, ordered by path: SF, DA per line, LF, LH, end_of_record.
    public static String generateLcovContent(CoverageCollector collector) {
        StringBuilder sb = new StringBuilder();
        new TreeMap<>(collector.getCoverageData()).forEach((path, info) -> {
            sb.append("SF:").append(path).append('\n');
            for (Map.Entry<Integer, Integer> line : info.getLineHits().entrySet()) {
                sb.append("DA:").append(line.getKey()).append(',').append(line.getValue()).append('\n');
            }
            sb.append("LF:").append(info.getTotalLines()).append('\n');
            sb.append("LH:").append(generateCovLines(info)).append('\n');
            sb.append("end_of_record\n");
        });
        return sb.toString();
    }

    // Number of lines hit at least once.
    public static long generateCovLines(CoverageCollector.CoverageInfo info) {
        return info.getLineHits().values().stream().filter(hits -> hits > 0).count();
    }
}
