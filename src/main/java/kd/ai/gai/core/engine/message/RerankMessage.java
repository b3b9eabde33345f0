/*
 * Carries one rerank call as data: the rerank service to use, the query, the candidate chunks, and
 * top_n for how many results to keep. It can be filled through the four-argument constructor or
 * through setters after the no-argument one.
 */
package kd.ai.gai.core.engine.message;

import java.util.List;

import kd.ai.gai.core.domain.dto.RerankChunk;
import kd.ai.gai.core.engine.Message;

/**
 * A rerank request: the rerank model service, the chunks to order against the query and how
 * many of the best to keep (top_n).
 */
public class RerankMessage extends Message {

    private static final long serialVersionUID = 1L;

    private String serviceNumber;
    private List<RerankChunk> chunkList;
    private String inputQuery;
    /**
     * A primitive int, so an unset value is 0 rather than null; what 0, or a value above the chunk
     * count, means is left to the receiver.
     */
    private int top_n;

    public RerankMessage() {
    }

    public RerankMessage(String serviceNumber, List<RerankChunk> chunkList, String inputQuery, int top_n) {
        this.serviceNumber = serviceNumber;
        this.chunkList = chunkList;
        this.inputQuery = inputQuery;
        this.top_n = top_n;
    }

    public String getServiceNumber() {
        return serviceNumber;
    }

    public void setServiceNumber(String serviceNumber) {
        this.serviceNumber = serviceNumber;
    }

    public List<RerankChunk> getChunkList() {
        return chunkList;
    }

    public void setChunkList(List<RerankChunk> chunkList) {
        this.chunkList = chunkList;
    }

    public String getInputQuery() {
        return inputQuery;
    }

    public void setInputQuery(String inputQuery) {
        this.inputQuery = inputQuery;
    }

    public int getTop_n() {
        return top_n;
    }

    public void setTop_n(int top_n) {
        this.top_n = top_n;
    }
}
