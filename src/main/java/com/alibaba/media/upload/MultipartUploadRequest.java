/*
 * Adds id and uploadId strings to BaseUploadRequest, the same pair the complete and cancel
 * requests carry; neither is checked here.
 */
package com.alibaba.media.upload;

/**
 * One part of an open multipart upload.
 *
 */
public class MultipartUploadRequest extends BaseUploadRequest {
    private static final long serialVersionUID = 1L;

    private String id;

    private String uploadId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUploadId() {
        return uploadId;
    }

    public void setUploadId(String uploadId) {
        this.uploadId = uploadId;
    }
}
