// Stand-in for the host platform: the code editor control; its text is what the user typed.
package kd.bos.form.control;

public class KingScriptEdit extends Control {
    private String text;

    public KingScriptEdit(String key) {
        super(key);
    }

    public String getText() {
        return text;
    }

    // The user's typing (tests and host).
    public void setText(String text) {
        this.text = text;
    }
}
