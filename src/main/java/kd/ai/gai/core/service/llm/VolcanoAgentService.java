/*
 * Builds sampling parameters for an agent-style chat model and turns its raw replies, either
 * streamed chunks or whole bodies, into ModelResult objects. buildParam copies known keys from a
 * caller's JSON string, or picks a preset by LlmStyle when no string is given. getResult strips an
 * event-stream "data:" prefix and reads token usage from bot_usage.model_usage through sumTokens.
 * It then reads content, finish reason and web-search references from the choices array. Replies
 * it cannot read raise KDBizException carrying the model number and the raw text.
 */
package kd.ai.gai.core.service.llm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.domain.llm.AzureLlmParam;
import kd.ai.gai.core.domain.llm.LLMSearchInfo;
import kd.ai.gai.core.domain.llm.base.ModelResult;
import kd.ai.gai.core.domain.llm.base.ModelResultParam;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * agent模型接口
 */
public class VolcanoAgentService extends Azure35Service {


    private static final Log log = LogFactory.getLog(VolcanoAgentService.class);

    public VolcanoAgentService(int inputLimit, LLM llm) {
        super(inputLimit, llm);
    }

    /**
     * When paramJson has text, only the keys present are set and temperature is the one key with a
     * fallback (0.5). For example {"top_p":0.7} gives temperature 0.5 and top_p 0.7, and leaves
     * the penalties and max_tokens unset. When paramJson is null or empty, the style preset below
     * is used instead and no JSON key is read.
     */
    @Override
    public AzureLlmParam buildParam(LlmStyle llmStyle, String paramJson) {
        AzureLlmParam azureLlmParam = new AzureLlmParam();
        if (StringUtils.isNotEmpty(paramJson)) {
            JSONObject paramObj = JSON.parseObject(paramJson);
            if (paramObj.containsKey("temperature")) {
                azureLlmParam.setTemperature(paramObj.getFloat("temperature"));
            } else {
                azureLlmParam.setTemperature(0.5f);
            }
            if (paramObj.containsKey("top_p")) {
                azureLlmParam.setTop_p(paramObj.getFloat("top_p"));
            }
            if (paramObj.containsKey("presence_penalty")) {
                azureLlmParam.setPresence_penalty(paramObj.getFloat("presence_penalty"));
            }
            if (paramObj.containsKey("frequency_penalty")) {
                azureLlmParam.setFrequency_penalty(paramObj.getFloat("frequency_penalty"));
            }
            if (paramObj.containsKey("max_tokens")) {
                azureLlmParam.setMax_tokens(paramObj.getInteger("max_tokens"));
            }
            // The thinking object is handed on as the parsed JSONObject, without checking its
            // fields.
            if (paramObj.containsKey("thinking")) {
                JSONObject thinkingObject = paramObj.getJSONObject("thinking");
                azureLlmParam.setThinking(thinkingObject);
            }
        } else {
            // Presets: CREATIVITY uses 0.8/0.9/0.1/0.1 for temperature, top_p and the two
            // penalties. PRECISION uses 0/0.95/0/0, and every other style uses 0.5/0.95/0/0.
            switch (llmStyle) {
                case CREATIVITY:
                    azureLlmParam.setTemperature(0.8f);
                    azureLlmParam.setTop_p(0.9f);
                    azureLlmParam.setPresence_penalty(0.1f);
                    azureLlmParam.setFrequency_penalty(0.1f);
                    break;
                case PRECISION:
                    azureLlmParam.setTemperature(0f);
                    azureLlmParam.setTop_p(0.95f);
                    azureLlmParam.setPresence_penalty(0f);
                    azureLlmParam.setFrequency_penalty(0f);
                    break;
                default:
                    azureLlmParam.setTemperature(0.5f);
                    azureLlmParam.setTop_p(0.95f);
                    azureLlmParam.setPresence_penalty(0f);
                    azureLlmParam.setFrequency_penalty(0f);
                    break;
            }
        }
        return azureLlmParam;
    }


