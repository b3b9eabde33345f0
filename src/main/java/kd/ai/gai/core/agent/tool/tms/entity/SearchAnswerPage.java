/*
 * Holds one search hit as three optional strings, Vrid, Display and Extra, which fastjson binds to
 * JSON keys of the same capitalized names and the OpenAPI annotations document. It is the element
 * type of the Pages array in SearchCommonResponse.
 */
package kd.ai.gai.core.agent.tool.tms.entity;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * A key absent from the JSON leaves its field null after deserialization, so callers must allow
 * null for every field.
 */
@ApiModel
public class SearchAnswerPage implements Serializable {
    /**
     * result type identifier
     */
    @JSONField(name = "Vrid")
    @ApiParam(value = "result type identifier", example = "30010048", required = false)
    private String Vrid;
    /**
     * basic result info
     */
    @JSONField(name = "Display")
    @ApiParam(value = "basic result info", example = "", required = false)
    private String Display;
    /**
     * vrid specific info
     */
    @ApiParam(value = "vrid specific info", example = "", required = false)
    @JSONField(name = "Extra")
    private String Extra;

    public String getVrid() {
        return Vrid;
    }

    public void setVrid(String Vrid) {
        this.Vrid = Vrid;
    }

    public String getDisplay() {
        return Display;
    }

    public void setDisplay(String Display) {
        this.Display = Display;
    }

    public String getExtra() {
        return Extra;
    }

    public void setExtra(String Extra) {
        this.Extra = Extra;
    }

}
