/*
 * Holds one tool call the model chose, as a plain serializable bean: the function name, its
 * arguments, and the model's thought and raw output kept beside them. Only the inputs getter does
 * any work: it creates an insertion-ordered map on first use, so arguments can be added straight
 * to it.
 */
package kd.ai.gai.core.engine.agent.result;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 大模型决定调用的一个技能函数：函数名（ToolService 生成并缓存的名称）与参数。
 */
public class AgentAction implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private Map<String, Object> inputs;

    /**
     * 大模型在调用前给出的思考。
     */
    private String thought;

    /**
     * 大模型输出的原文。
     */
    private String log;

    public AgentAction() {
    }

    /**
     * Keeps the given map itself, not a copy, so later changes by the caller show through
     * getInputs.
     */
    public AgentAction(String name, Map<String, Object> inputs) {
        this.name = name;
        this.inputs = inputs;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * 参数映射，不为 null。
     */
    public Map<String, Object> getInputs() {
        if (inputs == null) {
            inputs = new LinkedHashMap<>(4);
        }
        return inputs;
    }

    public void setInputs(Map<String, Object> inputs) {
        this.inputs = inputs;
    }

    public String getThought() {
        return thought;
    }

    public void setThought(String thought) {
        this.thought = thought;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    @Override
    public String toString() {
        return "AgentAction{name='" + name + "', inputs=" + inputs + "}";
    }
}
