/*
 * Builds a paged dataset response: the Response body holds the page's items, and two extra fields
 * carry the total count and a map of counts per integer type key.
 */
package com.garralin.imagedb.api.action.dataset;

import com.garralin.adf.dms.common.web.Response;
import com.garralin.adf.dms.datasource.dto.DatasetPageList;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;
import java.util.Map;

public class ResponseDatasetList<T> extends Response<List<T>> {

    @ApiModelProperty("总数")
    protected Integer total;

    @ApiModelProperty("各类型数量")
    protected Map<Integer, Integer> typeCounts;

    /**
     * Starts with code C200; the body, total and type counts stay null until they are set.
     */
    public ResponseDatasetList() {
        super(Response.C200);
    }

    public ResponseDatasetList(int errCode, String msg, List<T> body, Integer total, Map<Integer, Integer> typeCounts) {
        super(errCode, msg, body);
        this.total = total;
        this.typeCounts = typeCounts;
    }

    public static <T> ResponseDatasetList<T> ok(DatasetPageList datasetPageList) {
        // A null page still yields a C200 response, with total 0 and both the body and the counts
        // null.
        if (datasetPageList == null) {
            return new ResponseDatasetList<>(Response.C200, null, null, 0, null);
        }
        // If the page has a null total, the response total stays null rather than becoming 0 as in
        // the null-page case.
        return new ResponseDatasetList(Response.C200, null, datasetPageList.getList(), datasetPageList.getTotal() == null ? null : datasetPageList.getTotal().intValue(), datasetPageList.getTypeCounts());

    }

    public Integer getTotal() {
        return total;
    }

    public void setTotal(Integer total) {
        this.total = total;
    }

    public Map<Integer, Integer> getTypeCounts() {
        return typeCounts;
    }

    public void setTypeCounts(Map<Integer, Integer> typeCounts) {
        this.typeCounts = typeCounts;
    }
}
