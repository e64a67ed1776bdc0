// Stand-in for the host platform: permission checks against rows of perm_userpermission (user, form, permitem).
package kd.bos.servicehelper.permission;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PermissionServiceHelper {
    // 1 when a row grants the user this permission item on the form, else 0.
    public static int checkPermission(long userId, long orgId, String appId, String formId, String permItem) {
        QFilter filter = new QFilter("user", "=", String.valueOf(userId))
                .and(new QFilter("form", "=", formId)).and(new QFilter("permitem", "=", permItem));
        return BusinessDataServiceHelper.loadSingle("perm_userpermission", filter.toArray()) != null ? 1 : 0;
    }
}
