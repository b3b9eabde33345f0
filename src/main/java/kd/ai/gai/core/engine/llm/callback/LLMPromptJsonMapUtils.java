/*
 * Builds a map from each of a prompt's output variable names to its value, taken from the LLM
 * reply's raw text and its parsed JSON object.
 */
package kd.ai.gai.core.engine.llm.callback;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.PromptOutVar;
import kd.ai.gai.core.enuz.OutPreVar;
import kd.ai.gai.core.util.PropUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public class LLMPromptJsonMapUtils {
    /**
     * Throws when the prompt declares no output variables. For GPT_OUTPUT, the whole JSON is
     * serialized when JSON analysis is on, and that throws if the JSON is empty; otherwise the raw
     * text is used. For other names, a top-level key is read directly. A dotted name such as a.b
     * that is not itself a key goes through PropUtil.getValueByPath. A missing value maps to null.
     */
    public static Map<String, String> getPromptJsonMap(String origin, JSONObject jsonObject, List<PromptOutVar> promptOutVarList) {
        Map<String,String> result = new HashMap<>();
        // 使用prompt中的推理输出变量过滤json参数,构造context
        if (promptOutVarList == null || promptOutVarList.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请检查prompt中提示输出参数配置.", "LLMPromptJsonMapUtils_0", "ai-gai-core", new Object[0]));
        }
        for (PromptOutVar promptOutVar : promptOutVarList) {
            if (promptOutVar.getVar().equals(OutPreVar.GPT_OUTPUT.getVar())) {
                if (promptOutVar.getJsonAnalysis()) {
                    if (jsonObject.isEmpty()) {
                        throw new KDBizException(ResManager.loadKDString("json提取异常：%1$s", "LLMPromptJsonMapUtils_1", "ai-gai-core", new Object[]{origin}));
                    }
                    result.put(OutPreVar.GPT_OUTPUT.getVar(), jsonObject.toJSONString());
                } else {
                    result.put(OutPreVar.GPT_OUTPUT.getVar(), origin);
                }
            } else {
                if (!jsonObject.containsKey(promptOutVar.getVar()) && promptOutVar.getVar().contains(".")) {
                    Object value = PropUtil.getValueByPath(jsonObject, promptOutVar.getVar());
                    result.put(promptOutVar.getVar(), value == null ? null : value.toString());
                } else {
                    result.put(promptOutVar.getVar(), jsonObject.getString(promptOutVar.getVar()));
                }
            }
        }
        return result;
    }
}
