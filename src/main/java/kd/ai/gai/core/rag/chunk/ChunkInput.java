/*
 * Immutable description of one file handed to the chunk service. ChunkServiceImpl passes its
 * RepoConfig to the parser factory and uses repositoryId and fileId in logs and in the status
 * update.
 */
package kd.ai.gai.core.rag.chunk;

import java.io.Serializable;

import kd.ai.gai.core.rag.RepoConfig;

/**
 * One file to chunk: its repo, its entry id in the repo (the file id), its path in the attachment
 * service, its type and the repo's chunk settings.
 */
public class ChunkInput implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long repositoryId;

    /**
     * ChunkServiceImpl matches it against fentryid in t_gai_repo_doc_manage when it sets the file
     * status.
     */
    private final long fileId;

    private final String filePath;

    private final String fileType;

    private final RepoConfig repoConfig;

    public ChunkInput(long repositoryId, long fileId, String filePath, String fileType, RepoConfig repoConfig) {
        this.repositoryId = repositoryId;
        this.fileId = fileId;
        this.filePath = filePath;
        this.fileType = fileType;
        this.repoConfig = repoConfig;
    }

    public long getRepositoryId() {
        return repositoryId;
    }

    public long getFileId() {
        return fileId;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileType() {
        return fileType;
    }

    public RepoConfig getRepoConfig() {
        return repoConfig;
    }

    @Override
    public String toString() {
        // Prints every field, including the nested repo settings.
        return "ChunkInput{repositoryId=" + repositoryId + ", fileId=" + fileId + ", filePath='" + filePath
                + "', fileType='" + fileType + "', repoConfig=" + repoConfig + '}';
    }
}
