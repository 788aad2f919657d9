/*
 * Extends the library page list, built from values and a total count, with a replysize count; T
 * only types the constructor's list, since PageList is extended raw.
 */
package com.garralin.imagedb.apply.dto;

import com.garralin.adf.gis.basic.PageList;

import java.util.List;

public class RequirementPageList<T> extends PageList {
    protected Long replysize;

    public RequirementPageList(List<T> values, Long count, Long replysize) {
        super(values, count);
        this.replysize = replysize;
    }

    public Long getReplysize() {
        return replysize;
    }

    public void setReplysize(Long replysize) {
        this.replysize = replysize;
    }
}
