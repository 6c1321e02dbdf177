package com.alibaba.media.trace;

/**
 * Outcome codes of a traced upload.
 *
 */
public enum Code {
    /**
     * The request could not be made.
     */
    LOCAL_ERROR("LocalError"),
    /**
     * Followed by the HTTP status of the reply.
     */
    REMOTE_PREFIX("Remote");

    public final String value;

    Code(String value) {
        this.value = value;
    }
}
