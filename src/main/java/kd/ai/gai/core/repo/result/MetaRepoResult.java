/*
 * Holds a repository search result whose items are entity chunks, built from raw maps by
 * convertToItems. Each map is read through JsonSafeAccessor for entityId, chunkId, title, chunk
 * and score, turned into an EntityItem, and the finished list becomes the items that getItems
 * returns. Because the class fixes the base type argument to EntityItem, the RepoSearchResult
 * constructor resolves getItemsClass to EntityItem.class.
 */
package kd.ai.gai.core.repo.result;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.flow.param.converter.annotation.ParamDefinitionAnnotations;
import kd.ai.gai.core.util.JsonSafeAccessor;

public class MetaRepoResult extends RepoSearchResult<MetaRepoResult.EntityItem> {

    private List<EntityItem> items;

    /**
     * A null resultList yields an empty list, not null, and every call replaces any items set
     * before instead of adding to them.
     */
    public void convertToItems(List<Map<String, Object>> resultList) {
        List<EntityItem> entities = new ArrayList<>();
        if (resultList != null) {
            for (Map<String, Object> entityMap : resultList) {
                EntityItem entity = new EntityItem();
                entity.setEntityId(JsonSafeAccessor.getString(entityMap, "entityId"));
                entity.setChunkId(JsonSafeAccessor.getLong(entityMap, "chunkId"));
                entity.setTitle(JsonSafeAccessor.getString(entityMap, "title"));
                entity.setChunk(JsonSafeAccessor.getString(entityMap, "chunk"));
                // The score is read with 0f as the fallback passed to the accessor.
                entity.setScore(JsonSafeAccessor.getFloat(entityMap, "score", 0f));

                entities.add(entity);
            }
        }
        setItems(entities);
    }

    @Override
    public List<EntityItem> getItems() {
        // Returns null until convertToItems or setItems has run.
        return items;
    }

    public void setItems(List<EntityItem> items) {
        this.items = items;
    }

    /**
     * One matched chunk of a search; the Description annotations attach a readable label to each
     * field.
     */
    public static class EntityItem {

        @ParamDefinitionAnnotations.Description("Entity ID")
        private String entityId;

        @ParamDefinitionAnnotations.Description("Chunk ID")
        private Long chunkId;

        @ParamDefinitionAnnotations.Description("Knowledge Title")
        private String title;

        @ParamDefinitionAnnotations.Description("Chunk Content")
        private String chunk;

        @ParamDefinitionAnnotations.Description("Relevance Score")
        private float score;

        public EntityItem() {
        }

        public String getEntityId() {
            return entityId;
        }

        public void setEntityId(String entityId) {
            this.entityId = entityId;
        }

        public Long getChunkId() {
            return chunkId;
        }

        public void setChunkId(Long chunkId) {
            this.chunkId = chunkId;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getChunk() {
            return chunk;
        }

        public void setChunk(String chunk) {
            this.chunk = chunk;
        }

        public float getScore() {
            return score;
        }

        public void setScore(float score) {
            this.score = score;
        }
    }
}
