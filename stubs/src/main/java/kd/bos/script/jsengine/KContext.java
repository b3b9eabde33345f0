// Stand-in for the host platform class kd.bos.script.jsengine.KContext: the script context of the
// JavaScript engine, a Rhino Context with its scope. Values and script objects are put into the
// scope; script objects expose their @KSMethod methods (static or not) by name.
package kd.bos.script.jsengine;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.NativeJavaMethod;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import kd.bos.script.ScriptContext;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;

public class KContext extends Context implements ScriptContext {
    private KScope scope;

    public KContext(ContextFactory factory) {
        super(factory);
    }

    public KScope getScope() {
        return scope;
    }

    /** Makes a fresh global scope for this context; the context must be entered. */
    public void initScope() {
        scope = new KScope(this);
    }

    @Override
    public void set(String name, Object value) {
        ScriptableObject.putProperty(scope(), name, Context.javaToJS(value, scope()));
    }

    @Override
    public Object get(String name) {
        Object v = ScriptableObject.getProperty(scope(), name);
        return v == Scriptable.NOT_FOUND ? null : v;
    }

    @Override
    public void require(String className) {
        Class<?> type;
        Object instance;
        try {
            type = Class.forName(className);
            instance = type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot load script object " + className, e);
        }
        KSObject ks = type.getAnnotation(KSObject.class);
        if (ks == null) {
            throw new IllegalArgumentException(className + " is not a script object (@KSObject)");
        }
        KScope top = scope();
        NativeObject obj = new NativeObject();
        obj.setParentScope(top);
        obj.setPrototype(new NativeJavaObject(top, instance, type));
        Map<String, List<Method>> methods = new LinkedHashMap<>();
        for (Method m : type.getMethods()) {
            if (m.isAnnotationPresent(KSMethod.class)) {
                methods.computeIfAbsent(m.getName(), k -> new ArrayList<>()).add(m);
            }
        }
        methods.forEach((name, list) -> obj.defineProperty(name, new Overloads(top, name, list), ScriptableObject.READONLY));
        ScriptableObject.putProperty(namespace(top, ks.namespace()), ks.name(), obj);
    }

    private KScope scope() {
        if (scope == null) {
            throw new IllegalStateException("Script context is not begun");
        }
        return scope;
    }

    private static Scriptable namespace(Scriptable top, String namespace) {
        Scriptable holder = top;
        if (namespace == null || namespace.isEmpty()) {
            return holder;
        }
        for (String part : namespace.split("\\.")) {
            Object next = ScriptableObject.getProperty(holder, part);
            if (!(next instanceof Scriptable)) {
                NativeObject created = new NativeObject();
                created.setParentScope(top);
                ScriptableObject.putProperty(holder, part, created);
                next = created;
            }
            holder = (Scriptable) next;
        }
        return holder;
    }

    /** The methods of one name; a call picks the one whose parameter count fits the arguments. */
    private static final class Overloads extends BaseFunction {
        private static final long serialVersionUID = 1L;
        private final List<Method> methods;
        private final List<NativeJavaMethod> functions = new ArrayList<>();

        Overloads(Scriptable scope, String name, List<Method> methods) {
            this.methods = methods;
            setParentScope(scope);
            for (Method m : methods) {
                functions.add(new NativeJavaMethod(m, name));
            }
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            int n = args == null ? 0 : args.length;
            for (int i = 0; i < methods.size(); i++) {
                if (methods.get(i).getParameterCount() == n && !methods.get(i).isVarArgs()) {
                    return functions.get(i).call(cx, scope, thisObj, args);
                }
            }
            for (int i = 0; i < methods.size(); i++) {
                if (methods.get(i).isVarArgs() && n >= methods.get(i).getParameterCount() - 1) {
                    return functions.get(i).call(cx, scope, thisObj, args);
                }
            }
            Method first = methods.get(0);
            throw Context.reportRuntimeError("No " + first.getName() + " of " + first.getDeclaringClass().getSimpleName()
                    + " takes " + n + " argument(s)");
        }
    }
}
