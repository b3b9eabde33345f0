package kd.ai.gai.core.agent;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.gpt.IGPTAction;

/** A business app's host action for the tool tests: greets the given name in the configured tone. */
public class GreetAction implements IGPTAction {

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        Map<String, String> out = new HashMap<>();
        out.put("greeting", JSON.parseObject(params.get("configParams")).getString("tone") + " hello, " + params.get("name"));
        out.put("action", action);
        return out;
    }
}
