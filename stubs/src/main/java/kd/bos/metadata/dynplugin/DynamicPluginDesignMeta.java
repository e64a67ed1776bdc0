// Stand-in for the host platform: design-data class of dynamic plug-ins (used as a class literal).
package kd.bos.metadata.dynplugin;

public class DynamicPluginDesignMeta {
}
