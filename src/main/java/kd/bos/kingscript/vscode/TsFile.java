package kd.bos.kingscript.vscode;

import java.util.Map;

/**
 * A script file of the VS Code client: its path, its content (the client's hash of the file) and
 * its compare type (add, update, unchange or delete).
 */
public class TsFile {

    private String fileName;
    private String content;
    private String type;

    public TsFile(Map<String, String> file) {
        this(file.get("fileName"), file.get("type"));
        this.content = file.get("content");
    }

    public TsFile(String fileName, String type) {
        this.fileName = fileName;
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
