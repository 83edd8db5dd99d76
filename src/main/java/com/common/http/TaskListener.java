/*
 * Callbacks a request makes to its caller as it starts, ends or is canceled.
 */
package com.common.http;

public interface TaskListener {
    void taskStarted(TaskType type);

    void taskFinished(TaskType type, Object result, boolean isRecent);

    void taskIsCanceled(TaskType type);
}
