// Stand-in for the host platform class kd.bos.kscript.runtime.Interpreter: evaluates an expression
// (JavaScript syntax, on Rhino) with the given variables as globals. Answers Boolean, Double, String,
// unwrapped Java objects, or null for undefined/null.
package kd.bos.kscript.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

public class Interpreter {
    private static final ContextFactory FACTORY = new ContextFactory();

    /** Extra function providers; none are built in here. */
    public final List<Object> funcProviderList = new ArrayList<>();

    private boolean forBot;

    public void setForBot(boolean forBot) {
        this.forBot = forBot;
    }

    public boolean isForBot() {
        return forBot;
    }

    public Object evalExpr(String expr, Map<String, Object> variables) {
        Context cx = FACTORY.enterContext();
        try {
            cx.setLanguageVersion(Context.VERSION_ES6);
            cx.setOptimizationLevel(-1);
            Scriptable scope = cx.initSafeStandardObjects();
            if (variables != null) {
                variables.forEach((k, v) -> ScriptableObject.putProperty(scope, k, Context.javaToJS(v, scope)));
            }
            Object result = cx.evaluateString(scope, expr, "expr", 1, null);
            if (result == null || result instanceof Undefined) {
                return null;
            }
            if (result instanceof Wrapper) {
                return ((Wrapper) result).unwrap();
            }
            if (result instanceof CharSequence) {
                return result.toString();
            }
            return result;
        } finally {
            Context.exit();
        }
    }
}
