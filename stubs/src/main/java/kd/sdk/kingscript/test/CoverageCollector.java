// Stand-in for the host platform: line coverage per script path.
package kd.sdk.kingscript.test;

import java.util.SortedMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class CoverageCollector {
    private final ConcurrentMap<String, CoverageInfo> coverageData = new ConcurrentHashMap<>();

    // Live map: script path -> coverage.
    public ConcurrentMap<String, CoverageInfo> getCoverageData() {
        return coverageData;
    }

    public static class CoverageInfo {
        // Line number (1-based) -> hit count, one entry per countable line.
        private final SortedMap<Integer, Integer> lineHits;

        public CoverageInfo(SortedMap<Integer, Integer> lineHits) {
            this.lineHits = lineHits;
        }

        public int getTotalLines() {
            return lineHits.size();
        }

        SortedMap<Integer, Integer> getLineHits() {
            return lineHits;
        }
    }
}
