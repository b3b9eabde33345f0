/*
 * Describes a page request that pages by cursor rather than by page number: the next page starts
 * after lasId.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.io.Serializable;
import java.util.List;

/**
 * 分页查询条件：关键字、每页条数（null 或 -1 为全部）、上一页最后一条的 id、限定的 id 列表。
 */
public class PageQuery implements Serializable {

    private static final long serialVersionUID = 1L;

    private String searchKey;
    /**
     * Starts at -1, which like null means no page limit, so a query built without setPageSize
     * returns everything.
     */
    private Integer pageSize = -1;
    /**
     * Null by default, as on a first request that has no previous page.
     */
    private Long lasId;
    private List<Long> idList;

    public PageQuery() {
    }

    public String getSearchKey() {
        return searchKey;
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }

    public Long getLasId() {
        return lasId;
    }

    public void setLasId(Long lasId) {
        this.lasId = lasId;
    }

    public List<Long> getIdList() {
        return idList;
    }

    public void setIdList(List<Long> idList) {
        this.idList = idList;
    }
}
