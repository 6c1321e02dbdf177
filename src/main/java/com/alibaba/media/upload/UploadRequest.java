package com.alibaba.media.upload;

/**
 * A whole file in one request.
 *
 */
public class UploadRequest extends BaseUploadRequest {
    private static final long serialVersionUID = 1L;
}
