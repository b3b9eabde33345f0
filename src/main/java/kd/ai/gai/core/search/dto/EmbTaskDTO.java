/*
 * Groups the EmbContent entries sent to the embedding model in one request, together with the repo
 * and the LLM they belong to. taskId stays null while the task is being assembled. The constructor
 * keeps the list reference it is given, while EmbTaskDTOBuilder copies the list when contentList
 * is called.
 */
package kd.ai.gai.core.search.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.enuz.LLM;

/**
 * An embedding task of a structured knowledge base: the contents sent in one request and, once
 * submitted, the task id the model gateway returned for them.
 */
public class EmbTaskDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String taskId;
    private Long repoId;
    private String repoName;
    private LLM llm;
    /**
     * Shared by reference when set through the constructor or the setter. The EmbContent elements
     * themselves are never copied, so vectors written into them later are visible through this
     * task.
     */
    private List<EmbContent> contentList;

    public EmbTaskDTO() {
    }

    public EmbTaskDTO(String taskId, Long repoId, String repoName, LLM llm, List<EmbContent> contentList) {
        this.taskId = taskId;
        this.repoId = repoId;
        this.repoName = repoName;
        this.llm = llm;
        this.contentList = contentList;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public Long getRepoId() {
        return repoId;
    }

    public void setRepoId(Long repoId) {
        this.repoId = repoId;
    }

    public String getRepoName() {
        return repoName;
    }

    public void setRepoName(String repoName) {
        this.repoName = repoName;
    }

    public LLM getLlm() {
        return llm;
    }

    public void setLlm(LLM llm) {
        this.llm = llm;
    }

    public List<EmbContent> getContentList() {
        return contentList;
    }

    public void setContentList(List<EmbContent> contentList) {
        this.contentList = contentList;
    }

    /**
     * Logs the content count only, not the contents.
     */
    @Override
    public String toString() {
        return "EmbTaskDTO{taskId='" + taskId + "', repoId=" + repoId + ", repoName='" + repoName + "', llm=" + llm
                + ", contentSize=" + (contentList == null ? 0 : contentList.size()) + '}';
    }

    /**
     * Fields stay null until set. build can run several times, and all tasks built after one
     * contentList call share that one copied list.
     */
    public static class EmbTaskDTOBuilder {
        private String taskId;
        private Long repoId;
        private String repoName;
        private LLM llm;
        private List<EmbContent> contentList;

        public EmbTaskDTOBuilder taskId(String taskId) {
            this.taskId = taskId;
            return this;
        }

        public EmbTaskDTOBuilder repoId(Long repoId) {
            this.repoId = repoId;
            return this;
        }

        public EmbTaskDTOBuilder repoName(String repoName) {
            this.repoName = repoName;
            return this;
        }

        public EmbTaskDTOBuilder llm(LLM llm) {
            this.llm = llm;
            return this;
        }

        /**
         * The list is copied, so the builder's caller may reuse its list (the batching loop clears
         * it after each batch).
         */
        public EmbTaskDTOBuilder contentList(List<EmbContent> contentList) {
            // The copy is shallow and is made here, not in build, so changes to the caller's list
            // after this call are not seen; a null list stays null.
            this.contentList = contentList == null ? null : new ArrayList<>(contentList);
            return this;
        }

        public EmbTaskDTO build() {
            return new EmbTaskDTO(taskId, repoId, repoName, llm, contentList);
        }
    }
}
