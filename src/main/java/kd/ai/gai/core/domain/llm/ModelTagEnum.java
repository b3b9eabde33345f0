/*
 * Pairs each model output tag key with a display name, which is either a fixed string or a
 * localized text looked up through a MultiLangEnumBridge.
 */
package kd.ai.gai.core.domain.llm;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.util.StringUtils;

public  enum ModelTagEnum {
    REASONING_CONTENT("reasoning_content", new MultiLangEnumBridge("深度思考","ModelTagEnum_0","ai-gai-core")),
    FUNCTION_CALL("function_call", "function call");
    ModelTagEnum(String tagKey,MultiLangEnumBridge bridge) {
        this.tagKey = tagKey;
        this.bridge = bridge;
    }
    ModelTagEnum(String tagKey,String tagName) {
        this.tagKey = tagKey;
        this.tagName = tagName;
    }

    private MultiLangEnumBridge bridge;
    public String getTagKey() {
        return this.tagKey;
    }

    public void setTagKey(String tagKey) {
        this.tagKey = tagKey;
    }

    /**
     * REASONING_CONTENT has no fixed tagName, so each call loads its name from the bridge in the
     * current language.
     */
    public String getTagName() {
        if(StringUtils.isEmpty(tagName)){
            return bridge.loadKDString();
        }else{
            return tagName;
        }
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    private String tagKey;
    private String tagName;
}
