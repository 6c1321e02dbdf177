package com.alibaba.media.utils;

import libs.fastjson.com.alibaba.fastjson.JSON;

/**
 * json util
 *
 */
public class JSONUtil {

    /**
     * Null instead of an exception for null, broken or mismatched JSON.
     */
    public static <T> T parseObjectQuitely(String json, Class<T> clazz) {
        try {
            return JSON.parseObject(json, clazz);
        } catch (Throwable t) {
            return null;
        }
    }
}
