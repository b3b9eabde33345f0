/*
 * Models the reply of a search call: the echoed query, an array of SearchAnswerPage hits and a
 * request ID, each bound by fastjson to a capitalized JSON key. It carries data only. The getter
 * and setter hand out and store the Pages array itself, so a change made through one reference is
 * seen through the other.
 */
package kd.ai.gai.core.agent.tool.tms.entity;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class SearchCommonResponse implements Serializable {
    /**
     * user query in LLM conversation
     */
    @JSONField(name = "Query")
    @ApiParam(value = "user query in LLM conversation", example = "today gold price", required = false)
    private String Query;

    /**
     * search result list
     */
    @JSONField(name = "Pages")
    @ApiParam(value = "search result list", example = "", required = false)
    private SearchAnswerPage[] Pages;

    /**
     * unique request ID
     */
    @JSONField(name = "RequestId")
    @ApiParam(value = "unique request ID", example = "bcf9a45f-1b74-4b6d-bb35-05315658bedd", required = false)
    private String RequestId;

    public String getQuery() {
        return Query;
    }

    public void setQuery(String Query) {
        this.Query = Query;
    }

    public SearchAnswerPage[] getPages() {
        return Pages;
    }

    public void setPages(SearchAnswerPage[] Pages) {
        this.Pages = Pages;
    }

    public String getRequestId() {
        return RequestId;
    }

    public void setRequestId(String RequestId) {
        this.RequestId = RequestId;
    }

}
