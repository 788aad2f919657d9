/*
 * Adds a datasize count to a PageList: the list and total go to the parent constructor, and
 * datasize is stored separately, unchecked and possibly null.
 */
package com.garralin.imagedb.dataset.dto;

import com.garralin.adf.gis.basic.PageList;

import java.util.List;

/**
 * 分页列表，额外保存数据数量
 */
public class ImgPageList<T> extends PageList {

    protected Integer datasize;

    public ImgPageList(List<T> list, Long total, Integer datasize) {
        super(list, total);
        this.datasize = datasize;
    }


    public Integer getDatasize() {
        return datasize;
    }

    public void setDatasize(Integer datasize) {
        this.datasize = datasize;
    }
}
