/*
 * Defines output field types, each with a type string and a display name given either as plain
 * text or through a MultiLangEnumBridge.
 */
package kd.ai.gai.core.enuz.field.type;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.util.StringUtils;

public enum OutFieldType implements  FieldType{
    STRING("String", new MultiLangEnumBridge("文本","OutFieldType_0","ai-gai-core")),
    JSON("Json","json"),
    ;

    private MultiLangEnumBridge bridge;
    private String type;
    private String name;

    /**
     * Each constructor sets only one of name and bridge, and leaves the other null.
     */
    OutFieldType(String type, String name){
        this.type = type;
        this.name = name;
    }
    OutFieldType(String type, MultiLangEnumBridge bridge){
        this.type = type;
        this.bridge = bridge;
    }

    @Override
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * STRING was built with a bridge and has no name, so its text comes from loadKDString, while
     * JSON returns the plain json.
     */
    @Override
    public String getName() {
        if (StringUtils.isEmpty(name)){
            return bridge.loadKDString();
        }
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Matching on the type string is exact and case-sensitive: parse("Json") gives JSON, but
     * parse("json") or an unknown type gives null.
     */
    public OutFieldType parse(String type){
        for(OutFieldType fieldType : values()){
            if(fieldType.getType().equals(type)){
                return fieldType;
            }
        }
        return null;
    }
}
