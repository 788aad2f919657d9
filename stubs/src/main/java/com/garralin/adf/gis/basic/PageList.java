package com.garralin.adf.gis.basic;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the platform's page of results: the rows of one page (list) and the count of all
 * rows (total); serialised to the web client as {"list": [...], "total": n}.
 */
public class PageList<T> {
    private List<T> list = new ArrayList<>();
    private Long total = 0L;

    public PageList() {
    }

    public PageList(List<T> list, Long total) {
        this.list = list;
        this.total = total;
    }

    public List<T> getList() {
        return list;
    }

    public void setList(List<T> list) {
        this.list = list;
    }

    public Long getTotal() {
        return total;
    }

    public void setTotal(Long total) {
        this.total = total;
    }
}
