/*
 * Wraps a page of rows and its total count, as held by PageList, together with a count of replies
 * to the requirements in the page.
 */
package com.garralin.imagedb.dataset.dto;

import com.garralin.adf.gis.basic.PageList;

import java.util.List;

/**
 * @Description 影像需求分页结果
 */
public class RequirementPageList<T> extends PageList {
    //需求上回复项数量
    protected Long replysize;

    /**
     * The list and total go to PageList, and only replysize is kept here.
     */
    public RequirementPageList(List<T> list, Long total, Long replysize) {
        super(list, total);
        this.replysize = replysize;
    }

    public Long getReplysize() {
        return replysize;
    }

    public void setReplysize(Long replysize) {
        this.replysize = replysize;
    }
}
