// Stand-in for a business app's (aidemo) host action, called by class name through its IGPTService:
// greets the given name in the configured tone.
package kd.aidemo.action;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.gpt.IGPTAction;

public class GreetAction implements IGPTAction {

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        Map<String, String> out = new HashMap<>();
        out.put("greeting", JSON.parseObject(params.get("configParams")).getString("tone") + " hello, " + params.get("name"));
        out.put("action", action);
        return out;
    }
}
