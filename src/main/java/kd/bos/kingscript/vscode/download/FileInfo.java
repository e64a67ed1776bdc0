package kd.bos.kingscript.vscode.download;

/**
 * A file the client asks to download: its path, its hash and how it compares with the stored one.
 */
public class FileInfo {

    private String filePath;
    private String content;
    private CompareResult compareResult;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public CompareResult getCompareResult() {
        return compareResult;
    }

    public void setCompareResult(CompareResult compareResult) {
        this.compareResult = compareResult;
    }
}
