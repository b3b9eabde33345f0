/*
 * Holds one cited chunk by its superscript order, its text and its page, and is used by both
 * APIReferenceData and ContextData.Item.
 */
package kd.ai.gai.core.domain.vo;

import java.io.Serializable;

/**
 * 被引用的知识片段（上标）：上标序号、片段内容与所在页码。
 */
public class ChunkData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Order and page are boxed Integer, so a chunk without page information stays null instead of
     * 0.
     */
    private Integer order;
    private String chunk;
    private Integer page;

    public ChunkData() {
    }

    public ChunkData(Integer order, String chunk, Integer page) {
        this.order = order;
        this.chunk = chunk;
        this.page = page;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public String getChunk() {
        return chunk;
    }

    public void setChunk(String chunk) {
        this.chunk = chunk;
    }

    public Integer getPage() {
        return page;
    }

    public void setPage(Integer page) {
        this.page = page;
    }
}
