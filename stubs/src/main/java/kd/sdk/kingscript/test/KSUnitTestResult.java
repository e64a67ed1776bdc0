// Stand-in for the host platform: outcome of a script unit test run.
package kd.sdk.kingscript.test;

import java.util.List;

public class KSUnitTestResult {
    private final CoverageCollector collector;
    private final List<String> errors;

    public KSUnitTestResult(CoverageCollector collector, List<String> errors) {
        this.collector = collector;
        this.errors = errors;
    }

    public CoverageCollector getCollector() {
        return collector;
    }

    // Empty when there are none.
    public List<String> getErrors() {
        return errors;
    }
}
