/*
 * Immutable pair of chunk settings and source type that ChunkServiceImpl hands to the parser
 * factory with each file; both values are stored as given and may be null.
 */
package kd.ai.gai.core.rag;

import java.io.Serializable;

import kd.ai.gai.core.enuz.repo.RepoSourceType;

/**
 * What the chunking of one file needs from its repo: the chunk settings and the kind of source
 * (which picks the parser).
 */
public class RepoConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private final RepoChunkOperateConfig repoChunkOperateConfig;

    private final RepoSourceType repoSourceType;

    public RepoConfig(RepoChunkOperateConfig repoChunkOperateConfig, RepoSourceType repoSourceType) {
        this.repoChunkOperateConfig = repoChunkOperateConfig;
        this.repoSourceType = repoSourceType;
    }

    public RepoChunkOperateConfig getRepoChunkOperateConfig() {
        return repoChunkOperateConfig;
    }

    public RepoSourceType getRepoSourceType() {
        return repoSourceType;
    }

    @Override
    public String toString() {
        // Includes the nested settings' own toString, so the effective chunk length appears in the
        // output.
        return "RepoConfig{repoChunkOperateConfig=" + repoChunkOperateConfig + ", repoSourceType=" + repoSourceType + '}';
    }
}
