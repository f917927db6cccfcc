/*
 * Marks the current thread as being inside cancel-timeout work. create binds a new instance to a
 * thread local, and close removes it, so the intended use is try-with-resources. Outside such a
 * scope, get returns null.
 */
package kd.bos.ksql.shell.timeout.context;

import kd.bos.util.ThreadLocals;

/**
 * 取消链接上下文
 */
public class CancelTimeoutTaskInternalContext implements AutoCloseable {

    private static ThreadLocal<CancelTimeoutTaskInternalContext> threadLocal = ThreadLocals.create();

    /**
     * Binding replaces any instance already bound, and close removes the binding rather than
     * restoring an outer one.
     */
    private CancelTimeoutTaskInternalContext() {
        threadLocal.set(this);
    }

    public static CancelTimeoutTaskInternalContext create() {
        return new CancelTimeoutTaskInternalContext();
    }

    public static CancelTimeoutTaskInternalContext get() {
        return threadLocal.get();
    }

    @Override
    public void close() {
        if (threadLocal.get() != null) {
            threadLocal.remove();
        }
    }

}
