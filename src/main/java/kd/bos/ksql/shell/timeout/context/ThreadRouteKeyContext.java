/*
 * Binds a route key to the current thread for the length of a try-with-resources scope. Outside
 * that scope, get returns null.
 */
package kd.bos.ksql.shell.timeout.context;

import kd.bos.util.ThreadLocals;

/**
 * 细粒度的线程scope上下文，持有当前sql连接的路由信息
 */
public class ThreadRouteKeyContext implements AutoCloseable {

    private static ThreadLocal<ThreadRouteKeyContext> threadLocal = ThreadLocals.create();

    private final String routeKey;

    /**
     * Creating an instance replaces any binding already on the thread, and close removes the
     * binding entirely rather than restoring an outer one.
     */
    private ThreadRouteKeyContext(String routeKey) {
        this.routeKey = routeKey;
        threadLocal.set(this);
    }

    public static ThreadRouteKeyContext create(String routeKey) {
        return new ThreadRouteKeyContext(routeKey);
    }

    public static ThreadRouteKeyContext get() {
        return threadLocal.get();
    }

    public String getRouteKey() {
        return routeKey;
    }

    @Override
    public void close() {
        if (threadLocal.get() != null) {
            threadLocal.remove();
        }
    }
}
