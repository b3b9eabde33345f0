/*
 * Serializable request holder that pairs a model service code with a fastjson JSONObject. The
 * JSONObject is stored as given and never inspected here.
 */
package kd.ai.gai.core.agent.entity;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

/**
 * 直接转发给大模型的请求：模型服务编码与原样传递的模型请求参数。
 */
public class LLMTransferRequestBizParams implements Serializable {

    private static final long serialVersionUID = 1L;

    private String llm;

    /**
     * Held by reference, so changing the object after calling the setter also changes this
     * request.
     */
    private JSONObject llmParam;

    public String getLlm() {
        return llm;
    }

    public void setLlm(String llm) {
        this.llm = llm;
    }

    public JSONObject getLlmParam() {
        return llmParam;
    }

    public void setLlmParam(JSONObject llmParam) {
        this.llmParam = llmParam;
    }
}
