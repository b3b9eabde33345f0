/*
 * Turns the hits of a document search into a flat list of DocumentItem values for a flow.
 * convertToItems builds a fresh list from GaiRepoSearchData hits and installs it through setItems,
 * and getItems then returns it; until one of those two runs, getItems returns null. DocumentItem
 * is a plain bean whose fields carry Description annotations, one per property the result exposes.
 */
package kd.ai.gai.core.repo.result;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.domain.dto.repo.GaiRepoSearchData;
import kd.ai.gai.core.flow.param.converter.annotation.ParamDefinitionAnnotations;

/**
 * Output of a document knowledge-base search in a flow. The type argument DocumentItem must be
 * named here directly, because the RepoSearchResult constructor reads it by reflection.
 */
public class DocumentRepoResult extends RepoSearchResult<DocumentRepoResult.DocumentItem> {

    /**
     * Null until convertToItems or setItems runs; each call replaces the whole list rather than
     * appending to it.
     */
    private List<DocumentItem> items;

    /**
     * Replaces items with one item per hit, in hit order. A null list yields an empty list.
     */
    public void convertToItems(List<GaiRepoSearchData> searchDataList) {
        // A new list is built on every call, so a list returned earlier by getItems is not changed
        // by a later conversion.
        List<DocumentItem> documents = new ArrayList<>();
        if (searchDataList != null) {
            for (GaiRepoSearchData data : searchDataList) {
                // Null hits are dropped, so the result can be shorter than the input: three hits
                // with one null give two items.
                if (data == null) {
                    continue;
                }
                DocumentItem item = new DocumentItem();
                item.setChunkId(data.getChunkId());
                item.setRepoId(data.getRepoId());
                item.setBusinessId(data.getBusinessId());
                item.setTitle(data.getTitle());
                item.setUrl(data.getUrl());
                item.setChunk(data.getChunk());
                item.setFileName(data.getFileName());
                item.setFileType(data.getFileType());
                // A missing similarity becomes 0 instead of failing on unboxing, and a similarity
                // of 0.83 is copied as 0.83; a score of 0 may therefore mean either an absent or a
                // real zero similarity.
                item.setScore(data.getSimilarity() == null ? 0F : data.getSimilarity());
                documents.add(item);
            }
        }
        setItems(documents);
    }

    @Override
    public List<DocumentItem> getItems() {
        return items;
    }

    /**
     * Stores the given reference as is, with no copy and no null check, so getItems can return
     * null again after this.
     */
    public void setItems(List<DocumentItem> items) {
        this.items = items;
    }

    /**
     * One chunk found in a document knowledge base.
     */
    public static class DocumentItem {

        @ParamDefinitionAnnotations.Description("Chunk ID")
        private Long chunkId;

        @ParamDefinitionAnnotations.Description("Knowledge Base ID")
        private Long repoId;

        @ParamDefinitionAnnotations.Description("Business ID")
        private Long businessId;

        @ParamDefinitionAnnotations.Description("Knowledge Title")
        private String title;

        @ParamDefinitionAnnotations.Description("Source URL")
        private String url;

        @ParamDefinitionAnnotations.Description("Chunk Content")
        private String chunk;

        @ParamDefinitionAnnotations.Description("File Name")
        private String fileName;

        @ParamDefinitionAnnotations.Description("File Type")
        private String fileType;

        /**
         * Primitive float, so it reads 0 by default rather than null, unlike the Long ids, which
         * stay null when the hit has none.
         */
        @ParamDefinitionAnnotations.Description("Relevance Score")
        private float score;

        public DocumentItem() {
        }

        public Long getChunkId() {
            return chunkId;
        }

        public void setChunkId(Long chunkId) {
            this.chunkId = chunkId;
        }

        public Long getRepoId() {
            return repoId;
        }

        public void setRepoId(Long repoId) {
            this.repoId = repoId;
        }

        public Long getBusinessId() {
            return businessId;
        }

        public void setBusinessId(Long businessId) {
            this.businessId = businessId;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getChunk() {
            return chunk;
        }

        public void setChunk(String chunk) {
            this.chunk = chunk;
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public String getFileType() {
            return fileType;
        }

        public void setFileType(String fileType) {
            this.fileType = fileType;
        }

        public float getScore() {
            return score;
        }

        public void setScore(float score) {
            this.score = score;
        }
    }
}
