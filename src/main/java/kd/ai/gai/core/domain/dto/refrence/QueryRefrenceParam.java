/*
 * Request body for the reference query endpoint. A caller sets the target form id and the list of
 * record ids, and may narrow the query with a referencing form id and a comma-separated field
 * list. The ApiParam annotations publish each field's name, an example and whether it is required.
 * The class itself only holds these values.
 */
package kd.ai.gai.core.domain.dto.refrence;

import java.io.Serializable;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 单据软链接查询接口请求参数
 * 例如：QueryRefrenceParam param = new QueryRefrenceParam();
 *  param.setDataIds([12245787935588245,12245787935588243]);
 *  param.setFormId("aikm_knl_manager");
 *  param.setRefrenceFormId("gai_agent");
 *  param.setSelectFields("name,number,enable");
 */
public class QueryRefrenceParam implements Serializable {

    /**
     * Required key of the form whose records are listed in dataIds.
     */
    @ApiParam(value = "formId", example = "aikm_knl_manager", required = true)
    private String formId;

    @ApiParam(value = "dataIds", example = "[12245787935588245,12245787935588243]", required = true)
    private List<Long> dataIds;

    @ApiParam(value = "refrenceFormId", example = "gai_agent", required = false)
    private String refrenceFormId;

    /**
     * Optional comma-separated list of field keys; for example "name,number,enable" names three
     * fields.
     */
    @ApiParam(value = "selectFields", example = "name,number,enable", required = false)
    private String selectFields;

    public String getRefrenceFormId() {
        return refrenceFormId;
    }

    public void setRefrenceFormId(String refrenceFormId) {
        this.refrenceFormId = refrenceFormId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }

    public List<Long> getDataIds() {
        return dataIds;
    }

    public void setDataIds(List<Long> dataIds) {
        this.dataIds = dataIds;
    }

}
