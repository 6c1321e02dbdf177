/*
 * Serializable name and label pair, shaped like MultiScanResult.ScanResult. feedBack takes any
 * number of these as varargs, and neither field is checked.
 */
package com.alibaba.media.manage;

import java.io.Serializable;

/**
 * The corrected label of one scanned url or resource id.
 *
 */
public class PornFeedback implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;

    private String label;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
