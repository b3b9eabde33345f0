/*
 * Script function queryData that runs a paged OpenAPI query through OpenApiSdkUtil.query and
 * returns the result converted into a fastjson structure. Arguments are apiUrl, a parameter map,
 * pageSize and pageNo, in that order.
 */
package kd.ai.gai.core.flow.connector.sys.openapi;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import javax.script.ScriptContext;

import kd.ai.gai.flow.dt.D;
import kd.ai.gai.flow.script.core.NativeFunction;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.common.util.OpenApiSdkUtil;

public class QueryData implements NativeFunction
{

    @Override
    public Object call(ScriptContext ctx, Object[] args)
    {
        // Any argument count other than four is rejected, extras included, unlike the invoke
        // functions.
        if(args==null||args.length!=4){
            throw new IllegalArgumentException(ResManager.loadKDString("OpenAPI.queryData(apiUrl, data, pageSize, pageNo)函数要求入参个数为4，当前参数个数为：%1$s", "QueryData_0", "isc-iscb-platform-core", new Object[] { args != null ? args.length : 0 }));
        }
        String apiUrl = D.s(args[0]);
        Map<String, Object> params = (Map<String, Object>) args[1];
        int pageSize = D.i(args[2]);
        int pageNo = D.i(args[3]);
        return JSON.toJSON(OpenApiSdkUtil.query(apiUrl, params, pageSize, pageNo));
    }

    @Override
    public String name()
    {
        return "queryData";
    }

}
