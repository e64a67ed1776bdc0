// Stand-in for the host platform: plug-in settings (setting kd.kingscript.enable, default true).
package kd.bos.entity.plugin;

public class Plugin {
    public static boolean enableRunKingScript() {
        return Boolean.parseBoolean(System.getProperty("kd.kingscript.enable", "true"));
    }
}
