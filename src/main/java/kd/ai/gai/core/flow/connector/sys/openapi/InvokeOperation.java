/*
 * Script function invokeOperation that calls an OpenAPI endpoint through OpenApiSdkUtil.invoke and
 * converts the SDK result into a fastjson structure for the script. It takes a URL, a parameter
 * map and an optional header map.
 */
package kd.ai.gai.core.flow.connector.sys.openapi;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import javax.script.ScriptContext;

import kd.ai.gai.flow.dt.D;
import kd.ai.gai.flow.script.core.NativeFunction;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.common.util.OpenApiSdkUtil;

public class InvokeOperation implements NativeFunction
{

    @Override
    public Object call(ScriptContext ctx, Object[] args)
    {
        // Fewer than two arguments is rejected; the third is optional, and anything beyond it is
        // ignored.
        if(args==null||args.length<2){
            throw new IllegalArgumentException(ResManager.loadKDString("OpenAPI.invokeOperation函数要求入参个数为2或3，当前参数个数为：%1$s", "InvokeOperation_0", "ai-gai-core", new Object[] { args != null ? args.length : 0 }));
        }
        String apiUrl = D.s(args[0]);
        Map<String, Object> params = (Map<String, Object>) args[1];
        // With only two arguments the header stays null and is passed to the SDK as null.
        Map<String,String> header = null;
        if(args.length>2){
            header = (Map<String,String>)args[2];
        }
        return JSON.toJSON(OpenApiSdkUtil.invoke(apiUrl, params, header));
    }

    @Override
    public String name()
    {
        return "invokeOperation";
    }

}
