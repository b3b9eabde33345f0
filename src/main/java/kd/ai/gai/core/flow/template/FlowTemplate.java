/*
 * Holds one process template's metadata together with its flow definition, a Base64-encoded JSON
 * string that getFlow decodes into a Flow on demand. Operation records are kept as a list of JSON
 * strings, and getOperationMap parses them into "gai_operation" DynamicObjects keyed by id. Upload
 * settings (count limit, upload flag, file types) are filled only by the eight-argument
 * constructor or their setters; the five-argument constructor leaves them at 0, false and null.
 * The operation list is created lazily, so callers of getOperationContents get a list even when
 * none was set.
 */
package kd.ai.gai.core.flow.template;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.util.DynamicObjectUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 流程模板对象
 *
 */
public class FlowTemplate {

    private String      id;                 //流程id
    private String      name;               //名称
    private String      desc;               //描述
    private String      content;            //流程JSON串，base64编码
    private String      validateContent;
    private List<String> operationContents;
    private List<Map<String,String>> validateContents;
    private boolean     preset;             //是否预置模板

    /**
     * Stays 0 unless set; FlowTemplateFactory passes 10 when the stored value is null.
     */
    private int maxUploadNums;
    private boolean isUpload;
    private String fileTypes;

    public FlowTemplate(boolean preset, String id, String name, String desc, String content) {
        this.preset = preset;
        this.id = id;
        this.name = name;
        this.desc = desc;
        this.content = content;
    }

    public FlowTemplate(boolean preset, String id, String name, String desc, int maxUploadNums, boolean isUpload,String fileTypes,String content) {
        this.id = id;
        this.name = name;
        this.desc = desc;
        this.maxUploadNums = maxUploadNums;
        this.isUpload = isUpload;
        this.fileTypes = fileTypes;

        this.preset = preset;
        this.content = content;
    }

    public List<Map<String, String>> getValidateContents() {
        return validateContents;
    }

    public void setValidateContents(List<Map<String, String>> validateContents) {
        this.validateContents = validateContents;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isPreset() {
        return preset;
    }

    public void setPreset(boolean preset) {
        this.preset = preset;
    }

    public String getValidateContent() {
        return validateContent;
    }

    public void setValidateContent(String validateContent) {
        this.validateContent = validateContent;
    }

    public Flow getFlow(){
        // Each call decodes content again; the resulting Flow is not cached on this object.
        return JsonUtil.fromBase64String(getContent());
    }

    public Map<Long, DynamicObject> getOperationMap(){
        List<String> listOperationContents = getOperationContents();

        // Sized to the number of strings, but empty entries are skipped below, so the map can end
        // up smaller.
        Map<Long, DynamicObject> operationMap = new java.util.HashMap<>( listOperationContents.size());

        // This new object is never added to the map; it exists only to supply the entity type that
        // every JSON string is parsed against.
        DynamicObject dObj = BusinessDataServiceHelper.newDynamicObject("gai_operation");
        listOperationContents.forEach(operationJsonContent -> {

            if (StringUtils.isNotEmpty(operationJsonContent)) {

                DynamicObject operation = DynamicObjectUtils.json2DynamicObject(operationJsonContent, dObj.getDynamicObjectType());
                // Entries sharing an id overwrite each other, so the last one in the list wins.
                operationMap.put(operation.getLong("id"), operation);
            }

        });

        return operationMap;
    }

    public List<String> getOperationContents() {
        // Created on first access, which also covers a list previously set to null, so
        // addOperationContent always has a list to add to.
        if (operationContents == null) {
            operationContents = new ArrayList<>();
        }
        return operationContents;
    }

    public void setOperationContents(List<String> operationContents) {
        this.operationContents = operationContents;
    }


    public void addOperationContent(String operationContent) {
        getOperationContents().add(operationContent);
    }

    public int getMaxUploadNums() {
        return maxUploadNums;
    }

    public void setMaxUploadNums(int maxUploadNums) {
        this.maxUploadNums = maxUploadNums;
    }

    public boolean isUpload() {
        return isUpload;
    }

    public void setUpload(boolean upload) {
        isUpload = upload;
    }

    public String getFileTypes() {
        return fileTypes;
    }

    public void setFileTypes(String fileTypes) {
        this.fileTypes = fileTypes;
    }
}
