// Stand-in for the host platform: queries on the in-memory store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entity, fields, filters);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !EntityStore.find(entity, "id", filters, null).isEmpty();
    }
}
