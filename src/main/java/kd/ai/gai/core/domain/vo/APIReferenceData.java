/*
 * Describes one reference returned to an API caller: its order, title, source kind, link and file
 * id, plus the chunks cited from it. The chunk list starts as an empty ArrayList, so getChunks
 * never returns null on a new instance unless setChunks is given null.
 */
package kd.ai.gai.core.domain.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 通过 API 对话时返回给调用方的一条引用：序号、标题、来源（doc/bill/code/other）、链接、文件 id，
 * 以及被引用的片段（上标序号、内容、页码）。
 */
public class APIReferenceData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The order is primitive, so an unset order reads as 0.
     */
    private int order;
    private String title;
    private String source;
    private String url;
    /**
     * The file id is held as a String, while repository ids elsewhere are numbers, so convert when
     * matching the two.
     */
    private String fileId;
    /**
     * Appending to the list returned by getChunks changes this object directly, because the getter
     * hands back the field itself.
     */
    private List<ChunkData> chunks = new ArrayList<>();

    public APIReferenceData() {
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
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

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public List<ChunkData> getChunks() {
        return chunks;
    }

    public void setChunks(List<ChunkData> chunks) {
        this.chunks = chunks;
    }
}
