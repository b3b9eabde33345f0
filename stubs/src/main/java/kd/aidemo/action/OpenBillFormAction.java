// Stand-in for a business app's (aidemo) front-end action, called by class name through its
// IGPTService: it answers what the page is to do ("actionresult": open the bill of the given number).
package kd.aidemo.action;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.gpt.IGPTFormAction;

public class OpenBillFormAction implements IGPTFormAction {

    @Override
    public Map<String, String> invokeAction(String pageId, String action, Map<String, String> params) {
        Map<String, Object> todo = new HashMap<>();
        todo.put("pageId", pageId);
        todo.put("open", params.get("billno"));
        Map<String, String> out = new HashMap<>();
        out.put("actionresult", JSON.toJSONString(todo));
        out.put("opened", params.get("billno"));
        return out;
    }
}
