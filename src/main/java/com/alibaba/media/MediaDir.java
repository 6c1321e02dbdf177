/*
 * Serializable bean for one folder: a dir and a name plus creation and modification dates, each
 * set and read as is with no checks.
 */
package com.alibaba.media;

import java.io.Serializable;
import java.util.Date;

/**
 * A folder in the namespace.
 *
 */
public class MediaDir implements Serializable {
    private static final long serialVersionUID = 1L;

    private String dir;

    private String name;

    /**
     * Setters keep the caller's Date object rather than a copy, so changing that Date later
     * changes this bean too.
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
