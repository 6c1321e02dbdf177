/*
 * Declares the manage operations as methods that each return a Result whose data type is the
 * payload: Boolean for the exists checks, a PagedList for listings, MultiScanResult for scans and
 * Void where only the status matters. mediaEncode and snapshot return a String, and
 * getMediaEncodeResult and getSnapshotResult each take a String id.
 */
package com.alibaba.media.manage;

import com.alibaba.media.MediaDir;
import com.alibaba.media.MediaFile;
import com.alibaba.media.MultiScanResult;
import com.alibaba.media.Result;
import com.alibaba.media.common.PagedList;

/**
 * Manage API of the media service: files, folders, fetch, media processing and scans.
 *
 */
public interface ManageClient {

    Result<Boolean> existsFile(String dir, String name);

    Result<PagedList<MediaFile>> listFiles(String dir, int page, int pageSize);

    Result<MediaFile> getFile(String dir, String name);

    Result<Void> deleteFile(String dir, String name);

    Result<Void> createDir(String dir);

    Result<Boolean> existsDir(String dir);

    Result<PagedList<MediaDir>> listDirs(String dir, int page, int pageSize);

    Result<Void> deleteDir(String dir);

    Result<String> mediaEncode(MediaEncodeRequest request);

    Result<MediaEncodeTask> getMediaEncodeResult(String mediaEncodeTaskId);

    /**
     * Since GlobalFileResource extends FileResource, passing GlobalFileResource arguments selects
     * the more specific GlobalFileResource overload below, not this one.
     */
    Result<MultiScanResult> scanPorn(FileResource... resources);

    Result<MultiScanResult> scanAdvertising(FileResource... resources);

    Result<MultiScanResult> scanPorn(GlobalFileResource... resources);

    Result<MultiScanResult> scanAdvertising(GlobalFileResource... resources);

    Result<Void> feedBack(PornFeedback... feedbacks);

    Result<String> snapshot(SnapshotRequest request);

    Result<Void> getSnapshotResult(String taskId);

    /**
     * from is a source location string; the example passes a local file URI here.
     */
    Result<Void> fetch(String from, GlobalFileResource to);

    Result<Void> asyncFetch(String from, GlobalFileResource to);

    /**
     * A CDN download url for uri, signed with signedKey and valid for expired seconds.
     */
    Result<String> generateSignedUrl(String domain, String uri, String signedKey, Long expired);
}
