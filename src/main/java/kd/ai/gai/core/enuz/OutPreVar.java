/*
 * Defines the default output variables a model step exposes, each with a variable key, a localized
 * display name and an output field type.
 */
package kd.ai.gai.core.enuz;

import kd.ai.gai.core.enuz.field.type.OutFieldType;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * 大模型的默认输出变量
 */
public enum OutPreVar {

    GPT_OUTPUT("prompt_output", new MultiLangEnumBridge("默认输出", "OutPreVar_0", "ai-gai-core"), OutFieldType.STRING),

    RESONING_OUTPUT("reasoning_output", new MultiLangEnumBridge("推理过程输出", "OutPreVar_1", "ai-gai-core"), OutFieldType.STRING);

    private String var;
    private MultiLangEnumBridge name;
    private OutFieldType type;

    OutPreVar(String var, MultiLangEnumBridge name, OutFieldType type){
        this.var = var;
        this.name = name;
        this.type = type;
    }

    public String getVar() {
        return var;
    }

    /**
     * The setters overwrite fields of the shared constant, so a changed var, name or type is seen
     * by every caller that uses this constant afterwards.
     */
    public void setVar(String var) {
        this.var = var;
    }

    public String getName() {
        return name.loadKDString();
    }

    public void setName(MultiLangEnumBridge name) {
        this.name = name;
    }

    public OutFieldType getType() {
        return type;
    }

    public void setType(OutFieldType type) {
        this.type = type;
    }
}
