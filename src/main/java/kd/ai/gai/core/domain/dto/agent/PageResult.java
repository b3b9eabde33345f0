/*
 * Returns one page of items together with whether another page exists and any extra option
 * strings.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 分页结果：本页数据、是否还有下一页，以及附带的选项（如会话标签）。
 */
public class PageResult<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * list starts empty and hasMore starts FALSE, so an untouched result reads as an empty last
     * page; options stays null until set.
     */
    private List<T> list = new ArrayList<>();
    private Boolean hasMore = Boolean.FALSE;
    private List<String> options;

    public PageResult() {
    }

    public List<T> getList() {
        return list;
    }

    public void setList(List<T> list) {
        this.list = list;
    }

    public Boolean getHasMore() {
        return hasMore;
    }

    public void setHasMore(Boolean hasMore) {
        this.hasMore = hasMore;
    }

    public List<String> getOptions() {
        return options;
    }

    public void setOptions(List<String> options) {
        this.options = options;
    }
}
