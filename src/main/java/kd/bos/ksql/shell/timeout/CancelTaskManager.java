/*
 * Keeps a registry, per thread, of the cancel-timeout tasks that thread has registered, and hands
 * the matching tasks to TimeoutExecutor when asked. A thread adds and removes its own tasks
 * through addCancelTimeout and removeCancelTimeout, which key the entry by the calling thread's
 * id. The kill methods are given another thread's id and a trace id, and submit the matching tasks
 * without waiting for them to run. All map access goes through synchronized methods on the single
 * shared instance.
 */
package kd.bos.ksql.shell.timeout;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.ksql.shell.timeout.timetask.CancelTimeroutTask;
import kd.bos.ksql.shell.timeout.timetask.ExecuteType;

public class CancelTaskManager {

    private static final CancelTaskManager INSTANCE = new CancelTaskManager();

    /**
     * Maps a thread id to that thread's registered tasks. An entry is dropped once its set
     * empties, so no empty sets are kept.
     */
    private final Map<Long, Set<CancelTimeroutTask>> threadCancelTimeoutMap = new HashMap<>();

    public static CancelTaskManager get() {
        return INSTANCE;
    }

    /**
     * The task is filed under the caller's thread id, so removeCancelTimeout finds it only when
     * called from that same thread. Adding an equal task twice leaves one entry, because the tasks
     * are held in a HashSet.
     */
    public synchronized void addCancelTimeout(CancelTimeroutTask cancelTimeroutTask) {
        Long threadId = Thread.currentThread().getId();
        Set<CancelTimeroutTask> set = threadCancelTimeoutMap.get(threadId);
        if (set == null) {
            set = new HashSet<>(1);
            threadCancelTimeoutMap.put(threadId, set);
        }
        set.add(cancelTimeroutTask);
    }

    public synchronized void removeCancelTimeout(CancelTimeroutTask cancelTimeroutTask) {
        Long threadId = Thread.currentThread().getId();
        Set<CancelTimeroutTask> set = threadCancelTimeoutMap.get(threadId);
        if (set != null) {
            set.remove(cancelTimeroutTask);
            if (set.isEmpty()) {
                threadCancelTimeoutMap.remove(threadId);
            }
        }
    }

    public synchronized void killQueryCancelTask(long threadId, String traceId) {
        Set<CancelTimeroutTask> set = threadCancelTimeoutMap.get(threadId);
        if (set != null) {
            set.forEach(item -> {
                // Only query-type tasks are picked here, and trace ids are compared ignoring case,
                // so "ABC" matches "abc". killCancelTask below picks tasks of every execute type.
                if (item.getExecuteType() == ExecuteType.executeQuery && item.getTraceId().equalsIgnoreCase(traceId)) {
                    TimeoutExecutor.submit(item);
                }
            });
        }
    }

    public synchronized void killCancelTask(long threadId, String traceId) {
        Set<CancelTimeroutTask> set = threadCancelTimeoutMap.get(threadId);
        if (set != null) {
            set.forEach(item -> {
                if (item.getTraceId().equalsIgnoreCase(traceId)) {
                    TimeoutExecutor.submit(item);
                }
            });
        }
    }

    /**
     * Returns an empty list while cancellation is disabled in TimeoutConfig. Otherwise it returns
     * a fixed-size list built over the array.
     */
    public List<Integer> getSupportedDbTypes() {
        if (!TimeoutConfig.isEnable()) {
            return Collections.EMPTY_LIST;
        }
        // database type codes that support timeout cancellation
        Integer[] types = {6, 5};
        return Arrays.asList(types);
    }

}
