/*
 * Serializable bean for one cited knowledge source, holding its title, source, link, file id and
 * order plus a nested list of ChunkItem entries, each with a chunk id, chunk order and page.
 * Readers can iterate chunkItems without a null check because both the field initializer and the
 * setter keep a list in place.
 */
package kd.ai.gai.core.domain.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 大模型回答中引用到的一个知识来源：标题、来源类型（doc、bill、code，其它为外部知识链接）、链接、
 * 文件 id、序号，以及其中被引用的片段（片段 id、片段序号即上标、页码）。
 * Carried as JSON between handlers (Jackson and fastjson), so it is a plain bean; chunkItems is
 * never null.
 */
public class KnowledgeCitationData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String title;
    private String source;
    private String linkUrl;
    /**
     * Primitive, so an unset file id reads as 0 rather than null.
     */
    private long fileId;
    private int order;
    private List<ChunkItem> chunkItems = new ArrayList<>();

    public KnowledgeCitationData() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public long getFileId() {
        return fileId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    /**
     * Returns the live list, so adding to it changes this object.
     */
    public List<ChunkItem> getChunkItems() {
        return chunkItems;
    }

    public void setChunkItems(List<ChunkItem> chunkItems) {
        // A null argument is swapped for a new empty list; a non-null list is kept by reference,
        // so later changes by the caller show here.
        this.chunkItems = chunkItems == null ? new ArrayList<>() : chunkItems;
    }

    /**
     * 被引用的一个片段：片段 id、片段序号（上标）与页码。
     */
    public static class ChunkItem implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Boxed, so a chunk id can be null while chunkOrder and page default to 0.
         */
        private Long chunkId;
        private int chunkOrder;
        private int page;

        public ChunkItem() {
        }

        /**
         * Sets all three fields in the order id, chunk order, page.
         */
        public ChunkItem(Long chunkId, int chunkOrder, int page) {
            this.chunkId = chunkId;
            this.chunkOrder = chunkOrder;
            this.page = page;
        }

        public Long getChunkId() {
            return chunkId;
        }

        public void setChunkId(Long chunkId) {
            this.chunkId = chunkId;
        }

        public int getChunkOrder() {
            return chunkOrder;
        }

        public void setChunkOrder(int chunkOrder) {
            this.chunkOrder = chunkOrder;
        }

        public int getPage() {
            return page;
        }

        public void setPage(int page) {
            this.page = page;
        }
    }
}
