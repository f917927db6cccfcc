package kd.bos.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the platform's ThreadLocals: thread-locals created here can all be cleared for the
 * current thread with one call.
 */
public class ThreadLocals {

    private static final List<ThreadLocal<?>> CREATED = new CopyOnWriteArrayList<>();

    public static <T> ThreadLocal<T> create() {
        ThreadLocal<T> threadLocal = new ThreadLocal<>();
        CREATED.add(threadLocal);
        return threadLocal;
    }

    /**
     * Clears every thread-local created here, for the current thread only.
     */
    public static void release() {
        for (ThreadLocal<?> threadLocal : CREATED) {
            threadLocal.remove();
        }
    }
}
