/*
 * Runs a loop that tracks the pending timeout task of each session in a DelayQueue and hands due
 * tasks to an eight-thread pool. addTask does one of three things: it queues a new task, replaces
 * a queued one when the new time is earlier, or records a later time in a side map. When a queued
 * task comes due, run checks that side map and re-queues the task at the recorded time instead of
 * executing it. The loop stops only when its thread is interrupted.
 */
package com.fr.web.session;

import com.fr.concurrent.NamedThreadFactory;
import com.fr.module.ModuleContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.ExecutorService;

public class ExecuteCheckSessionTask implements Runnable {

    private final DelayQueue<CheckSessionTimeOutTask> queue;

    /**
     * Maps a session ID to the due time of the task now in the queue; an entry means a task for
     * that session is queued.
     */
    private final Map<String, Long> toExecuteTaskMap;

    /**
     * Maps a session ID to a later due time requested while a task was already queued; it is
     * applied when that task comes due.
     */
    private final Map<String, Long> toUpdateTaskMap;

    private ExecutorService executorService = ModuleContext.getExecutor().newFixedThreadPool(8, new NamedThreadFactory("ExecuteCheckSessionTask"));


    public ExecuteCheckSessionTask() {
        this.queue = new DelayQueue<>();
        this.toExecuteTaskMap = new ConcurrentHashMap<>();
        this.toUpdateTaskMap = new ConcurrentHashMap<>();
    }

    public void addTask(CheckSessionTimeOutTask task) {

        long time = task.getExecuteTime();
        Long oldTime = toExecuteTaskMap.get(task.getSessionID());

        if (oldTime == null) {
            synchronized (toExecuteTaskMap) {
                oldTime = toExecuteTaskMap.get(task.getSessionID());
                // Checked again under the lock, so two callers racing on a new session queue only
                // one task.
                if (oldTime == null) {
                    //进入待执行队列
                    toExecuteTaskMap.put(task.getSessionID(), task.getExecuteTime());
                    queue.offer(task);
                }
            }
            if (oldTime == null) {
                return;
            }
        }

        // Equal times go to the later branch. For example, with a task queued for 1000 ms, a call
        // for 5000 ms stores 5000 in the update map; at 1000 ms, run finds that value and
        // re-queues the task for 5000 ms.
        if (time < oldTime) {
            //新的执行时间更早，替换队列中的旧任务
            synchronized (toExecuteTaskMap) {
                toExecuteTaskMap.put(task.getSessionID(), task.getExecuteTime());
            }
            synchronized (toUpdateTaskMap) {
                //删除更新map中的该任务执行时间
                toUpdateTaskMap.remove(task.getSessionID());
            }
            //删除旧任务
            queue.remove(task);
            // The remove above matches by session ID, so the older queued task is dropped before
            // the earlier one is added.
            queue.offer(task);
        } else {
            synchronized (toUpdateTaskMap) {
                //新的执行时间更晚，旧任务到期时按新时间重新入队
                toUpdateTaskMap.put(task.getSessionID(), task.getExecuteTime());
            }
        }
    }

    @Override
    public void run() {
        boolean end = false;
        do {
            try {
                CheckSessionTimeOutTask task = queue.take();
                // A non-null value means a later time was requested after this task was queued.
                Long newTime = toUpdateTaskMap.get(task.getSessionID());
                //等于自上次执行添加以来是没有更新过的
                if (newTime == null) {
                    synchronized (toExecuteTaskMap) {
                        toExecuteTaskMap.remove(task.getSessionID());
                    }
                    // The map entry is removed before submitting, so an addTask arriving now
                    // starts a fresh task rather than postponing this one.
                    executorService.submit(task);
                } else {
                    //删除更新Map的这个sessionID任务对应的key
                    synchronized (toUpdateTaskMap) {
                        toUpdateTaskMap.remove(task.getSessionID());
                    }

                    synchronized (toExecuteTaskMap) {
                        toExecuteTaskMap.put(task.getSessionID(), newTime);
                    }
                    //已经更新过的设置新执行时间重新加入
                    task.setExecuteTime(newTime);
                    queue.offer(task);
                }
            } catch (InterruptedException e) {
                // Interruption is the only way out of the loop; other errors are swallowed so that
                // later sessions still time out.
                end = true;
            }catch (Throwable e){
                //忽略其他异常，避免delay任务无法继续执行
            }
        }while(!end);
    }
}
