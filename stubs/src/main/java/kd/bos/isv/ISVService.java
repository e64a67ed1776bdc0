// Stand-in for the host platform: ISV settings (system properties kd.isv, kd.isv.standard).
package kd.bos.isv;

import java.util.Arrays;
import java.util.Collection;

public class ISVService {
    public static ISVInfo getISVInfo() {
        return new ISVInfo(System.getProperty("kd.isv"));
    }

    public static Collection<String> getStandardIsvs() {
        return Arrays.stream(System.getProperty("kd.isv.standard", "kingdee").split(","))
                .map(String::trim).filter(s -> !s.isEmpty()).toList();
    }
}
