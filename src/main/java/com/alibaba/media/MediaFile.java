/*
 * Serializable bean for one stored file: its dir and name, the url it is served from, its MIME
 * type, its size and two dates. Values are stored exactly as set, and nothing here checks or
 * derives them.
 */
package com.alibaba.media;

import java.io.Serializable;
import java.util.Date;

/**
 * A stored file and where it is served.
 *
 */
public class MediaFile implements Serializable {
    private static final long serialVersionUID = 1L;

    private String dir;

    private String name;

    private String url;

    private String mimeType;

    /**
     * A primitive long, so a size that was never set reads as 0 rather than null.
     */
    private long size;

    /**
     * Date setters keep the caller's object, not a copy.
     */
    private Date createDate;

    private Date modifyDate;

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

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Date getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }
}
