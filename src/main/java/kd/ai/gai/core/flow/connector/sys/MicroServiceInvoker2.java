/*
 * Lets a code-node script call a platform app's service method without naming a cloud. It restores
 * the session's request context first and converts the result with fastjson.
 */
package kd.ai.gai.core.flow.connector.sys;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;

import javax.script.ScriptContext;

import kd.ai.gai.flow.dt.D;
import kd.ai.gai.flow.script.core.NativeFunction;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 代码节点脚本函数 invokeMicroService2(appId, serviceName, methodName, ...params)：调用平台应用的服务方法
 * （不指定云），其余参数依次作为方法参数；值为 null 的参数不传。返回值转为脚本可用的对象。
 */
public class MicroServiceInvoker2 implements NativeFunction {

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        if (args == null || args.length < 3) {
            throw new IllegalArgumentException(ResManager.loadKDString("invokeMicroService2函数要求入参个数至少为3，当前参数个数为：%1$s",
                    "MicroServiceInvoker2_0", "ai-gai-core", args != null ? args.length : 0));
        }
        MicroServiceInvoker.restoreRequestContext(ctx);
        // Null arguments are dropped, which shifts the later ones: (a, null, b) reaches the method
        // as (a, b).
        Object[] params = Arrays.stream(Arrays.copyOfRange(args, 3, args.length)).filter(p -> p != null).toArray();
        Object result = DispatchServiceHelper.invokeBOSService(D.s(args[0]), D.s(args[1]), D.s(args[2]), params);
        return JSON.toJSON(result);
    }

    @Override
    public String name() {
        return "invokeMicroService2";
    }
}
