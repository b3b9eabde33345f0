/*
 * Serializable bean carrying a knowledge base id, an LLM constant and a RepoChunkStrategy constant
 * for an OCR parsing task, with plain accessors and a constructor taking all three.
 */
package kd.ai.gai.core.domain.vo;

import java.io.Serializable;

import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.repo.RepoChunkStrategy;

/**
 * 知识库 OCR 异步解析任务：知识库、向量模型与切分策略。
 */
public class RepoOcrAsyncVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long repoId;
    /**
     * Java serialization writes enum constants by name, so renaming an LLM or RepoChunkStrategy
     * constant stops stored instances from reading back.
     */
    private LLM llm;
    private RepoChunkStrategy chunkStrategy;

    public RepoOcrAsyncVO() {
    }

    public RepoOcrAsyncVO(Long repoId, LLM llm, RepoChunkStrategy chunkStrategy) {
        this.repoId = repoId;
        this.llm = llm;
        this.chunkStrategy = chunkStrategy;
    }

    public Long getRepoId() {
        return repoId;
    }

    public void setRepoId(Long repoId) {
        this.repoId = repoId;
    }

    public LLM getLlm() {
        return llm;
    }

    public void setLlm(LLM llm) {
        this.llm = llm;
    }

    public RepoChunkStrategy getChunkStrategy() {
        return chunkStrategy;
    }

    public void setChunkStrategy(RepoChunkStrategy chunkStrategy) {
        this.chunkStrategy = chunkStrategy;
    }
}
