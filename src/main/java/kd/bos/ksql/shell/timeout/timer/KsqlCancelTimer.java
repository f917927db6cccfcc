/*
 * Runs a daemon loop that fires timeout-cancel tasks at their deadlines from a priority queue
 * ordered by nextExecutionTime. The queue object is both the lock and the wait/notify monitor
 * shared by schedule, cancelTask and run.
 */
package kd.bos.ksql.shell.timeout.timer;

import java.util.Comparator;
import java.util.PriorityQueue;

import kd.bos.ksql.shell.timeout.timetask.CancelTimeroutTask;

public class KsqlCancelTimer extends Thread{
    private volatile PriorityQueue<CancelTimeroutTask> taskQueue = new PriorityQueue<>(Comparator.comparing(cancelTask-> cancelTask.getNextExecutionTime()));

    public KsqlCancelTimer(String name) {
        super(name);
    }

    public void schedule(CancelTimeroutTask cancelTask, long seconds) {
        synchronized (taskQueue) {
            // Example: seconds 30 at a current time of 1000 ms gives a deadline of 31000 ms.
            cancelTask.setNextExecutionTime(System.currentTimeMillis()+seconds * 1000);
            taskQueue.add(cancelTask);
            // The loop is woken only when the new task becomes the head; otherwise its current
            // wait already ends at an earlier deadline.
            if (taskQueue.peek() == cancelTask) {
                taskQueue.notify();
            }
        }

    }

    public void cancelTask(CancelTimeroutTask cancelTask) {
        synchronized (taskQueue) {
            taskQueue.remove(cancelTask);
            cancelTask.cancel();
        }
    }

    @Override
    public void run() {
        while (true) {
            try {
                synchronized (taskQueue) {
                    if (taskQueue.isEmpty()) {
                        // The wait is timed so the loop rechecks the queue even if no notify
                        // arrives.
                        taskQueue.wait(10_000);
                        continue;
                    }

                    CancelTimeroutTask cancelTask = taskQueue.peek();
                    if (cancelTask == null) {
                        continue;
                    }
                    // Cancelled tasks are removed lazily once they reach the head.
                    if (cancelTask.isCanceled()) {
                        taskQueue.remove(cancelTask);
                        continue;
                    }
                    // 未到期则等待，到期则出队并执行任务
                    long timeLeast = cancelTask.getNextExecutionTime() - System.currentTimeMillis();
                    if (timeLeast > 0) {
                        // A notify from schedule can end this wait early; the loop then reads the
                        // head again.
                        taskQueue.wait(timeLeast);
                    }else{
                        taskQueue.poll();
                        // run only starts a worker thread, so the lock is held only briefly while
                        // a task fires.
                        cancelTask.run();
                    }
                }

            } catch (InterruptedException ignore) {
            }
        }
    }
}
