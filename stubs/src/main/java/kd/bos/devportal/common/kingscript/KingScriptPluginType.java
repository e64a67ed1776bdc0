// Stand-in for the host platform: plug-in types of a script (value, display name, template script id).
package kd.bos.devportal.common.kingscript;

public enum KingScriptPluginType {
    FORM_PLUGIN("1", "Form plug-in", "ks_tpl_formplugin"),
    LIST_PLUGIN("2", "List plug-in", "ks_tpl_listplugin"),
    OPERATION_PLUGIN("3", "Operation plug-in", "ks_tpl_opplugin"),
    REPORT_PLUGIN("4", "Report plug-in", null),
    // Templates of business extensions come from their extension cases (bos_bizextcase), not from here.
    BUSINESS_EXTENSION("6", "Business extension", null);

    private final String value;
    private final String displayName;
    // Id of the ide_pluginscript row holding the template source, or null.
    private final String templateId;

    KingScriptPluginType(String value, String displayName, String templateId) {
        this.value = value;
        this.displayName = displayName;
        this.templateId = templateId;
    }

    // The type with this value, or null.
    public static KingScriptPluginType fromValue(String value) {
        for (KingScriptPluginType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }

    public String getValue() {
        return value;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getTemplateId() {
        return templateId;
    }
}
