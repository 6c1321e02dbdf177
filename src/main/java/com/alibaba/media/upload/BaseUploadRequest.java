/*
 * Abstract, serializable base of UploadRequest and the multipart requests, holding an UploadPolicy
 * and a dir and name of its own. The request's dir and name are stored apart from the policy's,
 * and nothing here keeps them equal.
 */
package com.alibaba.media.upload;

import java.io.Serializable;

/**
 * What every upload request carries: its policy and the target dir and name.
 *
 */
public abstract class BaseUploadRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    private UploadPolicy uploadPolicy;

    private String dir;

    private String name;

    public UploadPolicy getUploadPolicy() {
        return uploadPolicy;
    }

    public void setUploadPolicy(UploadPolicy uploadPolicy) {
        this.uploadPolicy = uploadPolicy;
    }

    public String getDir() {
        return dir;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
