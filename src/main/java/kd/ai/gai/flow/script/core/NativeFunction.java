/*
 * Bridge contract for Java code that scripts call: ScriptValues wraps each instance as a JS
 * function, converts the call's arguments to Java and converts its result back.
 */
package kd.ai.gai.flow.script.core;

import javax.script.ScriptContext;

/**
 * A Java function callable from flow scripts. A script context entry holding a NativeFunction
 * becomes a global function under the entry's key; a Map entry whose values hold NativeFunctions
 * becomes an object with those functions as methods.
 * <p>
 * Arguments arrive as plain Java values: JS objects as Maps, arrays as Lists, numbers as Integer,
 * Long or Double, text as String, undefined as null. {@code ctx} gives the entries the script was
 * evaluated with (for example {@code ctx.getAttribute("$input")}). The result is handed back to
 * the script the same way (Maps become JS objects, Lists arrays).
 */
public interface NativeFunction {

    /**
     * The length of args follows the JS call, so arguments the script left out are absent from the
     * array rather than null.
     */
    Object call(ScriptContext ctx, Object[] args);

    /** Name of the function, used in messages and as its JS function name. */
    String name();
}
