/*
 * Serializable bean of three strings, namespace, name and dir, each set and read as is. It reaches
 * a request through BaseUploadRequest.setUploadPolicy, and no code here checks it against the
 * request's own dir and name.
 */
package com.alibaba.media.upload;

import java.io.Serializable;

/**
 * The namespace, name and dir an upload is allowed to write.
 *
 */
public class UploadPolicy implements Serializable {
    private static final long serialVersionUID = 1L;

    private String namespace;

    private String name;

    private String dir;

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDir() {
        return dir;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }
}
