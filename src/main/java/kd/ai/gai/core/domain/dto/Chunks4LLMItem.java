/*
 * Pairs a chunk id, its text and its title for serialisation with fastjson. The @JSONField names
 * rename two properties in both directions, while title keeps its own name.
 */
package kd.ai.gai.core.domain.dto;

import java.io.Serializable;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 交给大模型的知识片段：序列化为 {"doc_id":..,"content":..,"title":..}，与提示词中的示例键名一致。
 */
public class Chunks4LLMItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The JSON key is fixed by the annotation, so renaming the Java field leaves the key as
     * doc_id.
     */
    @JSONField(name = "doc_id")
    private Long chunkId;
    @JSONField(name = "content")
    private String chunk;
    private String title;

    public Chunks4LLMItem() {
    }

    public Chunks4LLMItem(Long chunkId, String chunk, String title) {
        this.chunkId = chunkId;
        this.chunk = chunk;
        this.title = title;
    }

    public Long getChunkId() {
        return chunkId;
    }

    public void setChunkId(Long chunkId) {
        this.chunkId = chunkId;
    }

    public String getChunk() {
        return chunk;
    }

    public void setChunk(String chunk) {
        this.chunk = chunk;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
