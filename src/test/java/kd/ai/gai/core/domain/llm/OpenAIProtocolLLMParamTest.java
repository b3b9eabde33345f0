/*
 * Feeds setLlmStyle the JSON that a parameter form saved and checks the getters, including that a
 * key missing from the JSON leaves the presence penalty at zero instead of failing the read.
 */
package kd.ai.gai.core.domain.llm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.ai.gai.core.enuz.LlmStyle;

/** Model parameters of OpenAI-protocol models, read from what the parameter form saved. */
class OpenAIProtocolLLMParamTest {

    @Test
    void paramsSavedFromItsOwnFormWithoutPenaltiesAreRead() {
        // The form of getDefaultTypeParam has temperature, top_p and max_tokens only.
        OpenAIProtocolLLMParam param = new OpenAIProtocolLLMParam();
        param.setLlmStyle(LlmStyle.BALANCE, "{\"temperature\":0.5,\"top_p\":0.8,\"max_tokens\":1024}");
        assertEquals(0.5f, param.getTemperature());
        assertEquals(0f, param.getPresence_penalty());
    }
}
