// Stand-in for the host platform: the current ISV.
package kd.bos.servicehelper;

import kd.bos.isv.ISVInfo;
import kd.bos.isv.ISVService;

public class ISVServiceHelper {
    public static ISVInfo getISVInfo() {
        return ISVService.getISVInfo();
    }
}
