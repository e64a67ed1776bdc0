// Stand-in for the host platform: tenant settings from system properties.
package kd.bos.session;

public class SystemPropertyUtils {
    /** System property "<tenant>_<key>", else "<key>". */
    public static String getProptyByTenant(String key, String tenantId) {
        String value = tenantId == null ? null : System.getProperty(tenantId + "_" + key);
        return value != null ? value : System.getProperty(key);
    }
}
