// Stand-in for the host platform: unchecked script error.
package kd.sdk.kingscript.exception;

public class ScriptException extends RuntimeException {
    public ScriptException(String message) {
        super(message);
    }
}
