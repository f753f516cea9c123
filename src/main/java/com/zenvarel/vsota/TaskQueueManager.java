/*
 * Holds pending update tasks in a process-wide bounded queue and lets a single consumer through
 * using a busy flag. A task is added once per messageId and stays at the head while it runs,
 * because take peeks and never removes. It leaves only through removeFromQueue, which also clears
 * the flag. take blocks on notEmpty until the queue has a task and the flag is false; both add and
 * clearing the flag signal it.
 */
package com.zenvarel.vsota;

import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class TaskQueueManager {

    private static TaskQueueManager instance = null;

    private static final ReentrantLock handleLock = new ReentrantLock();
    /**
     * Every signal is sent while holding handleLock, as Condition requires.
     */
    private static final Condition notEmpty = handleLock.newCondition();
    public static Object queueLock = new Object();
    private Object runningLockGuard = new Object();
    private boolean taskRunningLock;

    private final ArrayBlockingQueue<TMSUpdateService.Task> taskQueue;

    public static synchronized TaskQueueManager getInstance() {
        if (instance == null) {
            instance = new TaskQueueManager();
        }
        return instance;
    }

    private TaskQueueManager() {
        // Capacity 128. ArrayBlockingQueue.add throws IllegalStateException when full, and callers
        // catch that exception.
        taskQueue = new ArrayBlockingQueue<>(128);
    }

    public boolean isTaskRunningLock() {
        return taskRunningLock;
    }

    public void setTaskRunningLock(boolean input) {
        synchronized (runningLockGuard) {
            LogUtils.i("setTaskRunningLock -> " + input);
            this.taskRunningLock = input;
            if (!input) {
                LogUtils.i("===>consumeTask, notify...");
                handleLock.lock();
                try {
                    notEmpty.signal();
                } finally {
                    handleLock.unlock();
                }
            }
        }
    }

    public void add(TMSUpdateService.Task task) {
        synchronized (queueLock) {
            // contains uses Task.equals, so a second task with a queued messageId is silently
            // skipped.
            if (taskQueue != null && !taskQueue.contains(task)) {
                LogUtils.i("add task to task queue manager: " + task);
                handleLock.lock();
                try {
                    taskQueue.add(task);
                    notEmpty.signal();
                } finally {
                    handleLock.unlock();
                }
            }
        }
    }

    public void removeFromQueue(TMSUpdateService.Task task) {
        LogUtils.d("===> removeFromQueue");
        synchronized (queueLock) {
            if (task == null || taskQueue == null || !taskQueue.contains(task)) {
                LogUtils.i("Task: " + task + " not in queue when remove");
            } else {
                LogUtils.d("====>removeFromQueue, remove -> " + task);
                taskQueue.remove(task);
                LogUtils.d("====>removeFromQueue, current task size -> " + taskQueue.size());
            }
            setTaskRunningLock(false);
        }
    }

    public TMSUpdateService.Task take() {
        try {
            handleLock.lockInterruptibly();
            // A loop rather than an if, because a signal from clearing the flag can arrive while
            // the queue is empty, and await may also wake spuriously.
            while (isEmpty() || isTaskRunningLock()) {
                LogUtils.i("===>consumeTask, wait...");
                LogUtils.i("===>consumeTask, wait reason: " + (isEmpty() ? "task list empty" : "task running locked"));
                notEmpty.await();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            // lockInterruptibly can throw before the lock is held, so unlock runs only if it is
            // held.
            if (handleLock.isHeldByCurrentThread()) {
                handleLock.unlock();
            }
        }

        // peek leaves the task queued. An interrupt during the wait also reaches this line,
        // returning the head or null.
        return isEmpty() ? null : taskQueue.peek();
    }

    public boolean isEmpty() {
        return Objects.isNull(taskQueue) || taskQueue.isEmpty();
    }

}
