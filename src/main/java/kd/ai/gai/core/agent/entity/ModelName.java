/*
 * Each constant carries one fixed vendor model string, read through getModelName. Nothing here
 * maps that string back to a constant.
 */
package kd.ai.gai.core.agent.entity;

/**
 * 模型编码对应的厂商模型名，转发请求时写入请求参数的 model。
 */
public enum ModelName {
    MOONSHOT_V1_8K("moonshot-v1-8k"),
    MOONSHOT_V1_32K("moonshot-v1-32k"),
    MOONSHOT_V1_128K("moonshot-v1-128k");

    private final String modelName;

    ModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getModelName() {
        return modelName;
    }
}
