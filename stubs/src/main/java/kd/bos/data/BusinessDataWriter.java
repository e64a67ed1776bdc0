// Stand-in for the host platform: saves and deletes rows through the store.
package kd.bos.data;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BusinessDataWriter {

    public static void save(MainEntityType type, Object[] rows) {
        if (rows.length > 0) {
            SaveServiceHelper.save(Arrays.copyOf(rows, rows.length, DynamicObject[].class));
        }
    }

    public static void delete(MainEntityType type, Object[] pks) {
        if (pks.length > 0) {
            DeleteServiceHelper.delete(type, pks);
        }
    }
}
