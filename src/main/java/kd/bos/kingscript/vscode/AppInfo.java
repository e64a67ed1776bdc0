package kd.bos.kingscript.vscode;

/**
 * An app of the VS Code project: its cloud number, number and name.
 */
public class AppInfo {

    private String cloudnumber;
    private String number;
    private String name;

    public void setCloudnumber(String cloudnumber) {
        this.cloudnumber = cloudnumber;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setName(String name) {
        this.name = name;
    }
}
