/*
 * Carries one batch of structured-knowledge texts to be embedded for a repository, along with the
 * embedding model and a task id. Each StructuredContent pairs a text with its row id and field
 * key. The vector at position i can therefore be stored against the row and field of
 * contents.get(i).
 */
package kd.ai.gai.core.engine.message;

import java.io.Serializable;
import java.util.List;

import kd.ai.gai.core.engine.Message;
import kd.ai.gai.core.enuz.LLM;

/**
 * A batch of structured knowledge (row fields) sent for embedding: each content is one field
 * value of one data row, and the vectors come back in the order of contents.
 */
public class StructuredEmbeddingMessage extends Message {

    private static final long serialVersionUID = 1L;

    private long repoId;
    private LLM llm;
    private String taskId;
    /**
     * Only position links a returned vector to its row and field, so reordering this list breaks
     * that match.
     */
    private List<StructuredContent> contents;

    /**
     * One field of one row: the row id, the field and the text to embed.
     */
    public static class StructuredContent implements Serializable {

        private static final long serialVersionUID = 1L;

        private String dataId;
        private String fieldKey;
        private String content;

        public StructuredContent() {
        }

        public StructuredContent(String dataId, String fieldKey, String content) {
            this.dataId = dataId;
            this.fieldKey = fieldKey;
            this.content = content;
        }

        public String getDataId() {
            return dataId;
        }

        public void setDataId(String dataId) {
            this.dataId = dataId;
        }

        public String getFieldKey() {
            return fieldKey;
        }

        public void setFieldKey(String fieldKey) {
            this.fieldKey = fieldKey;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }
    }

    public long getRepoId() {
        return repoId;
    }

    public void setRepoId(long repoId) {
        this.repoId = repoId;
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

    public List<StructuredContent> getContents() {
        return contents;
    }

    public void setContents(List<StructuredContent> contents) {
        this.contents = contents;
    }
}
