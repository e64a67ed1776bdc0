/*
 * Maps each control level to the text code stored in control_level, which lookups compare with
 * equals.
 */
package kd.bos.kingscript.console.control.level;

/**
 * Control levels of kingscript_level_control, widest first.
 */
public enum LevelControlEnum {
    GLOBAL("0"),
    MODULE("1"),
    SCRIPT("2");

    private final String level;

    LevelControlEnum(String level) {
        this.level = level;
    }

    public String getLevel() {
        return level;
    }
}
