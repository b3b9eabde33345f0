/*
 * Takes the sync answer and the playground pushes from the chat scenario, then drives two more
 * streamed calls itself through HandlerFactory.runHandler, each on a fresh channel from
 * LLMTokenSSEPublisher. The iterator for each channel is taken before the handler runs, and drain
 * reads it to the end after the handler returns, so every chunk, the last one included, is
 * collected.
 */
package kd.ai.gai.core.engine.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.domain.dto.OpenAIChatParams;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.message.APILLMMessage;
import kd.ai.gai.core.engine.message.OpenAIChatMessage;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.support.Scenarios;
import kd.ai.gai.core.sse.cache.LLMTokenSSEPublisher;
import kd.ai.gai.core.sse.iterator.LLMTokenIterator;
import kd.bos.runner.HostRecord;
import kd.bos.runner.ScenarioRunner;

/**
 * Open-API model calls (examples/chat-openai.json): OpenAI-compatible chat completions, sync and
 * streamed as chunks ending in [DONE] through the SSE publisher, and a stored prompt's streamed
 * answer to the same publisher (APILLMHandler), and a prompt-playground test streamed to its page
 * (PromptTestHandler).
 */
class OpenAIChatJobsTest {

    /**
     * Both streamed calls share this question, so each must produce the same known answer.
     */
    private static final String QUESTION = "What is the capital of France?";

    @Test
    void openAIChatSyncAndStreamedAndApiLLMOverSse() throws Exception {
        ScenarioRunner r = Scenarios.run("examples/chat-openai.json");
        Map<?, ?> data = (Map<?, ?>) JSON.toJSON(r.result("sync"));
        assertEquals("The capital of France is Paris.", ((Map<?, ?>) data.get("data")).get("llmValue"));

        // the prompt-playground test streams its answer to the playground page, then its end
        StringBuilder pushed = new StringBuilder();
        // After the loop this holds the content of the final push, which must be the playground
        // page's end marker.
        String last = "";
        for (Object push : HostRecord.list("push")) {
            last = ((JSONObject) JSON.toJSON(push)).getString("content");
            // A push can carry several streamed pieces; the regex collects every message value in
            // order, and the pieces joined must give the full answer.
            Matcher piece = Pattern.compile("\"message\":\"([^\"]*)\"").matcher(last);
            while (piece.find()) {
                pushed.append(piece.group(1));
            }
        }
        assertEquals("The capital of France is Paris.", pushed.toString());
        assertTrue(last.contains("\"streamDone\"") && last.contains("page1100401"), last);

        String sse = LLMTokenSSEPublisher.create();
        // The iterator is taken from the new channel before the handler writes to it.
        LLMTokenIterator tokens = LLMTokenSSEPublisher.getIterator(sse);
        Context context = Context.create(SLIDEENV.API_MSERVICE, null, sse, null);
        OpenAIChatParams params = JSON.parseObject("{\"model\":\"CHAT_DEMO\",\"stream\":true,\"messages\":[{\"role\":\"user\",\"content\":\""
                + QUESTION + "\"}]}", OpenAIChatParams.class);
        OpenAIChatMessage message = new OpenAIChatMessage();
        // The session id comes from the context that was built on the sse channel, which ties the
        // message to that context.
        message.setChatSessionId(context.getChatSessionId());
        message.setLlm(LLM.OPENAI_PROTOCOL_GPT);
        message.setOpenAIChatParams(params);
        // The parameters' own JSON is stored as the original input, alongside the parsed object.
        message.setOriginJsonInput(JSON.toJSONString(params));
        HandlerFactory.runHandler(context, message);
        List<String> chunks = drain(tokens);
        assertEquals("[DONE]", chunks.get(chunks.size() - 1));
        StringBuilder text = new StringBuilder();
        for (String chunk : chunks.subList(0, chunks.size() - 1)) {
            JSONObject choice = JSON.parseObject(chunk).getJSONArray("choices").getJSONObject(0);
            // A delta without content, such as the closing chunk that carries finish_reason, adds
            // nothing instead of appending the text null.
            text.append(choice.getJSONObject("delta").getString("content") == null ? "" : choice.getJSONObject("delta").getString("content"));
        }
        assertEquals("The capital of France is Paris.", text.toString());
        assertTrue(chunks.get(chunks.size() - 2).contains("\"finish_reason\":\"stop\""));

        sse = LLMTokenSSEPublisher.create();
        tokens = LLMTokenSSEPublisher.getIterator(sse);
        APILLMMessage api = new APILLMMessage();
        api.setPromptId(2108086076261305344L);
        api.setUserInput(QUESTION);
        api.setStream(true);
        api.setParamMap(new HashMap<>());
        // Runs the stored prompt with an empty parameter map; each of its chunks is a plain JSON
        // object with an llmValue piece, and the last chunk has end set to true.
        HandlerFactory.runHandler(Context.create(SLIDEENV.API_MSERVICE, null, sse, null), api);
        chunks = drain(tokens);
        text.setLength(0);
        for (String chunk : chunks) {
            text.append(JSON.parseObject(chunk).getString("llmValue"));
        }
        assertEquals("The capital of France is Paris.", text.toString());
        assertTrue(JSON.parseObject(chunks.get(chunks.size() - 1)).getBooleanValue("end"));
    }

    /**
     * Collects the remaining tokens in arrival order; it is called only after the handler has
     * returned.
     */
    private static List<String> drain(LLMTokenIterator tokens) {
        List<String> out = new ArrayList<>();
        tokens.forEachRemaining(out::add);
        return out;
    }
}
