/*
 * An ArrayList holding one page of items, plus a page number, page size and total count fixed at
 * construction. These three have no setters and are not checked against the list's own size.
 */
package com.alibaba.media.common;

import java.util.ArrayList;

/**
 * One page of a listing, with its place in the whole.
 *
 */
public class PagedList<T> extends ArrayList<T> {
    private static final long serialVersionUID = 1L;

    private int page;

    private int pageSize;

    private int totalCount;

    public PagedList(int page, int pageSize, int totalCount) {
        this.page = page;
        this.pageSize = pageSize;
        this.totalCount = totalCount;
    }

    public int getPage() {
        return page;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getTotalCount() {
        return totalCount;
    }
}
