package com.alibaba.media.trace;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import libs.logging.org.apache.commons.logging.Log;
import libs.logging.org.apache.commons.logging.LogFactory;

/**
 * Upload trace: one open trace per calling thread, written as one "key=value;key=value" record at
 * info level when it finishes.
 *
 */
public class Reporter {

    private static final Log LOG = LogFactory.getLog(Reporter.class);

    private static final Reporter INSTANCE = new Reporter();

    /**
     * The upload operations that are timed.
     */
    public enum OP {
        UPLOAD, MULTIPART_INIT, MULTIPART_UPLOAD, MULTIPART_COMPLETE, MULTIPART_CANCEL
    }

    private final ThreadLocal<Map<String, String>> trace = new ThreadLocal<Map<String, String>>();

    private final ThreadLocal<Map<OP, Long>> entered = new ThreadLocal<Map<OP, Long>>();

    public static Reporter sharedInstance() {
        return INSTANCE;
    }

    /**
     * Opens this thread's trace under a new session id.
     */
    public void start() {
        trace.set(new LinkedHashMap<String, String>());
        entered.set(new LinkedHashMap<OP, Long>());
        addKV("sessionId", UUID.randomUUID().toString());
    }

    public String getSessionId() {
        return trace.get().get("sessionId");
    }

    public void enter(OP op) {
        entered.get().put(op, System.currentTimeMillis());
    }

    /**
     * Adds the milliseconds spent since enter(op).
     */
    public void release(OP op) {
        addKV(op.name(), String.valueOf(System.currentTimeMillis() - entered.get().get(op)));
    }

    public void addKV(String key, String value) {
        trace.get().put(key, value);
    }

    /**
     * Closes this thread's trace and writes its record.
     */
    public void finish(String requestId, String uploadId, String message, String code, long uploadSize) {
        addKV("requestId", requestId);
        addKV("uploadId", uploadId);
        addKV("message", message);
        addKV("code", code);
        addKV("uploadSize", String.valueOf(uploadSize));
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> kv : trace.get().entrySet()) {
            if (sb.length() > 0) {
                sb.append(";");
            }
            sb.append(kv.getKey()).append("=").append(kv.getValue());
        }
        trace.remove();
        entered.remove();
        LOG.info(sb.toString());
    }
}
