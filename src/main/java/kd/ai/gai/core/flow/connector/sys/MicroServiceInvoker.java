/*
 * Lets a code-node script call an app microservice method in a given cloud. The first four
 * arguments pick the service and method, the rest are passed on, and the result is converted with
 * fastjson for the script. The class also holds the helper the other invokers use to restore the
 * session's request context.
 */
package kd.ai.gai.core.flow.connector.sys;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;

import javax.script.ScriptContext;

import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.flow.dt.D;
import kd.ai.gai.flow.script.core.NativeFunction;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 代码节点脚本函数 invokeMicroService(cloudId, appId, serviceName, methodName, ...params)：调用指定云、应用的
 * 微服务方法，其余参数依次作为方法参数。返回值转为脚本可用的对象（对象、数组或简单值）。
 */
public class MicroServiceInvoker implements NativeFunction {

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        if (args == null || args.length < 4) {
            throw new IllegalArgumentException(ResManager.loadKDString("invokeMicroService函数要求入参个数至少为4，当前参数个数为：%1$s",
                    "MicroServiceInvoker_0", "ai-gai-core", args != null ? args.length : 0));
        }
        restoreRequestContext(ctx);
        // The method gets the arguments from index 4 on, in order and with nulls kept; with
        // exactly four arguments it gets none.
        Object[] params = Arrays.copyOfRange(args, 4, args.length);
        Object result = DispatchServiceHelper.invokeBizService(D.s(args[0]), D.s(args[1]), D.s(args[2]), D.s(args[3]), params);
        return JSON.toJSON(result);
    }

    /**
     * Calls run with the request context of the chat session the code node belongs to.
     */
    static void restoreRequestContext(ScriptContext ctx) {
        String chatSessionId = GetContext.chatSessionIdOf(ctx);
        // Without a session id, the thread's current request context is kept as it is.
        if (chatSessionId != null) {
            FlowCacheData.restoreRequestContext(chatSessionId);
        }
    }

    @Override
    public String name() {
        return "invokeMicroService";
    }
}
