/*
 * Serializable pair of a task id and a status, both plain strings; the status is stored as
 * received, and no fixed set of values is checked here.
 */
package com.alibaba.media.manage;

import java.io.Serializable;

/**
 * A media encode task and its status.
 *
 */
public class MediaEncodeTask implements Serializable {
    private static final long serialVersionUID = 1L;

    private String taskId;

    private String status;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
