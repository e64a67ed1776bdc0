// Stand-in for the host platform: a named lock, released on close.
package kd.bos.dts.lock;

import kd.bos.dlock.DLock;

public class Lock implements AutoCloseable {
    private final DLock lock;

    Lock(DLock lock) {
        this.lock = lock;
    }

    /** True when obtained; does not wait. */
    public boolean lock() {
        return lock.tryLock(0L);
    }

    @Override
    public void close() {
        lock.unlock();
    }
}
