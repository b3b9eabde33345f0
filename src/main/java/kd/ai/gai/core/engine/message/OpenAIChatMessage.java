/*
 * Holds an OpenAI-style chat request for the engine: the parsed parameters, the JSON input as it
 * arrived, and the LLM enum value to call.
 */
package kd.ai.gai.core.engine.message;

import kd.ai.gai.core.domain.dto.OpenAIChatParams;
import kd.ai.gai.core.engine.Message;
import kd.ai.gai.core.enuz.LLM;

public class OpenAIChatMessage extends Message {

    private OpenAIChatParams openAIChatParams;
    /**
     * Kept alongside openAIChatParams. No code here keeps the two in step.
     */
    private String originJsonInput;
    //需要用的llm
    private LLM llm;

    public OpenAIChatParams getOpenAIChatParams() {
        return openAIChatParams;
    }

    public void setOpenAIChatParams(OpenAIChatParams openAIChatParams) {
        this.openAIChatParams = openAIChatParams;
    }

    public String getOriginJsonInput() {
        return originJsonInput;
    }

    public void setOriginJsonInput(String originJsonInput) {
        this.originJsonInput = originJsonInput;
    }

    public LLM getLlm() {
        return llm;
    }

    public void setLlm(LLM llm) {
        this.llm = llm;
    }
}
