/*
 * A form action that logs the incoming map as JSON and answers with a map holding only the page id
 * under "pId", ignoring the action name.
 */
package kd.ai.gai.core.engine.sys.action;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.gpt.IGPTFormAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class EmptyFormAction implements IGPTFormAction {
    private static final Log logger = LogFactory.getLog(EmptyFormAction.class);

    @Override
    public Map<String, String> invokeAction(String pageId, String action, Map<String, String> map) {
        logger.info("map : {}", JSONObject.toJSONString(map));
        Map<String, String> mapOutput = new HashMap<>();
        mapOutput.put("pId", pageId);
        return mapOutput;
    }
}
