/*
 * Keeps named values in a per-thread map, created on first put.
 */
package kd.bos.thread;

import java.util.HashMap;
import java.util.Map;

import kd.bos.util.ThreadLocals;

/**
 * Stand-in for the platform's ThreadTruck: named values carried by the current thread.
 */
public class ThreadTruck {

    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocals.create();

    public static void put(String key, Object value) {
        Map<String, Object> map = VALUES.get();
        if (map == null) {
            map = new HashMap<>();
            VALUES.set(map);
        }
        map.put(key, value);
    }

    public static Object get(String key) {
        Map<String, Object> map = VALUES.get();
        return map == null ? null : map.get(key);
    }
}
