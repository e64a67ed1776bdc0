// Stand-in for the host platform: looks up an app by its number.
package kd.bos.entity;

import kd.bos.orm.query.QFilter;

public class AppMetadataCache {

    /** The app with this number, or null. */
    public static AppInfo getAppInfoByNumber(String number) {
        return number == null ? null : EntityMetadataCache.appInfo(new QFilter("number", "=", number));
    }
}
