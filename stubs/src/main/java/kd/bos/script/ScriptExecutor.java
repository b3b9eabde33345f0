// Stand-in for the host platform class kd.bos.script.ScriptExecutor: runs JavaScript on Rhino.
// create() → init(ctx -> ctx.set(...)) → begin() (enters a context, makes the scope, runs the
// initializer) → getContext().require(...) / exec(scripts) → end() (leaves the context). exec answers
// the completion value of the last script: text as String, undefined as null, other values as Rhino
// gives them (objects stay script objects, for JSON.stringify with the context's scope).
package kd.bos.script;

import java.util.function.Consumer;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Undefined;

import kd.bos.script.jsengine.KContext;

public class ScriptExecutor {
    private static final ContextFactory FACTORY = new ContextFactory() {
        @Override
        protected Context makeContext() {
            KContext cx = new KContext(this);
            cx.setLanguageVersion(Context.VERSION_ES6);
            cx.setOptimizationLevel(-1);
            // Java text, numbers and booleans reach scripts as script values (typeof 'string'/'number'), as in the host's engine.
            cx.getWrapFactory().setJavaPrimitiveWrap(false);
            return cx;
        }
    };

    private Consumer<ScriptContext> initializer;
    private KContext context;
    private boolean entered;

    public static ScriptExecutor create() {
        return new ScriptExecutor();
    }

    public void init(Consumer<ScriptContext> initializer) {
        this.initializer = initializer;
    }

    public void begin() {
        Context cx = FACTORY.enterContext();
        entered = true;
        if (!(cx instanceof KContext)) {
            Context.exit();
            entered = false;
            throw new IllegalStateException("Another script engine context is active on this thread");
        }
        context = (KContext) cx;
        context.initScope();
        if (initializer != null) {
            initializer.accept(context);
        }
    }

    public ScriptContext getContext() {
        return context;
    }

    public Object exec(String... scripts) {
        if (context == null || !entered) {
            throw new IllegalStateException("ScriptExecutor.exec before begin()");
        }
        Object result = null;
        int n = 0;
        for (String script : scripts) {
            result = context.evaluateString(context.getScope(), script, "script" + (++n), 1, null);
        }
        if (result instanceof Undefined) {
            return null;
        }
        if (result instanceof CharSequence) {
            return result.toString();
        }
        return result;
    }

    public void end() {
        if (entered) {
            entered = false;
            Context.exit();
        }
    }
}
