// Part of the stand-in for the model gateway app (ai/aicc): writes the chat model's answer in the
// reply format of the vendor behind a service, whole or as stream lines.
package kd.ai.aicc;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * The vendor formats: OpenAI style (choices/message or choices/delta, tool_calls), Baidu ERNIE
 * ("result", "function_call"), DashScope ("output.text"), Tencent Hunyuan ("Response.Choices" and
 * "Choices[].Delta"), Claude messages on Bedrock ("content[0].text"; stream lines carry the event
 * base64-encoded in "bytes") and Claude 2 ("completion"). A stream is a list of SSE data lines
 * ending with "data: [DONE]".
 */
public final class ChatFormats {
    public static final String DONE = "data: [DONE]";

    public enum Protocol {
        OPENAI, BAIDU, DASHSCOPE, TENCENT, CLAUDE, CLAUDE2
    }

    private ChatFormats() {
    }

    /** The format of a model, by its number, else by the request's shape. */
    public static Protocol protocol(String llmNumber, JSONObject request) {
        String n = llmNumber == null ? "" : llmNumber;
        boolean dashScopeShape = request != null && request.get("input") instanceof JSONObject;
        if (n.startsWith("BAIDU_")) {
            return Protocol.BAIDU;
        }
        if (n.equals("ALI_GPT_QWEN") || n.startsWith("ALI_") && dashScopeShape) {
            return Protocol.DASHSCOPE;
        }
        if (n.startsWith("TENCENT_")) {
            return Protocol.TENCENT;
        }
        if (n.equals("AWS_ANTHROPIC_CLAUDE_MESSAGES")) {
            return Protocol.CLAUDE;
        }
        if (n.startsWith("AWS_CLAUDE2")) {
            return Protocol.CLAUDE2;
        }
        if (request != null && n.isEmpty()) {
            if (request.containsKey("anthropic_version")) {
                return Protocol.CLAUDE;
            }
            if (request.get("prompt") instanceof String && !request.containsKey("messages")) {
                return Protocol.CLAUDE2;
            }
            if (dashScopeShape) {
                return Protocol.DASHSCOPE;
            }
            if (request.containsKey("functions") || request.containsKey("user_id")) {
                return Protocol.BAIDU;
            }
        }
        return Protocol.OPENAI;
    }

    /** The whole (non-stream) reply body. */
    public static String whole(Protocol p, ChatModel.Reply r, String taskId, String model) {
        JSONObject o = new JSONObject(true);
        switch (p) {
            case BAIDU:
                o.put("id", "as-" + taskId);
                o.put("object", "chat.completion");
                o.put("created", now());
                o.put("result", r.isFunctionCall() ? "" : r.getContent());
                if (r.isFunctionCall()) {
                    o.put("function_call", baiduFunction(r));
                }
                o.put("is_truncated", false);
                o.put("need_clear_history", false);
                o.put("usage", usage(r));
                break;
            case DASHSCOPE:
                JSONObject output = new JSONObject(true);
                output.put("text", r.getContent());
                output.put("finish_reason", "stop");
                o.put("output", output);
                o.put("usage", usage(r));
                o.put("request_id", taskId);
                break;
            case TENCENT:
                JSONObject msg = new JSONObject(true);
                msg.put("Role", "assistant");
                msg.put("Content", r.getContent());
                JSONObject choice = new JSONObject(true);
                choice.put("Message", msg);
                choice.put("FinishReason", "stop");
                JSONObject resp = new JSONObject(true);
                resp.put("Choices", array(choice));
                resp.put("Usage", tencentUsage(r));
                resp.put("RequestId", taskId);
                o.put("Response", resp);
                o.put("usage", usage(r));
                break;
            case CLAUDE:
                // No model or stop_sequence field is written, though the Anthropic Messages
                // response carries both.
                o.put("id", "msg_" + taskId);
                o.put("type", "message");
                o.put("role", "assistant");
                JSONObject part = new JSONObject(true);
                part.put("type", "text");
                part.put("text", r.getContent());
                o.put("content", array(part));
                o.put("stop_reason", "end_turn");
                o.put("usage", claudeUsage(r));
                break;
            case CLAUDE2:
                o.put("completion", r.getContent());
                o.put("stop_reason", "stop_sequence");
                o.put("usage", claudeUsage(r));
                break;
            default:
                o.put("id", "chatcmpl-" + taskId);
                o.put("object", "chat.completion");
                o.put("created", now());
                o.put("model", model);
                JSONObject message = new JSONObject(true);
                message.put("role", "assistant");
                message.put("content", r.isFunctionCall() ? null : r.getContent());
                if (r.getThink() != null) {
                    message.put("reasoning_content", r.getThink());
                }
                if (r.isFunctionCall()) {
                    message.put("tool_calls", array(toolCall(r, true)));
                }
                JSONObject c = new JSONObject(true);
                c.put("index", 0);
                c.put("message", message);
                c.put("finish_reason", r.isFunctionCall() ? "tool_calls" : "stop");
                o.put("choices", array(c));
                o.put("usage", usage(r));
                break;
        }
        return JSONObject.toJSONString(o, SerializerFeature.WriteMapNullValue);
    }

