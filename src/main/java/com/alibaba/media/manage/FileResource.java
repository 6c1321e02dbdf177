/*
 * Immutable dir and name pair, set once in the constructor without checks; GlobalFileResource
 * extends it to add a namespace.
 */
package com.alibaba.media.manage;

import java.io.Serializable;

/**
 * A file of the configured namespace.
 *
 */
public class FileResource implements Serializable {
    private static final long serialVersionUID = 1L;

    private String dir;

    private String name;

    public FileResource(String dir, String name) {
        this.dir = dir;
        this.name = name;
    }

    public String getDir() {
        return dir;
    }

    public String getName() {
        return name;
    }
}
