/*
 * Holds the SDK version string and the SDK type as interface constants.
 */
package com.alibaba.media;

/**
 * version info
 *
 */
public interface __Version__ {

    String SDK_VERSION = "1.2.7";
    String SDK_TYPE = "JAVA";
}
