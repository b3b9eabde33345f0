/*
 * Turns the JSON results of the universal knowledge service into a list of UniversalItem beans for
 * a flow. convertToItems reads each JSON object by fixed property names, builds a fresh list and
 * installs it through setItems. getItems returns that list, or null if neither method has run.
 * UniversalItem is a plain bean whose Description annotations label each property.
 */
package kd.ai.gai.core.repo.result;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.flow.param.converter.annotation.ParamDefinitionAnnotations;

/**
 * Output of a universal knowledge-base search (the knowledge-management app) in a flow. The type
 * argument UniversalItem must be named here directly, because the RepoSearchResult constructor
 * reads it by reflection.
 */
public class UniversalRepoResult extends RepoSearchResult<UniversalRepoResult.UniversalItem> {

    /**
     * Null until convertToItems or setItems runs; a conversion replaces the list instead of
     * merging into it.
     */
    private List<UniversalItem> items;

    /**
     * Replaces items with one item per converted search result of the knowledge service, in
     * order. Elements that are not JSON objects are skipped; a null array yields an empty list.
     */
    public void convertToItems(JSONArray results) {
        List<UniversalItem> list = new ArrayList<>();
        if (results != null) {
            // Indexed loop over the fastjson array; get returns the raw element, which may be
            // null, a nested array or a scalar.
            for (int i = 0; i < results.size(); i++) {
                Object element = results.get(i);
                // Only JSONObject elements are read: an array holding an object, a string and a
                // null gives one item, and the element's position in the array is not kept.
                if (!(element instanceof JSONObject)) {
                    continue;
                }
                JSONObject json = (JSONObject) element;
                UniversalItem item = new UniversalItem();
                // fastjson's getString returns null for a missing key and the text form of a
                // non-string value, so a numeric chunkId of 123 becomes the string 123.
                item.setChunkId(json.getString("chunkId"));
                // getIntValue gives 0 when order is missing or null, so an absent order reads the
                // same as an explicit 0.
                item.setOrder(json.getIntValue("order"));
                item.setChunk(json.getString("chunk"));
                item.setContent(json.getString("content"));
                item.setExtendContent(json.getString("extendContent"));
                item.setTitle(json.getString("title"));
                // getLong keeps a missing knowledgeId as null, while getFloatValue gives 0 for a
                // missing score; an object with only a chunk property thus yields knowledgeId null
                // and score 0.
                item.setKnowledgeId(json.getLong("knowledgeId"));
                item.setScore(json.getFloatValue("score"));
                item.setSimilarityType(json.getString("similarityType"));
                item.setEntityNumber(json.getString("entityNumber"));
                item.setPkId(json.getString("pkId"));
                list.add(item);
            }
        }
        setItems(list);
    }

    @Override
    public List<UniversalItem> getItems() {
        return items;
    }

    /**
     * Keeps the caller's list reference, with no copy and no null check.
     */
    public void setItems(List<UniversalItem> items) {
        this.items = items;
    }

    /**
     * One knowledge item found.
     */
    public static class UniversalItem {

        @ParamDefinitionAnnotations.Description("Chunk ID")
        private String chunkId;

        /**
         * Primitive int, so an item without order reads as 0, not null.
         */
        @ParamDefinitionAnnotations.Description("Order")
        private int order;

        @ParamDefinitionAnnotations.Description("Chunk Content")
        private String chunk;

        @ParamDefinitionAnnotations.Description("Content")
        private String content;

        @ParamDefinitionAnnotations.Description("Extended Content")
        private String extendContent;

        @ParamDefinitionAnnotations.Description("Knowledge Title")
        private String title;

        @ParamDefinitionAnnotations.Description("Knowledge Base ID")
        private Long knowledgeId;

        /**
         * Primitive float like order; knowledgeId is the only boxed numeric field and the only
         * numeric one that can be null.
         */
        @ParamDefinitionAnnotations.Description("Relevance Score")
        private float score;

        @ParamDefinitionAnnotations.Description("Similarity Type")
        private String similarityType;

        @ParamDefinitionAnnotations.Description("Entity Number")
        private String entityNumber;

        @ParamDefinitionAnnotations.Description("Data ID")
        private String pkId;

        public UniversalItem() {
        }

        public String getChunkId() {
            return chunkId;
        }

        public void setChunkId(String chunkId) {
            this.chunkId = chunkId;
        }

        public int getOrder() {
            return order;
        }

        public void setOrder(int order) {
            this.order = order;
        }

        public String getChunk() {
            return chunk;
        }

        public void setChunk(String chunk) {
            this.chunk = chunk;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getExtendContent() {
            return extendContent;
        }

        public void setExtendContent(String extendContent) {
            this.extendContent = extendContent;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public Long getKnowledgeId() {
            return knowledgeId;
        }

        public void setKnowledgeId(Long knowledgeId) {
            this.knowledgeId = knowledgeId;
        }

        public float getScore() {
            return score;
        }

        public void setScore(float score) {
            this.score = score;
        }

        public String getSimilarityType() {
            return similarityType;
        }

        public void setSimilarityType(String similarityType) {
            this.similarityType = similarityType;
        }

        public String getEntityNumber() {
            return entityNumber;
        }

        public void setEntityNumber(String entityNumber) {
            this.entityNumber = entityNumber;
        }

        public String getPkId() {
            return pkId;
        }

        public void setPkId(String pkId) {
            this.pkId = pkId;
        }
    }
}