    /**
     * The stream lines of the reply: the reasoning and the answer in pieces of at most
     * pieceChars characters (a function call in its name and its arguments), a closing line
     * with the usage, then {@link #DONE}.
     */
    public static List<String> stream(Protocol p, ChatModel.Reply r, String taskId, String model, int pieceChars) {
        List<String> lines = new ArrayList<>();
        List<String> thinkPieces = pieces(r.getThink(), pieceChars);
        List<String> pieces = pieces(r.getContent(), pieceChars);
        int seq = 0;
        switch (p) {
            case BAIDU:
                if (r.isFunctionCall()) {
                    JSONObject o = baiduChunk(taskId, seq, true, "");
                    o.put("function_call", baiduFunction(r));
                    o.put("usage", usage(r));
                    lines.add(data(o));
                    break;
                }
                for (int i = 0; i < pieces.size(); i++) {
                    boolean last = i == pieces.size() - 1;
                    JSONObject o = baiduChunk(taskId, i, last, pieces.get(i));
                    if (last) {
                        o.put("usage", usage(r));
                    }
                    lines.add(data(o));
                }
                if (pieces.isEmpty()) {
                    JSONObject o = baiduChunk(taskId, 0, true, "");
                    o.put("usage", usage(r));
                    lines.add(data(o));
                }
                break;
            case DASHSCOPE:
                for (String piece : pieces) {
                    JSONObject out = new JSONObject(true);
                    out.put("text", piece);
                    out.put("finish_reason", "null");
                    JSONObject o = new JSONObject(true);
                    o.put("output", out);
                    o.put("request_id", taskId);
                    lines.add(data(o));
                }
                JSONObject endOut = new JSONObject(true);
                endOut.put("text", "");
                endOut.put("finish_reason", "stop");
                JSONObject end = new JSONObject(true);
                end.put("output", endOut);
                end.put("usage", usage(r));
                end.put("request_id", taskId);
                lines.add(data(end));
                break;
            case TENCENT:
                for (String piece : pieces) {
                    lines.add(data(tencentChunk(piece, "")));
                }
                JSONObject tEnd = tencentChunk("", "stop");
                tEnd.put("usage", usage(r));
                lines.add(data(tEnd));
                break;
            case CLAUDE:
                // Only message_start, content_block_delta and message_stop events are written
                // here, and message_start carries no message object. Anthropic's Messages stream
                // also sends content_block_start, content_block_stop and a message_delta that
                // holds the stop reason and the output usage.
                JSONObject start = new JSONObject(true);
                start.put("type", "message_start");
                lines.add(data(bytes(start)));
                for (String piece : pieces) {
                    JSONObject delta = new JSONObject(true);
                    delta.put("type", "text_delta");
                    delta.put("text", piece);
                    JSONObject ev = new JSONObject(true);
                    ev.put("type", "content_block_delta");
                    ev.put("index", 0);
                    ev.put("delta", delta);
                    lines.add(data(bytes(ev)));
                }
                JSONObject stop = new JSONObject(true);
                stop.put("type", "message_stop");
                JSONObject cEnd = bytes(stop);
                cEnd.put("usage", claudeUsage(r));
                lines.add(data(cEnd));
                break;
            case CLAUDE2:
                for (String piece : pieces) {
                    JSONObject ev = new JSONObject(true);
                    ev.put("completion", piece);
                    ev.put("stop_reason", null);
                    lines.add(data(bytes(ev)));
                }
                JSONObject last = new JSONObject(true);
                last.put("completion", "");
                last.put("stop_reason", "stop_sequence");
                JSONObject c2End = bytes(last);
                c2End.put("usage", claudeUsage(r));
                lines.add(data(c2End));
                break;
            default:
                // No chunk here carries delta.role, whereas the OpenAI API sends role "assistant"
                // in the first chunk's delta.
                for (String piece : thinkPieces) {
                    JSONObject delta = new JSONObject(true);
                    delta.put("reasoning_content", piece);
                    lines.add(data(openAiChunk(taskId, model, delta, null)));
                }
                if (r.isFunctionCall()) {
                    JSONObject call = toolCall(r, false);
                    JSONObject d1 = new JSONObject(true);
                    d1.put("tool_calls", array(call));
                    lines.add(data(openAiChunk(taskId, model, d1, null)));
                    JSONObject fn = new JSONObject(true);
                    fn.put("arguments", r.getArguments());
                    JSONObject call2 = new JSONObject(true);
                    call2.put("index", 0);
                    call2.put("function", fn);
                    JSONObject d2 = new JSONObject(true);
                    d2.put("tool_calls", array(call2));
                    lines.add(data(openAiChunk(taskId, model, d2, null)));
                } else {
                    for (String piece : pieces) {
                        JSONObject delta = new JSONObject(true);
                        delta.put("content", piece);
                        lines.add(data(openAiChunk(taskId, model, delta, null)));
                    }
                }
                lines.add(data(openAiChunk(taskId, model, new JSONObject(), r.isFunctionCall() ? "tool_calls" : "stop")));
                // This usage-only chunk with empty choices is always sent, and it has no created
                // or model field. The OpenAI API sends it only when the request sets
                // stream_options.include_usage.
                JSONObject u = new JSONObject(true);
                u.put("id", "chatcmpl-" + taskId);
                u.put("object", "chat.completion.chunk");
                u.put("choices", new JSONArray());
                u.put("usage", usage(r));
                lines.add(data(u));
                break;
        }
        lines.add(DONE);
        return lines;
    }

