/*
 * Collects the filters for one page of sessions. The page size starts at -1 and the other fields
 * start null, so an untouched query asks for every session, with no keyword, last id or tag
 * filter.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.io.Serializable;
import java.util.List;

/**
 * 会话分页查询条件：关键字、每页条数（-1 为全部）、上一页最后一条的 id、标签过滤。
 */
public class ChatSessionPageQuery implements Serializable {

    private static final long serialVersionUID = 1L;

    private String searchKey;
    private int pageSize = -1;
    /**
     * Boxed Long, so it is null when no last id has been given.
     */
    private Long lasId;
    private List<String> tagList;

    public ChatSessionPageQuery() {
    }

    public String getSearchKey() {
        return searchKey;
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public Long getLasId() {
        return lasId;
    }

    public void setLasId(Long lasId) {
        this.lasId = lasId;
    }

    public List<String> getTagList() {
        return tagList;
    }

    public void setTagList(List<String> tagList) {
        this.tagList = tagList;
    }
}
