/*
 * A FileResource that also names its namespace, and can turn all three into one resource id
 * string.
 */
package com.alibaba.media.manage;

import com.alibaba.media.common.EncodeUtil;

import java.util.Arrays;

import libs.fastjson.com.alibaba.fastjson.JSON;

/**
 * A file of any namespace.
 *
 */
public class GlobalFileResource extends FileResource {
    private static final long serialVersionUID = 1L;

    private String namespace;

    public GlobalFileResource(String namespace, String dir, String name) {
        super(dir, name);
        this.namespace = namespace;
    }

    public String getNamespace() {
        return namespace;
    }

    /**
     * URL-safe Base64 of the JSON array [namespace, dir, name].
     */
    public String toResourceId() {
        // For namespace ns, dir /a and name b.txt the JSON is ["ns","/a","b.txt"], which is then
        // URL-safe Base64 encoded.
        return EncodeUtil.encodeWithURLSafeBase64(JSON.toJSONString(Arrays.asList(namespace, getDir(), getName())));
    }
}
