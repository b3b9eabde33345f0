/*
 * Declares the full-text repository operations: a liveness check, creating and deleting the index,
 * querying, saving chunk data in batches, deleting by query with a count returned, and reporting
 * the index name.
 */
package kd.ai.gai.core.rag.service;

import java.io.IOException;
import java.util.List;

import kd.ai.gai.core.domain.dto.repo.RepoFulltextData;
import kd.ai.gai.core.domain.dto.repo.RepoFulltextDeleteParam;
import kd.ai.gai.core.domain.dto.repo.RepoQueryParam;

public interface IRepoFulltextService {
    boolean checkAlive() throws IOException;
    void initRepoIndex();
    List<RepoFulltextData> qurey(RepoQueryParam repoQueryParam) throws IOException;
    void delRepoIndex() throws IOException;
    boolean batchSave(List<RepoFulltextData> textChunks);
    long deleteByQuery(RepoFulltextDeleteParam repoDeleteParam);
    String getIndex();
}
