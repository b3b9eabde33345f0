/*
 * Contract for the keyword index, used in this order: createIndex, then batchAddData, search and
 * counts, and finally batchDelData and delIndex. Every method takes a param object that names the
 * index. ESKeywordServiceImpl also reads an old index name from these params wherever one is
 * given.
 */
package kd.ai.gai.core.search.index.service;

import java.io.IOException;
import java.util.List;

import kd.ai.gai.core.search.index.param.keyword.KeywordDataAddParam;
import kd.ai.gai.core.search.index.param.keyword.KeywordDataCountParam;
import kd.ai.gai.core.search.index.param.keyword.KeywordDataDelParam;
import kd.ai.gai.core.search.index.param.keyword.KeywordDataSearchParam;
import kd.ai.gai.core.search.index.param.keyword.KeywordIndexCreateParam;
import kd.ai.gai.core.search.index.param.keyword.KeywordIndexDropParam;
import kd.ai.gai.core.search.index.param.keyword.KeywordIndexNameParam;
import kd.ai.gai.core.search.index.param.structured.StructuredSearchResultData;

/**
 * Keyword (full-text) index of structured knowledge bases: one index per repo whose rows are the
 * field values of the data rows, with id "dataId_fieldKey". KeywordServiceHelper picks the
 * implementation.
 */
public interface KeywordService {

    /**
     * Creates the index unless it exists; true either way.
     */
    boolean createIndex(KeywordIndexCreateParam createParam) throws IOException;

    /**
     * Drops the index if it exists; true either way.
     */
    boolean delIndex(KeywordIndexDropParam dropParam) throws IOException;

    /**
     * In the ES implementation, an empty row list throws, and a bulk response with item failures
     * gives false.
     */
    boolean batchAddData(KeywordDataAddParam addParam);

    /**
     * Returns the number of rows asked to be deleted.
     */
    long batchDelData(KeywordDataDelParam delParam);

    /**
     * In the ES implementation, this is true when either the current or the old name exists.
     */
    boolean indexExist(KeywordIndexNameParam indexNameParam) throws IOException;

    /**
     * At most topK hits, best first, each carrying its relevance score.
     */
    List<StructuredSearchResultData> search(KeywordDataSearchParam searchParam);

    /**
     * In the ES implementation, rows are counted across the current and the old index together.
     */
    long queryCountByIndexName(KeywordDataCountParam countParam);
}
