/*
 * Script function invokeOperation2, which calls OpenApiSdkUtil.invokeOpenApi and converts the SDK
 * result into a fastjson structure for the script. Unlike invokeOperation, the header slot must
 * always be supplied, though it may hold null.
 */
package kd.ai.gai.core.flow.connector.sys.openapi;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import javax.script.ScriptContext;

import kd.ai.gai.flow.dt.D;
import kd.ai.gai.flow.script.core.NativeFunction;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.common.util.OpenApiSdkUtil;

public class InvokeOperation2 implements NativeFunction
{

    @Override
    public Object call(ScriptContext ctx, Object[] args)
    {
        // Fewer than three arguments is rejected; extra arguments beyond the third are not checked
        // and are ignored.
        if(args==null||args.length<3){
            throw new IllegalArgumentException(ResManager.loadKDString("OpenAPI.invokeOperation2函数要求入参个数为3，当前参数个数为：%1$s", "InvokeOperation2_0", "ai-gai-core", new Object[] { args != null ? args.length : 0 }));
        }
        String apiUrl = D.s(args[0]);
        Map<String, Object> params = (Map<String, Object>) args[1];
        Map<String,String> header = null;
        // A null header argument becomes an empty map, so from here the SDK never receives a null
        // header.
        if(args[2]!=null){
            header = (Map<String,String>)args[2];
        }else{
            header = new HashMap<>();
        }
        return JSON.toJSON(OpenApiSdkUtil.invokeOpenApi(apiUrl, params, header));
    }

    @Override
    public String name()
    {
        return "invokeOperation2";
    }

}
