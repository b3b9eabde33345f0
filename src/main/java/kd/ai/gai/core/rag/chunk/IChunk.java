/*
 * Contract for a file chunking job: a validation step, the full run and a post-processing step.
 */
package kd.ai.gai.core.rag.chunk;

public interface IChunk {

    /**
     * 执行前资源检查，包括输入参数
     */
    boolean preExecute(ChunkInput chunkInput);

    /**
     * 执行
     */
    void execute(ChunkInput chunkInput);

    /**
     * 后处理流程
     */
    void postExecute(ChunkInput chunkInput);
}
