package com.alibaba.media.upload;

/**
 * Opens a multipart upload.
 *
 */
public class MultipartInitRequest extends BaseUploadRequest {
    private static final long serialVersionUID = 1L;
}
