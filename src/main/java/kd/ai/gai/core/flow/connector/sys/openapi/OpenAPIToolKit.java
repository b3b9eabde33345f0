/*
 * Builds a name-to-function map that scripts use as one object, each function stored under its own
 * name().
 */
package kd.ai.gai.core.flow.connector.sys.openapi;

import java.util.LinkedHashMap;

import kd.ai.gai.flow.script.core.NativeFunction;

/**
 * 代码节点脚本对象 OpenAPI：OpenAPI.invokeOperation(url, params[, headers])、
 * OpenAPI.invokeOperation2(url, params, headers) 与 OpenAPI.queryData(url, params, pageSize, pageNo)。
 */
public class OpenAPIToolKit extends LinkedHashMap<String, NativeFunction> {

    private static final long serialVersionUID = 1L;

    public OpenAPIToolKit() {
        add(new InvokeOperation());
        add(new InvokeOperation2());
        add(new QueryData());
    }

    private void add(NativeFunction function) {
        // A later function with the same name would replace an earlier one.
        put(function.name(), function);
    }
}
