/*
 * The three-argument constructor fills id and a nested Function. index stays null and type keeps
 * its default, so even a bare new instance reports type "function".
 */
package kd.ai.gai.core.domain.dto;

import java.io.Serializable;

/**
 * 大模型返回的一次函数（工具）调用，OpenAI 协议的 tool_calls 元素：
 * {"index":0,"id":"call_x","type":"function","function":{"name":"..","arguments":".."}}.
 * Serialised as it is into the "tool_calls" of OpenAI-compatible answers.
 */
public class FunctionCallResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A boxed Integer, so an unset index stays null rather than 0.
     */
    private Integer index;
    private String id;
    /**
     * Set by the field initialiser, so it holds "function" under every constructor unless setType
     * replaces it.
     */
    private String type = "function";
    private Function function;

    public FunctionCallResponse() {
    }

    public FunctionCallResponse(String id, String name, String arguments) {
        this.id = id;
        this.function = new Function(name, arguments);
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Function getFunction() {
        return function;
    }

    public void setFunction(Function function) {
        this.function = function;
    }

    /**
     * 被调用的函数：名称及 JSON 文本形式的参数。
     */
    public static class Function implements Serializable {

        private static final long serialVersionUID = 1L;

        private String name;
        /**
         * Kept as raw text; nothing here parses or checks it as JSON.
         */
        private String arguments;

        public Function() {
        }

        public Function(String name, String arguments) {
            this.name = name;
            this.arguments = arguments;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getArguments() {
            return arguments;
        }

        public void setArguments(String arguments) {
            this.arguments = arguments;
        }
    }
}
