/*
 * Serializable parameter bean for an encode job: input, output and watermark, each a
 * GlobalFileResource, plus two flags, a notify url, two template names, and seek and duration
 * values. Every setter stores its value unchanged, and nothing here checks that fields are set
 * together or at all.
 */
package com.alibaba.media.manage;

import java.io.Serializable;

/**
 * Encodes the input media into output, by template, with an optional watermark.
 *
 */
public class MediaEncodeRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Input and output may sit in different namespaces, since each GlobalFileResource carries its
     * own.
     */
    private GlobalFileResource input;

    private GlobalFileResource output;

    private GlobalFileResource watermark;

    /**
     * Both flags are primitive booleans, so an unset flag is false rather than absent.
     */
    private boolean usePreset;

    private boolean force;

    private String notifyUrl;

    private String encodeTemplate;

    private String watermarkTemplate;

    /**
     * seek and duration are plain strings, so their format is neither parsed nor checked here.
     */
    private String seek;

    private String duration;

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

    public GlobalFileResource getWatermark() {
        return watermark;
    }

    public void setWatermark(GlobalFileResource watermark) {
        this.watermark = watermark;
    }

    public boolean isUsePreset() {
        return usePreset;
    }

    public void setUsePreset(boolean usePreset) {
        this.usePreset = usePreset;
    }

    public boolean isForce() {
        return force;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    public String getNotifyUrl() {
        return notifyUrl;
    }

    public void setNotifyUrl(String notifyUrl) {
        this.notifyUrl = notifyUrl;
    }

    public String getEncodeTemplate() {
        return encodeTemplate;
    }

    public void setEncodeTemplate(String encodeTemplate) {
        this.encodeTemplate = encodeTemplate;
    }

    public String getWatermarkTemplate() {
        return watermarkTemplate;
    }

    public void setWatermarkTemplate(String watermarkTemplate) {
        this.watermarkTemplate = watermarkTemplate;
    }

    public String getSeek() {
        return seek;
    }

    public void setSeek(String seek) {
        this.seek = seek;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }
}
