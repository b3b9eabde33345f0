/*
 * Lets a code-node script call an action of a business-app plugin. It checks the arguments, turns
 * the optional params object into a string map and restores the session's request context. It then
 * dispatches through the app's IGPTService and converts the result for the script.
 */
package kd.ai.gai.core.flow.connector.sys;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import javax.script.ScriptContext;

import kd.ai.gai.flow.dt.D;
import kd.ai.gai.flow.script.core.NativeFunction;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 代码节点脚本函数 invokeJavaAction(appId, className, actionName[, params])：通过业务应用的 IGPTService 调用
 * 插件类（IGPTAction）的 invokeAction(actionName, params)。params 为对象，值转为文本；返回插件返回的键值对。
 */
public class JavaActionInvoker implements NativeFunction {

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        // Fewer than three arguments is an error; arguments after the fourth are ignored.
        if (args == null || args.length < 3) {
            throw new IllegalArgumentException(ResManager.loadKDString("invokeJavaAction函数要求入参个数为3或4，当前参数个数为：%1$s",
                    "JavaActionInvoker_0", "ai-gai-core", args != null ? args.length : 0));
        }
        String appId = D.s(args[0]);
        String className = D.s(args[1]);
        String actionName = D.s(args[2]);
        Map<String, String> params = new HashMap<>();
        // A fourth argument that is not a Map is ignored, which leaves params empty.
        if (args.length > 3 && args[3] instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) args[3]).entrySet()) {
                Object value = entry.getValue();
                // Non-string values are sent as JSON text: 5 becomes "5" and a list [1,2] becomes
                // "[1,2]". A null value stays null.
                params.put(String.valueOf(entry.getKey()), value == null ? null
                        : value instanceof String ? (String) value : JSON.toJSONString(value));
            }
        }
        // This must come before the dispatch so that the call runs with the session's request
        // context.
        MicroServiceInvoker.restoreRequestContext(ctx);
        Object result = DispatchServiceHelper.invokeBOSService(appId, "IGPTService", "invokeGptAction",
                className, "invokeAction", new Object[]{actionName, params});
        return JSON.toJSON(result);
    }

    @Override
    public String name() {
        return "invokeJavaAction";
    }
}
