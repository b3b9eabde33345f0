/*
 * Script-side wrapper around DispatchServiceHelper that the script engine sees under that name,
 * with an empty namespace. Scripts call invokeBOSService, which strips null arguments before
 * passing the rest to the platform dispatcher. Two probe methods return a fixed "Success" string,
 * and unwrap hands back the wrapped helper instance.
 */
package kd.ai.gai.core.flow.script.kclass;

import kd.bos.script.ScriptWrapper;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.servicehelper.DispatchServiceHelper;

@KSObject(name = "DispatchServiceHelper", namespace = "")
public class KDispatchServiceHelper implements ScriptWrapper<DispatchServiceHelper> {

    private static final String RESULT_SUCCESS = "Success";

    private DispatchServiceHelper dispatchServiceHelper;

    public KDispatchServiceHelper() {
        this(new DispatchServiceHelper());
    }

    public KDispatchServiceHelper(DispatchServiceHelper dispatchServiceHelper) {
        this.dispatchServiceHelper = dispatchServiceHelper;
    }

    @KSMethod
    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... paras) {
        // Nulls are removed before dispatch, so later arguments shift left. For example, (a, null,
        // b) reaches the service as (a, b), and a null varargs array stays null.
        return DispatchServiceHelper.invokeBOSService(appId, serviceName, methodName, removeNulls(paras));
    }

    /**
     * Works in two passes: it counts the non-null items so the result array has the exact size,
     * then copies them in their original order. An empty or all-null array gives an empty array.
     */
    private static Object[] removeNulls(Object[] array) {
        if (array == null) {
            return null;
        }

        int nonNullCount = 0;
        for (Object obj : array) {
            if (obj != null) {
                nonNullCount++;
            }
        }

        Object[] result = new Object[nonNullCount];
        int index = 0;
        for (Object obj : array) {
            if (obj != null) {
                result[index++] = obj;
            }
        }
        return result;
    }

    @KSMethod
    public String test() {
        // Instance probe; it ignores the wrapped helper and returns the same constant as
        // testStatic.
        return RESULT_SUCCESS;
    }

    @KSMethod
    public static String testStatic() {
        return RESULT_SUCCESS;
    }

    @Override
    public DispatchServiceHelper unwrap() {
        return dispatchServiceHelper;
    }
}
