// Stand-in for the host platform: saves rows into the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.EntityStore;

public class SaveServiceHelper {
    /** Saves and returns the given objects (new ones now carry their id). */
    public static DynamicObject[] save(DynamicObject[] objs) {
        EntityStore.save(objs);
        return objs;
    }

    public static void update(DynamicObject[] objs) {
        EntityStore.save(objs);
    }
}
