// Stand-in for the host platform: result of compiling one script.
package kd.sdk.kingscript.engine.compile;

import java.util.List;
import java.util.Map;

import kd.sdk.kingscript.transpiler.model.ImportDeclaration;

public class CompileResult {
    private final List<ImportDeclaration> importDeclarations;
    private final Map<String, Object> exports;
    private final String target;

    CompileResult(List<ImportDeclaration> importDeclarations, Map<String, Object> exports, String target) {
        this.importDeclarations = importDeclarations;
        this.exports = exports;
        this.target = target;
    }

    public List<ImportDeclaration> getImportDeclarations() {
        return importDeclarations;
    }

    public Map<String, Object> getExports() {
        return exports;
    }

    public String getTarget() {
        return target;
    }

    // No source map is produced.
    public String getSourceMapping() {
        return null;
    }
}
