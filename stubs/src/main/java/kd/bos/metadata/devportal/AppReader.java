// Stand-in for the host platform: app number <-> app id.
package kd.bos.metadata.devportal;

import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;

public class AppReader {

    public static String getAppNumberById(String appId) {
        AppInfo app = EntityMetadataCache.getAppInfo(appId);
        return app == null ? null : app.getNumber();
    }

    public static String getAppIdByNumber(String number) {
        AppInfo app = AppMetadataCache.getAppInfoByNumber(number);
        return app == null ? null : app.getId();
    }
}
