// Stand-in for the host platform: deletes rows from the in-memory store.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.EntityStore;

public class DeleteServiceHelper {
    /** Deletes every matching row (the count argument is not a limit). */
    public static void delete(String entity, QFilter[] filters, int count) {
        delete(entity, filters);
    }

    public static void delete(String entity, QFilter[] filters) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(entity, "id", filters);
        EntityStore.delete(entity, Arrays.stream(rows).map(DynamicObject::getPkValue).toArray());
    }

    public static void delete(MainEntityType type, Object[] pks) {
        EntityStore.delete(type.getName(), pks);
    }
}
