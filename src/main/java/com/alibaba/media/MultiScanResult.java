package com.alibaba.media;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Verdicts of one scan: an entry per scanned url or resource id, in the order they were sent.
 *
 */
public class MultiScanResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<ScanResult> result = new ArrayList<ScanResult>();

    public List<ScanResult> getResult() {
        return result;
    }

    public void setResult(List<ScanResult> result) {
        this.result = result;
    }

    /**
     * The scanned url or resource id, and its label.
     */
    static public class ScanResult implements Serializable {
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
}
