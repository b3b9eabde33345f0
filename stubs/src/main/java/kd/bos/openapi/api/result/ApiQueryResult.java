// Part of the host stand-in (kd.bos.openapi): the answer data of a query: one page of rows with
// paging and the filter used.
package kd.bos.openapi.api.result;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ApiQueryResult extends ApiServiceResult {
    private static final long serialVersionUID = 1L;

    private List<Map<String, Object>> rows = new ArrayList<>();
    private int pageSize;
    private int pageNo;
    private int totalCount;
    private boolean lastPage;
    private String filter = "";

    public List<Map<String, Object>> getRows() {
        return rows;
    }

    public void setRows(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public boolean isLastPage() {
        return lastPage;
    }

    public void setLastPage(boolean lastPage) {
        this.lastPage = lastPage;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }
}
