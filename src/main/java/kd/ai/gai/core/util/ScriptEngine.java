/*
 * Evaluates script expressions with one Interpreter per thread: getInterpreter builds it on first
 * use, clears its function providers and sets bot mode, then reuses it for that thread. getEngine
 * lazily creates one shared instance. runScript wraps any evaluation exception in a KDBizException
 * that carries the script and the message, and clear drops the current thread's interpreter so the
 * next call builds a new one.
 */
package kd.ai.gai.core.util;

import java.util.Map;

import kd.ai.gai.core.engine.Errors;
import kd.bos.exception.KDBizException;
import kd.bos.kscript.runtime.Interpreter;

public class ScriptEngine {

    private static ScriptEngine engine;

    private static final ThreadLocal<Interpreter> interpreterThreadLocal = new ThreadLocal<>();

    private ScriptEngine() {
    }

    public static ScriptEngine getEngine() {
        if (engine == null) {
            engine = new ScriptEngine();
        }
        return engine;
    }

    private Interpreter getInterpreter() {
        Interpreter interpreter = interpreterThreadLocal.get();
        if (interpreter == null) {
            interpreter = new Interpreter();
            interpreter.funcProviderList.clear();
            interpreter.setForBot(true);
            interpreterThreadLocal.set(interpreter);
        }
        return interpreter;
    }

    public void clear() {
        interpreterThreadLocal.remove();
    }

    public Object runScript(String script, Map<String, Object> ctx) {
        Interpreter interpreter = getInterpreter();
        try {
            return interpreter.evalExpr(script, ctx);
        } catch (Exception e) {
            throw new KDBizException(Errors.runScriptError(script, e.getMessage()));
        }
    }
}
