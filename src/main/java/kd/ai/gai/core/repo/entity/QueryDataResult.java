/*
 * Generic in the payload type, so the same paging envelope can carry any kind of exported data.
 */
package kd.ai.gai.core.repo.entity;

import java.io.Serializable;

/**
 * One page of an export: the data, the page size, the row offset it starts at and the total
 * number of rows.
 */
public class QueryDataResult<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * All numbers are boxed and start out null; nothing here checks that they agree with the size
     * of data.
     */
    private Long totalNum;
    private Long pageSize;
    private Long startNum;
    private T data;

    public Long getTotalNum() {
        return totalNum;
    }

    public void setTotalNum(Long totalNum) {
        this.totalNum = totalNum;
    }

    public Long getPageSize() {
        return pageSize;
    }

    public void setPageSize(Long pageSize) {
        this.pageSize = pageSize;
    }

    public Long getStartNum() {
        return startNum;
    }

    public void setStartNum(Long startNum) {
        this.startNum = startNum;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
