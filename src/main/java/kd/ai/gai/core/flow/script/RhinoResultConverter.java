/*
 * Serializes a script result to a JSON string using Rhino's own JSON.stringify in the given
 * context and scope.
 */
package kd.ai.gai.core.flow.script;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.Scriptable;

/**
 * Javascript结果对象转换
 */
public class RhinoResultConverter {

    /**
     * 使用Rhino内置JSON序列化
     */
    public static String convertUsingRhinoJson(Object rhinoResult, Context cx, Scriptable scope) {
        // 使用Rhino的JSON.stringify方法
        Object json = NativeJSON.stringify(cx, scope, rhinoResult, null, null);
        // Values JSON cannot represent, such as undefined, yield null.
        return json instanceof String ? (String) json : null;
    }

}
