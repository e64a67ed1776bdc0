package kd.bos.kingscript.vscode.download;

/**
 * Whether a stored script differs from the client's copy.
 */
public enum CompareResult {
    UNMODIFIED,
    MODIFIED
}
