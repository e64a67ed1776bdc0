// Stand-in for the host platform: creates named locks.
package kd.bos.dts.lock;

import kd.bos.dlock.DLock;

public class LockFactory {
    public static Lock create(String name) {
        return new Lock(DLock.create(name));
    }
}
