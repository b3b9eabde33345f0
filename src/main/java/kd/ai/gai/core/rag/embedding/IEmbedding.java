package kd.ai.gai.core.rag.embedding;

import kd.ai.gai.core.domain.llm.EmbeddingParam;

/**
 * Embedding of the chunks of one file. AbstractEmbeddingService.execute calls preExecute, run and
 * postExecute in that order under a per-file lock.
 */
public interface IEmbedding {

    /**
     * 执行前 参数校验
     */
    boolean preExecute(EmbeddingParam param);

    /**
     * 执行
     */
    void execute(EmbeddingParam param);

    /**
     * 执行后 更新知识库状态
     */
    void postExecute(EmbeddingParam param);
}
