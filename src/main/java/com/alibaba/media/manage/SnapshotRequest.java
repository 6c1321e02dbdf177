/*
 * Serializable parameter bean for a snapshot job. Input and output are GlobalFileResource values,
 * so each names its own namespace, while time and notifyUrl are strings; setters store values
 * unchanged.
 */
package com.alibaba.media.manage;

import java.io.Serializable;

/**
 * Takes a picture of the input video at time and stores it as output.
 *
 */
public class SnapshotRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    private GlobalFileResource input;

    private GlobalFileResource output;

    /**
     * Kept as a string, so its format is not parsed or checked here.
     */
    private String time;

    private String notifyUrl;

    public GlobalFileResource getInput() {
        return input;
    }

    public void setInput(GlobalFileResource input) {
        this.input = input;
    }

    public GlobalFileResource getOutput() {
        return output;
    }

    public void setOutput(GlobalFileResource output) {
        this.output = output;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getNotifyUrl() {
        return notifyUrl;
    }

    public void setNotifyUrl(String notifyUrl) {
        this.notifyUrl = notifyUrl;
    }
}
