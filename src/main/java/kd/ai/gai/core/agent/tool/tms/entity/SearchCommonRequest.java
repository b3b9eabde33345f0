/*
 * Carries the parameters of a search call (query text, result count, time window, single site,
 * vertical category and result types) and can flatten them into a string map of request
 * parameters. Fastjson serializes each field under its capitalized key, while toMap builds the map
 * itself through setParamSimple, which skips null fields and stringifies the rest.
 */
package kd.ai.gai.core.agent.tool.tms.entity;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.HashMap;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class SearchCommonRequest implements Serializable {
    /**
     * user query in LLM conversation
     */
    @JSONField(name = "Query")
    @ApiParam(value = "user query in LLM conversation", example = "today gold price", required = true)
    private String Query;
    /**
     * max result count
     */
    @JSONField(name = "Cnt")
    @ApiParam(value = "max result count, default 10, max 30", example = "10", required = false)
    private Integer Cnt;
    /**
     * time filter
     */
    @JSONField(name = "Tsn")
    @ApiParam(value = "time filter, 1:1 day, 2:1 week, 3:1 month, 4:half year, 5:1 year, 6:3 years", example = "1", required = false)
    private Integer Tsn;
    /**
     * specified site
     */
    @JSONField(name = "Insite")
    @ApiParam(value = "specified site, single site only, empty means web-wide search", example = "baidu.com", required = false)
    private String Insite;
    /**
     * vertical category
     */
    @JSONField(name = "Category")
    @ApiParam(value = "vertical category, e.g. baike, weather, calendar, medical", example = "baike", required = false)
    private String Category;
    /**
     * result types
     */
    @JSONField(name = "Vrid")
    @ApiParam(value = "result types, comma-separated vrid values", example = "30010048", required = false)
    private String Vrid;

    public String getQuery() {
        return Query;
    }

    public void setQuery(String Query) {
        this.Query = Query;
    }

    public Integer getCnt() {
        return Cnt;
    }

    public void setCnt(Integer Cnt) {
        this.Cnt = Cnt;
    }

    public Integer getTsn() {
        return Tsn;
    }

    public void setTsn(Integer Tsn) {
        this.Tsn = Tsn;
    }

    public String getInsite() {
        return Insite;
    }

    public void setInsite(String Insite) {
        this.Insite = Insite;
    }

    public String getCategory() {
        return Category;
    }

    public void setCategory(String Category) {
        this.Category = Category;
    }

    public String getVrid() {
        return Vrid;
    }

    public void setVrid(String Vrid) {
        this.Vrid = Vrid;
    }

    /**
     * Adds an entry only when value is non-null, so unset optional fields are left out of the map
     * instead of being sent as "null". The key's first character is uppercased and every
     * underscore becomes a dot: key "req_query" is stored as "Req.query". Values go through
     * String.valueOf, so Cnt 10 becomes "10", and an existing entry under the same key is
     * overwritten.
     */
    protected <V> void setParamSimple(HashMap<String, String> map, String key, V value) {
        if(value != null) {
            key = key.substring(0, 1).toUpperCase() + key.substring(1);
            key = key.replace("_", ".");
            map.put(key, String.valueOf(value));
        }
    }

    /**
     * Writes each field under prefix plus its name; an empty prefix gives keys such as "Query" and
     * "Cnt", while prefix "Search_" gives "Search.Query". The caller owns the map and may pass one
     * that already holds other entries.
     */
    public void toMap(HashMap<String, String> map, String prefix){
        this.setParamSimple(map, prefix + "Query", this.Query);
        this.setParamSimple(map, prefix + "Cnt", this.Cnt);
        this.setParamSimple(map, prefix + "Tsn", this.Tsn);
        this.setParamSimple(map, prefix + "Insite", this.Insite);
        this.setParamSimple(map, prefix + "Category", this.Category);
        this.setParamSimple(map, prefix + "Vrid", this.Vrid);
    }
}
