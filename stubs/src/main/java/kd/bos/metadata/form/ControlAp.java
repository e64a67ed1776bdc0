// Stand-in for the host platform: a control of a form design.
package kd.bos.metadata.form;

public class ControlAp<T> {
    private String key;
    private String name;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
