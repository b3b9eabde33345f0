/*
 * Describes one parameter of a platform OpenAPI as a node in a tree. Each instance carries its own
 * name, types, example and required flag. Child parameters hang off childList, so an object or
 * array parameter holds its fields as nested instances. The level field records depth as a plain
 * number, and nothing in the class keeps it in step with the actual nesting, so whoever builds the
 * tree must set it.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 平台 OpenAPI 的一个请求或响应参数：名称、类型、平台类型、示例、是否必填（"1"/"0"）、说明、层级、
 * 是否多值，以及下级参数（非空、可直接添加）。
 */
public class CosmicOpenAPIParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String paramName;
    private String paramType;
    private String cosmicParamType;
    private Object example;
    private String isMust;
    private String desc;
    private int level;
    private Boolean mulValue;
    /**
     * Starts as an empty list, so getChildList can be iterated or appended to without a null
     * check, unless setChildList(null) has been called.
     */
    private List<CosmicOpenAPIParam> childList = new ArrayList<>();

    public CosmicOpenAPIParam() {
    }

    public String getParamName() {
        return paramName;
    }

    public void setParamName(String paramName) {
        this.paramName = paramName;
    }

    public String getParamType() {
        return paramType;
    }

    public void setParamType(String paramType) {
        this.paramType = paramType;
    }

    public String getCosmicParamType() {
        return cosmicParamType;
    }

    public void setCosmicParamType(String cosmicParamType) {
        this.cosmicParamType = cosmicParamType;
    }

    public Object getExample() {
        return example;
    }

    public void setExample(Object example) {
        this.example = example;
    }

    public String getIsMust() {
        return isMust;
    }

    public void setIsMust(String isMust) {
        this.isMust = isMust;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public Boolean getMulValue() {
        return mulValue;
    }

    public void setMulValue(Boolean mulValue) {
        this.mulValue = mulValue;
    }

    /**
     * Returns the live list, not a copy, so adding to it changes this parameter's children.
     */
    public List<CosmicOpenAPIParam> getChildList() {
        return childList;
    }

    /**
     * Stores the given list by reference, so later changes the caller makes to that list show up
     * here.
     */
    public void setChildList(List<CosmicOpenAPIParam> childList) {
        this.childList = childList;
    }
}
