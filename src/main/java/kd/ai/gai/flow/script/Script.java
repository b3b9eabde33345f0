/*
 * Compiles JavaScript once into a Rhino script and evaluates it many times. compile wraps the code
 * in an immediately called function, so a top-level return is legal. eval builds a fresh global
 * MapScope per call whose prototype is one shared, sealed scope of standard objects; this keeps
 * each run's variables apart while the built-ins are created only once. Every Rhino call sits
 * between enterContext and Context.exit on the same thread.
 */
package kd.ai.gai.flow.script;

import java.util.Collections;
import java.util.Map;

import javax.script.ScriptContext;
import javax.script.SimpleBindings;
import javax.script.SimpleScriptContext;

import org.mozilla.javascript.ClassShutter;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import kd.ai.gai.flow.script.core.ScriptValues;

/**
 * A compiled flow script (JavaScript run by Rhino). The source is a function body: it may
 * {@code return} its result at top level. It runs in a scope holding the standard JS objects (no
 * access to Java packages) and the entries of the context map given to {@link #eval(Map)}: each
 * key is a global name, read lazily and converted on first use (see ScriptValues). A compiled
 * script can be evaluated many times, also by several threads at once.
 */
public final class Script {

    /**
     * All contexts come from this factory, so every compile and eval gets the ES6, interpreted,
     * class-filtered settings.
     */
    private static final ContextFactory FACTORY = new ScriptContextFactory();

    /**
     * Built lazily once by standardScope and shared by every evaluation; volatile for the
     * double-checked locking there.
     */
    private static volatile ScriptableObject standardScope;

    private final String source;
    private final org.mozilla.javascript.Script compiled;

    private Script(String source, org.mozilla.javascript.Script compiled) {
        this.source = source;
        this.compiled = compiled;
    }

    /**
     * Compiles a function body. Line numbers in errors are those of the given code.
     *
     * @throws org.mozilla.javascript.EvaluatorException on a syntax error
     */
    public static Script compile(String code) {
        return compile(code, "script");
    }

    public static Script compile(String code, String sourceName) {
        if (code == null) {
            throw new IllegalArgumentException("script code is null");
        }
        // The wrapper opens on line 0, so the user's first line is line 1.
        String wrapped = "(function() {\n" + code + "\n})()";
        // A Context is bound to the current thread, so it is entered for the compile and always
        // exited in finally, even when compileString throws on a syntax error.
        Context cx = FACTORY.enterContext();
        try {
            return new Script(code, cx.compileString(wrapped, sourceName, 0, null));
        } finally {
            Context.exit();
        }
    }

    /** Runs the script with the given context entries and returns its result as plain Java. */
    public Object eval(Map<String, Object> ctx) {
        Map<String, Object> entries = ctx == null ? Collections.emptyMap() : ctx;
        ScriptContext scriptContext = new SimpleScriptContext();
        // The same entries are exposed as ENGINE_SCOPE bindings, so a NativeFunction can read them
        // through ctx.getAttribute.
        scriptContext.setBindings(new SimpleBindings(entries), ScriptContext.ENGINE_SCOPE);
        Context cx = FACTORY.enterContext();
        try {
            MapScope scope = new MapScope(entries, scriptContext);
            // Name lookups fall through from the per-run scope to the shared standard objects; an
            // entry named like a built-in, such as Math, shadows it because MapScope answers
            // first.
            scope.setPrototype(standardScope(cx));
            // A null parent makes this the top-level scope, so globals the script assigns without
            // declaring them land here and not in the shared scope.
            scope.setParentScope(null);
            // The result is turned into plain Java values (maps, lists, boxed numbers) while the
            // context is still entered.
            return ScriptValues.toJava(compiled.exec(cx, scope));
        } finally {
            Context.exit();
        }
    }

    public String getSource() {
        return source;
    }

    private static ScriptableObject standardScope(Context cx) {
        ScriptableObject scope = standardScope;
        if (scope == null) {
            synchronized (Script.class) {
                scope = standardScope;
                if (scope == null) {
                    // The second argument seals the standard objects, so scripts cannot alter the
                    // built-ins they share with other evaluations and threads.
                    scope = cx.initSafeStandardObjects(null, true);
                    standardScope = scope;
                }
            }
        }
        return scope;
    }

    /** Global scope of one evaluation: own variables first, then the context entries. */
    private static final class MapScope extends ScriptableObject {
        private static final long serialVersionUID = 1L;

        private final transient Map<String, Object> entries;
        private final transient ScriptContext scriptContext;

        MapScope(Map<String, Object> entries, ScriptContext scriptContext) {
            this.entries = entries;
            this.scriptContext = scriptContext;
        }

        @Override
        public String getClassName() {
            return "global";
        }

        @Override
        public boolean has(String name, Scriptable start) {
            // Entries count as present before they are converted, so Rhino's lookup stops here
            // rather than going on to the prototype.
            return super.has(name, start) || entries.containsKey(name);
        }

        @Override
        public Object get(String name, Scriptable start) {
            if (super.has(name, start)) {
                return super.get(name, start);
            }
            if (entries.containsKey(name)) {
                // Converted once and kept, so the script sees one object per entry.
                Object value = ScriptValues.toJs(entries.get(name), this, scriptContext);
                // Stored as an own property, so later reads and script assignments work on that JS
                // object and never touch the caller's map.
                super.put(name, this, value);
                return value;
            }
            return NOT_FOUND;
        }
    }

    /** Contexts for flow scripts: ES6, interpreted, no access to reflection or process classes. */
    private static final class ScriptContextFactory extends ContextFactory {
        /**
         * A ClassShutter returns true for visible classes; reflection, method handles, Class,
         * class loading, Runtime, System, Thread and process classes are hidden from scripts.
         */
        private static final ClassShutter SHUTTER = className -> !(className.startsWith("java.lang.reflect.")
                || className.startsWith("java.lang.invoke.")
                || className.equals("java.lang.Class")
                || className.equals("java.lang.ClassLoader")
                || className.equals("java.lang.Runtime")
                || className.equals("java.lang.System")
                || className.equals("java.lang.Thread")
                || className.equals("java.lang.ProcessBuilder")
                || className.equals("java.lang.Process"));

        @Override
        protected void onContextCreated(Context cx) {
            super.onContextCreated(cx);
            cx.setLanguageVersion(Context.VERSION_ES6);
            // Level -1 selects Rhino's interpreter instead of generating Java classes.
            cx.setOptimizationLevel(-1);
            cx.setClassShutter(SHUTTER);
        }
    }
}
