/*
 * Runs a fixed agent process synchronously and hands back its data as the action result. It logs
 * the start time and input, copies chatSessionId from the gaiParams JSON into the caller's map,
 * and runs the process with a localized greeting as user input. It then logs the elapsed
 * milliseconds and returns either the process data or an error code and message.
 */
package kd.ai.gai.core.engine.sys.action.process;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.helper.ProcessHelper;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.KDDateFormatUtils;

public class ProcessSyncCall implements IGPTAction {
    private static Log log = LogFactory.getLog(ProcessSyncCall.class);

    @Override
    public Map<String, String> invokeAction(String s, Map<String, String> map) {
        long st = System.currentTimeMillis();
        log.info("ProcessSyncCall start: {}, map:{}", KDDateFormatUtils.getDateTimeFormat().format(new Date(st)), JSONObject.toJSONString(map));
        long processId = 2063060600887456768L;
        String userInput = ResManager.loadKDString("你好", "ProcessSyncCall_0", "ai-gai-core", new Object[0]) + "";
        // gaiParams must be a JSON object string, or the next line fails. The incoming map must
        // also be mutable, because chatSessionId is written into it.
        JSONObject jsonObject = JSONObject.parseObject(map.get("gaiParams"));
        map.put("chatSessionId", jsonObject.getString("chatSessionId"));
        Result result = ProcessHelper.agentCallProcess(processId, userInput, map);
        long et = System.currentTimeMillis();
        log.info("ProcessSyncCall end: {}, cost:{} ms, result:{}", KDDateFormatUtils.getDateTimeFormat().format(new Date(et)), et - st, JSONObject.toJSONString(result));
        if (result.getErrorCode().equals(Errors.OK)) {
            return result.getData();
        } else {
            Map<String, String> errorMap = new HashMap<>();
            errorMap.put("code", result.getErrorCode().getCode());
            errorMap.put("message", result.getErrorCode().getMessage());
            return errorMap;
        }
    }
}
