/*
 * Turns CollectionData rows of vector store results into VDBResult chunk hits or
 * StructuredSearchResultData field hits. Both paths read ids row by row, skip rows whose id cannot
 * be parsed and log a warning for them, and take the score through one shared lookup that yields 0
 * when there is no score field. A null input gives an empty mutable list, and row order is always
 * kept.
 */
package kd.ai.gai.core.service.vdb.service;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.search.index.param.structured.StructuredSearchResultData;
import kd.ai.gai.core.service.vdb.VDBResult;
import kd.ai.vdb.objects.CollectionData;
import kd.ai.vdb.objects.ScoreFieldMeta;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Turns result rows of the platform vector store into the module's hit objects. Scores are passed
 * on as the store gives them: the cosine similarity in [-1, 1] (or the L2 distance) for vector
 * searches, the keyword relevance for text matches.
 */
public class VDBServiceConverter {

    private static final Log logger = LogFactory.getLog(VDBServiceConverter.class);

    private static final String PROPERTY_NAME = "propertyName";

    private VDBServiceConverter() {
    }

    /**
     * Chunk hits of a document repo search, in result order. Rows whose id is not a number are
     * skipped.
     */
    public static List<VDBResult> toSearchVDBResults(CollectionData collectionData) {
        if (collectionData == null) {
            return new ArrayList<>(0);
        }
        // Sized to the row count; skipped rows just leave the list shorter.
        List<VDBResult> results = new ArrayList<>(collectionData.size());
        for (int i = 0; i < collectionData.size(); i++) {
            Object id = collectionData.getId(i);
            if (id == null) {
                continue;
            }
            try {
                // An id of "123" gives chunk 123; "abc" throws NumberFormatException, and the row
                // is logged and skipped.
                results.add(new VDBResult(Long.parseLong(id.toString()), score(collectionData, i)));
            } catch (NumberFormatException e) {
                logger.warn("【RAG】vdb result id is not a chunk id: " + id);
            }
        }
        return results;
    }

    /**
     * Hits of a structured vector search with a score at or above the similarity threshold, in
     * result order.
     */
    public static List<StructuredSearchResultData> toSearchSKVectorResult(CollectionData collectionData, float similarity) {
        List<StructuredSearchResultData> all = toStructuredResults(collectionData);
        List<StructuredSearchResultData> results = new ArrayList<>(all.size());
        for (StructuredSearchResultData data : all) {
            // Greater-or-equal keeps hits exactly at the threshold: with similarity 0.8, scores of
            // 0.8 and 0.9 pass and 0.79 does not.
            if (data.getScore() >= similarity) {
                results.add(data);
            }
        }
        return results;
    }

    /**
     * Hits of a structured keyword search, best first.
     */
    public static List<StructuredSearchResultData> toSearchSKFullTextResult(CollectionData collectionData) {
        // No threshold: every row with a parsable id is kept.
        return toStructuredResults(collectionData);
    }

    /**
     * Each row id is "dataId_fieldKey": the data id is the number before the first "_", the field
     * key is the rest (it may hold "_" itself).
     */
    private static List<StructuredSearchResultData> toStructuredResults(CollectionData collectionData) {
        if (collectionData == null) {
            return new ArrayList<>(0);
        }
        // propertyName is optional in the result meta; without it every hit's name is null.
        boolean hasName = collectionData.getMeta().contains(PROPERTY_NAME);
        List<StructuredSearchResultData> results = new ArrayList<>(collectionData.size());
        for (int i = 0; i < collectionData.size(); i++) {
            Object idObj = collectionData.getId(i);
            String innerId = idObj == null ? null : idObj.toString();
            int sep = innerId == null ? -1 : innerId.indexOf('_');
            // sep <= 0 rejects a null id, an id without "_", and one that starts with "_", such as
            // "_name".
            if (sep <= 0) {
                logger.warn("【RAG】structured result id is not dataId_fieldKey: " + innerId);
                continue;
            }
            Long dataId;
            try {
                // For "42_title_cn", sep is 2, the data id is 42 and the field key is "title_cn",
                // while innerId keeps the whole text.
                dataId = Long.valueOf(innerId.substring(0, sep));
            } catch (NumberFormatException e) {
                logger.warn("【RAG】structured result id is not dataId_fieldKey: " + innerId);
                continue;
            }
            String propertyKey = innerId.substring(sep + 1);
            Object name = hasName ? collectionData.getValue(i, PROPERTY_NAME) : null;
            results.add(new StructuredSearchResultData(dataId, innerId, propertyKey,
                    name == null ? null : name.toString(), score(collectionData, i)));
        }
        return results;
    }

    private static float score(CollectionData collectionData, int row) {
        // A score field declared by the meta wins; otherwise a column named
        // ScoreFieldMeta.DEFAULT_NAME is used when present.
        ScoreFieldMeta scoreField = collectionData.getMeta().getScoreField();
        String field = scoreField != null ? scoreField.getName()
                : (collectionData.getMeta().contains(ScoreFieldMeta.DEFAULT_NAME) ? ScoreFieldMeta.DEFAULT_NAME : null);
        if (field == null) {
            return 0F;
        }
        Object value = collectionData.getValue(row, field);
        // A null or non-numeric value gives 0, as does a missing score field.
        return value instanceof Number ? ((Number) value).floatValue() : 0F;
    }
}