    /**
     * In stream mode each call handles one chunk. Empty, empty-choices and delta chunks return
     * content, a [DONE] chunk returns without content, and anything else throws. In whole-body
     * mode the reply must carry choices[0].message.content or it throws.
     */
    @Override
    public ModelResult getResult(ModelResultParam modelResultParam) {
        boolean stream = modelResultParam.isStream();
        // The flag is fixed to true, so references are parsed on every delta chunk.
        boolean searchInfo = true;
        String result = modelResultParam.getResult();
        ModelResult modelResult = new ModelResult();
        if (stream) {
            if (StringUtils.isEmpty(result)) {
                modelResult.setContent("");
                return modelResult;
            }
            // For a "data:" chunk everything before the first "{" is cut, so "data:
            // {\"choices\":[]}" becomes "{\"choices\":[]}". A "data:" chunk with no brace, such as
            // "data: [DONE]", is kept whole so the [DONE] check further down can match it.
            result = result.startsWith("data:") ?
                    result.indexOf("{") != -1 ? result.substring(result.indexOf("{")) : result : result;
            // Usage is read as a String rather than a number so that a bracketed, comma-separated
            // list can be summed by sumTokens.
            if (JSONPath.contains(result, "$.bot_usage.model_usage")) {
                String input_tokens = JSONPath.read(result, "$.bot_usage.model_usage.prompt_tokens", String.class);
                // The count may come back wrapped in brackets, and stripping them turns "[12]"
                // into "12" before parsing. Counts for several models are added up. If nothing
                // is left, the count stays null.
                input_tokens = input_tokens.replace("[", "").replace("]", "");
                modelResult.setPromptTokens(sumTokens(input_tokens));
                String output_tokens = JSONPath.read(result, "$.bot_usage.model_usage.completion_tokens", String.class);
                output_tokens = output_tokens.replace("[", "").replace("]", "");
                modelResult.setCompletionTokens(sumTokens(output_tokens));
                String total_tokens = JSONPath.read(result, "$.bot_usage.model_usage.total_tokens", String.class);
                total_tokens = total_tokens.replace("[", "").replace("]", "");
                modelResult.setTotalTokens(sumTokens(total_tokens));
            }
            // The finish reason is recorded before the content checks, so it is kept on the same
            // chunk that carries content.
            if (JSONPath.contains(result, "$.choices[0].finish_reason")) {
                String finishReason =
                        JSONPath.read(result, "$.choices[0].finish_reason", String.class);
                modelResult.setFinish_reason(finishReason);
            }
            // A chunk whose choices array is empty returns blank content but keeps any token
            // counts already set above.
            if (JSONPath.contains(result, "$.choices")) {
                if ((Integer) JSONPath.read(result, "$.choices.size()", int.class) == 0) {
                    modelResult.setContent("");
                    return modelResult;
                }
            }
            // Delta chunks return here, and a null delta.content becomes "" so callers can append
            // it without a null check.
            if (JSONPath.contains(result, "$.choices[0].delta")) {
                String msg = JSONPath.read(result, "$.choices[0].delta.content", String.class);
                modelResult.setContent(msg == null ? "" : msg);
                if (searchInfo) {
                    // 解析联网搜索结果列表至result.
                    List<LLMSearchInfo> searchInfoList = new ArrayList<>(1);
                    // Each references entry is cast to JSONObject, and site_name maps to source.
                    // The search list is set only when references exist.
                    if (JSONPath.contains(result, "$.references")) {
                        JSONArray searchJson = JSONPath.read(result, "$.references", JSONArray.class);
                        for (Object o : searchJson) {
                            JSONObject search = (JSONObject) o;
                            LLMSearchInfo llmSearchInfo = new LLMSearchInfo();
                            llmSearchInfo.setUrl(search.getString("url"));
                            llmSearchInfo.setLogoUrl(search.getString("logo_url"));
                            llmSearchInfo.setSource(search.getString("site_name"));
                            llmSearchInfo.setSummary(search.getString("summary"));
                            llmSearchInfo.setTitle(search.getString("title"));
                            llmSearchInfo.setPublishTime(search.getString("publish_time"));
                            searchInfoList.add(llmSearchInfo);
                        }
                        modelResult.setSearchInfoList(searchInfoList);
                    }
                }
                return modelResult;
            }
            // The end-of-stream marker returns a result with no content set.
            if (StringUtils.containsIgnoreCase(result, "[DONE]")) {
                return modelResult;
            }
            // The message key formats the model number and the whole unreadable chunk.
            throw new KDBizException(ResManager.loadKDString("%1$s返回结果不正确:%2$s", "VolcanoAgentService_0", "ai-gai-core", new Object[]{this.getLlm().getNumber(), result}));
        }
        // Same bracket stripping and summing as the stream branch.
        if (JSONPath.contains(result, "$.bot_usage.model_usage")) {
            String input_tokens = JSONPath.read(result, "$.bot_usage.model_usage.prompt_tokens", String.class);
            input_tokens = input_tokens.replace("[", "").replace("]", "");
            modelResult.setPromptTokens(sumTokens(input_tokens));
            String output_tokens = JSONPath.read(result, "$.bot_usage.model_usage.completion_tokens", String.class);
            output_tokens = output_tokens.replace("[", "").replace("]", "");
            modelResult.setCompletionTokens(sumTokens(output_tokens));
            String total_tokens = JSONPath.read(result, "$.bot_usage.model_usage.total_tokens", String.class);
            total_tokens = total_tokens.replace("[", "").replace("]", "");
            modelResult.setTotalTokens(sumTokens(total_tokens));
        }
        // The emptiness check comes first so an empty whole-body reply goes straight to the
        // exception. The finish reason is read only alongside content.
        if (!StringUtils.isEmpty(result) && JSONPath.contains(result, "$.choices[0].message.content")) {
            modelResult.setContent(JSONPath.read(result, "$.choices[0].message.content", String.class));
            if (JSONPath.contains(result, "$.choices[0].finish_reason")) {
                String finishReason =
                        JSONPath.read(result, "$.choices[0].finish_reason", String.class);
                modelResult.setFinish_reason(finishReason);
            }
            return modelResult;
        }
        throw new KDBizException(ResManager.loadKDString("%1$s返回结果不正确:%2$s", "VolcanoAgentService_0", "ai-gai-core", new Object[]{this.getLlm().getNumber(), result}));
    }

    /**
     * Splits on commas and adds the trimmed parts, so "12, 30" gives 42 and "7" gives 7. A null or
     * empty input gives null. A part that is not a whole number makes Long.parseLong throw
     * NumberFormatException.
     */
    private static Long sumTokens(String tokens) {
        if (StringUtils.isEmpty(tokens)) {
            return null;
        }
        long sum = 0L;
        for (String part : tokens.split(",")) {
            sum += Long.parseLong(part.trim());
        }
        return sum;
    }

}
