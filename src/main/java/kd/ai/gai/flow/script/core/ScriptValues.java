/*
 * Converts values both ways between Java and Rhino. toJs turns Java maps, collections, arrays,
 * dates and NativeFunctions into new JS objects in a given scope. toJava turns script results and
 * function arguments back into maps, lists and boxed numbers. Both recurse into nested values and
 * fail past MAX_DEPTH levels. toJs needs a Context entered on the calling thread, since it creates
 * objects through the current context.
 */
package kd.ai.gai.flow.script.core;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.ConsString;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

/**
 * Converts values between Java and the Rhino script runtime.
 */
public final class ScriptValues {

    /**
     * Allowed nesting before conversion fails; a map that contains itself hits this limit instead
     * of recursing until the stack overflows.
     */
    private static final int MAX_DEPTH = 64;

    private ScriptValues() {
    }

    /**
     * Java to JS: Maps become objects, collections and arrays become arrays, dates become Date,
     * NativeFunctions become functions; other objects are wrapped as Java objects.
     */
    public static Object toJs(Object value, Scriptable scope, ScriptContext scriptContext) {
        return toJs(value, scope, scriptContext, 0);
    }

    private static Object toJs(Object value, Scriptable scope, ScriptContext sc, int depth) {
        // Rhino accepts Java strings, numbers and booleans as JS primitives, and values that are
        // already Scriptable need no conversion, so these pass through.
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Scriptable) {
            return value;
        }
        if (value instanceof Character || value instanceof CharSequence) {
            return value.toString();
        }
        // Placed after the scalar cases, so plain values at any depth still convert; only
        // containers and other objects are refused.
        if (depth > MAX_DEPTH) {
            throw new IllegalArgumentException("value nested too deeply for a script");
        }
        Context cx = Context.getCurrentContext();
        if (value instanceof NativeFunction) {
            // Each conversion makes a new adapter, and setting the function prototype lets call,
            // apply and bind work on it.
            NativeFunctionAdapter fn = new NativeFunctionAdapter((NativeFunction) value, sc);
            fn.setParentScope(scope);
            fn.setPrototype(ScriptableObject.getFunctionPrototype(scope));
            return fn;
        }
        if (value instanceof Map) {
            Scriptable obj = cx.newObject(scope);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys become text through String.valueOf, so an Integer key 1 and a String key
                // "1" land on the same property, and the later one wins.
                obj.put(String.valueOf(entry.getKey()), obj, toJs(entry.getValue(), scope, sc, depth + 1));
            }
            return obj;
        }
        if (value instanceof Collection) {
            Collection<?> items = (Collection<?>) value;
            Object[] converted = new Object[items.size()];
            int i = 0;
            for (Object item : items) {
                converted[i++] = toJs(item, scope, sc, depth + 1);
            }
            return cx.newArray(scope, converted);
        }
        if (value.getClass().isArray()) {
            int length = Array.getLength(value);
            Object[] converted = new Object[length];
            for (int i = 0; i < length; i++) {
                converted[i] = toJs(Array.get(value, i), scope, sc, depth + 1);
            }
            return cx.newArray(scope, converted);
        }
        if (value instanceof Date) {
            return cx.newObject(scope, "Date", new Object[] {(double) ((Date) value).getTime()});
        }
        // Other objects, such as a UUID, are wrapped so the script can call their public Java
        // methods, within the current context's ClassShutter.
        return Context.javaToJS(value, scope);
    }

    /**
     * JS to Java: objects become LinkedHashMaps, arrays ArrayLists, whole numbers Integer or Long,
     * other numbers Double, Date objects java.util.Date, undefined null; wrapped Java objects are
     * unwrapped; functions become null.
     */
    public static Object toJava(Object value) {
        return toJava(value, 0);
    }

    private static Object toJava(Object value, int depth) {
        // Undefined and null both give null, so Java cannot tell a missing property from an
        // explicit null.
        if (value == null || value instanceof Undefined) {
            return null;
        }
        if (value instanceof Wrapper) {
            return ((Wrapper) value).unwrap();
        }
        if (value instanceof ConsString || value instanceof CharSequence) {
            return value.toString();
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            // Whole doubles below 2^53 in size, where every integer is exact, become Integer or
            // Long. For example, 3.0 gives Integer 3 and 5e9 gives Long 5000000000, while 2.5 and
            // NaN stay Double.
            if (!Double.isNaN(d) && !Double.isInfinite(d) && d == Math.rint(d) && Math.abs(d) < 9.007199254740992E15) {
                long l = (long) d;
                if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) {
                    return (int) l;
                }
                return l;
            }
            return d;
        }
        if (value instanceof Number || value instanceof Boolean || value instanceof String) {
            return value;
        }
        if (depth > MAX_DEPTH) {
            throw new IllegalArgumentException("script value nested too deeply");
        }
        if (value instanceof NativeArray) {
            NativeArray array = (NativeArray) value;
            long length = array.getLength();
            // Initial capacity is capped at 1024 so a large length does not preallocate a huge
            // list; the list still grows to hold every element.
            List<Object> list = new ArrayList<>((int) Math.min(length, 1024));
            for (int i = 0; i < length; i++) {
                list.add(toJava(array.get(i, array), depth + 1));
            }
            return list;
        }
        // Functions have no Java form and become null, so an object property holding a method
        // keeps its key with a null value.
        if (value instanceof Function) {
            return null;
        }
        if (value instanceof Scriptable) {
            Scriptable obj = (Scriptable) value;
            // Detected by class name because a JS Date reaches here as a plain Scriptable;
            // jsToJava turns it into java.util.Date.
            if ("Date".equals(obj.getClassName())) {
                return Context.jsToJava(obj, Date.class);
            }
            Map<String, Object> map = new LinkedHashMap<>();
            for (Object id : obj.getIds()) {
                // getIds lists the object's enumerable ids; numeric ids are read by index and
                // others by name, and all keys become strings, so {0: 'a'} gives the key "0".
                Object item = id instanceof Integer ? obj.get((Integer) id, obj) : obj.get(String.valueOf(id), obj);
                map.put(String.valueOf(id), toJava(item, depth + 1));
            }
            return map;
        }
        return value;
    }

    /** A NativeFunction seen as a JS function. */
    private static final class NativeFunctionAdapter extends BaseFunction {
        private static final long serialVersionUID = 1L;

        private final transient NativeFunction function;
        private final transient ScriptContext scriptContext;

        NativeFunctionAdapter(NativeFunction function, ScriptContext scriptContext) {
            this.function = function;
            this.scriptContext = scriptContext;
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            // Each argument is converted separately, starting from depth zero; the Java result
            // goes back through toJs in the calling scope.
            Object[] javaArgs = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                javaArgs[i] = toJava(args[i]);
            }
            return toJs(function.call(scriptContext, javaArgs), scope, scriptContext);
        }

        @Override
        public Scriptable construct(Context cx, Scriptable scope, Object[] args) {
            // Using the function with new raises a script error, since a NativeFunction has no
            // constructor form.
            throw Context.reportRuntimeError("function " + getFunctionName() + " cannot be used with new");
        }

        @Override
        public String getFunctionName() {
            return function.name();
        }
    }
}
