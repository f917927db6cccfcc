package kd.bos.thread;

/**
 * Stand-in for the platform's SetThreadName: start remembers the thread's name, setTraceId adds
 * the trace id to it, and end puts the remembered name back.
 */
public class SetThreadName {

    private static final ThreadLocal<String> ORIGINAL_NAME = new ThreadLocal<>();

    public static void start() {
        ORIGINAL_NAME.set(Thread.currentThread().getName());
    }

    public static void setTraceId(String traceId) {
        String name = ORIGINAL_NAME.get();
        if (name != null) {
            Thread.currentThread().setName(name + "-" + traceId);
        }
    }

    public static void end() {
        String name = ORIGINAL_NAME.get();
        if (name != null) {
            Thread.currentThread().setName(name);
            ORIGINAL_NAME.remove();
        }
    }
}