    /** The text cut into pieces of at most n characters, breaking after spaces or punctuation where it can. */
    static List<String> pieces(String text, int n) {
        List<String> out = new ArrayList<>();
        if (text == null || text.isEmpty()) {
            return out;
        }
        int size = Math.max(1, n);
        int i = 0;
        while (i < text.length()) {
            int end = Math.min(text.length(), i + size);
            if (end < text.length()) {
                int cut = -1;
                for (int j = end; j > i + size / 2; j--) {
                    char ch = text.charAt(j - 1);
                    if (Character.isWhitespace(ch) || ",.;:!?，。；：！？、".indexOf(ch) >= 0) {
                        cut = j;
                        break;
                    }
                }
                if (cut > 0) {
                    end = cut;
                }
                if (Character.isHighSurrogate(text.charAt(end - 1))) {
                    end++;
                }
            }
            out.add(text.substring(i, end));
            i = end;
        }
        return out;
    }

    private static JSONObject openAiChunk(String taskId, String model, JSONObject delta, String finish) {
        JSONObject c = new JSONObject(true);
        c.put("index", 0);
        c.put("delta", delta);
        c.put("finish_reason", finish);
        JSONObject o = new JSONObject(true);
        o.put("id", "chatcmpl-" + taskId);
        o.put("object", "chat.completion.chunk");
        o.put("created", now());
        o.put("model", model);
        o.put("choices", array(c));
        return o;
    }

    private static JSONObject baiduChunk(String taskId, int seq, boolean end, String text) {
        JSONObject o = new JSONObject(true);
        o.put("id", "as-" + taskId);
        o.put("object", "chat.completion");
        o.put("created", now());
        o.put("sentence_id", seq);
        o.put("is_end", end);
        o.put("result", text);
        return o;
    }

    private static JSONObject tencentChunk(String text, String finish) {
        JSONObject delta = new JSONObject(true);
        delta.put("Role", "assistant");
        delta.put("Content", text);
        JSONObject c = new JSONObject(true);
        c.put("Delta", delta);
        c.put("FinishReason", finish);
        JSONObject o = new JSONObject(true);
        o.put("Choices", array(c));
        return o;
    }

    private static JSONObject toolCall(ChatModel.Reply r, boolean withArguments) {
        JSONObject fn = new JSONObject(true);
        fn.put("name", r.getFunction());
        fn.put("arguments", withArguments ? r.getArguments() : "");
        JSONObject call = new JSONObject(true);
        call.put("index", 0);
        call.put("id", r.getCallId());
        call.put("type", "function");
        call.put("function", fn);
        return call;
    }

    private static JSONObject baiduFunction(ChatModel.Reply r) {
        JSONObject fn = new JSONObject(true);
        fn.put("name", r.getFunction());
        fn.put("arguments", r.getArguments());
        fn.put("thoughts", "");
        return fn;
    }

    private static JSONObject bytes(JSONObject event) {
        JSONObject o = new JSONObject(true);
        o.put("bytes", Base64.getEncoder().encodeToString(event.toJSONString().getBytes(StandardCharsets.UTF_8)));
        return o;
    }

    private static JSONObject usage(ChatModel.Reply r) {
        JSONObject u = new JSONObject(true);
        u.put("prompt_tokens", r.getPromptTokens());
        u.put("completion_tokens", r.getCompletionTokens());
        u.put("total_tokens", r.getTotalTokens());
        return u;
    }

    private static JSONObject tencentUsage(ChatModel.Reply r) {
        JSONObject u = new JSONObject(true);
        u.put("PromptTokens", r.getPromptTokens());
        u.put("CompletionTokens", r.getCompletionTokens());
        u.put("TotalTokens", r.getTotalTokens());
        return u;
    }

    private static JSONObject claudeUsage(ChatModel.Reply r) {
        JSONObject u = new JSONObject(true);
        u.put("input_tokens", r.getPromptTokens());
        u.put("output_tokens", r.getCompletionTokens());
        return u;
    }

    private static JSONArray array(Object item) {
        JSONArray a = new JSONArray();
        a.add(item);
        return a;
    }

    private static String data(JSONObject o) {
        return "data: " + JSONObject.toJSONString(o, SerializerFeature.WriteMapNullValue);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
