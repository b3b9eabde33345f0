/*
 * Plain bean for an embedding batch; the request fields and the answer vectors share this one
 * class.
 */
package kd.ai.gai.core.engine.message;

import java.util.List;

import kd.ai.gai.core.engine.Message;
import kd.ai.gai.core.enuz.LLM;

/**
 * One batch of document chunks sent for embedding (EmbeddingHandler). chunkIds and chunks are
 * parallel lists; the vectors come back in the same order. The message is cached under its task
 * id without the chunk texts until the model answers.
 */
public class EmbeddingMessage extends Message {

    private static final long serialVersionUID = 1L;

    private long repoId;
    private long fileId;
    /**
     * The model the batch goes to, as an LLM enum constant.
     */
    private LLM llm;
    /**
     * The key under which the batch is cached while the model works.
     */
    private String taskId;
    /**
     * chunkIds.get(i), chunks.get(i) and vectors.get(i) all belong to one chunk; for example,
     * three ids need three texts and, once answered, three vectors.
     */
    private List<Long> chunkIds;
    private List<String> chunks;
    /**
     * One float list per chunk; null until the answer is set.
     */
    private List<List<Float>> vectors;

    public long getRepoId() {
        return repoId;
    }

    public void setRepoId(long repoId) {
        this.repoId = repoId;
    }

    public long getFileId() {
        return fileId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    public LLM getLlm() {
        return llm;
    }

    public void setLlm(LLM llm) {
        this.llm = llm;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public List<Long> getChunkIds() {
        return chunkIds;
    }

    public void setChunkIds(List<Long> chunkIds) {
        this.chunkIds = chunkIds;
    }

    public List<String> getChunks() {
        return chunks;
    }

    public void setChunks(List<String> chunks) {
        this.chunks = chunks;
    }

    public List<List<Float>> getVectors() {
        return vectors;
    }

    public void setVectors(List<List<Float>> vectors) {
        this.vectors = vectors;
    }
}
