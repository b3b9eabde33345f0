// Stand-in for kd.ai.mindstack.script.MindStackScriptEngine of the maker's script library (hands on to Rhino).
package kd.ai.mindstack.script;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.ai.mindstack.script.adapter.orm.CachedORMScriptBindings;
import kd.ai.mindstack.script.adapter.orm.CachedScriptORM;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.LambdaFunction;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

/**
 * Runs JavaScript (Rhino, ES6 level, no access to Java classes) over the host ORM. A script sees:
 * <ul>
 * <li>{@code orm.query(entity, fields[, filter[, orderBy[, top]]])} → array of row objects;</li>
 * <li>{@code orm.queryOne(entity, fields[, filter])} → row object or null;</li>
 * <li>{@code orm.count(entity[, filter])} → number;</li>
 * <li>{@code orm.sum|avg|max|min(entity, field[, filter])} → number or null;</li>
 * <li>{@code orm.groupBy(entity, groupField, func, field[, filter])} → {group: number};</li>
 * <li>{@code log.info(message)}.</li>
 * </ul>
 * Filters take the forms listed on {@link CachedScriptORM}. The value of the script is its last
 * expression, or what a top-level {@code return} gives; objects come back as LinkedHashMap, arrays
 * as ArrayList, numbers as Double, dates as text. A script is stopped after 30 seconds.
 */
public class MindStackScriptEngine {

    private static final Log log = LogFactory.getLog(MindStackScriptEngine.class);
    private static final long TIME_LIMIT_MILLIS = 30_000L;
    private static final String DEADLINE_KEY = "mindstack.deadline";
    private static final TimedFactory FACTORY = new TimedFactory();

    private final CachedScriptORM orm;

    private MindStackScriptEngine(CachedScriptORM orm) {
        this.orm = orm;
    }

    public static MindStackScriptEngine create() {
        return new MindStackScriptEngine(CachedORMScriptBindings.create(null));
    }

    /** Runs the script and returns its value converted to Java (see the class comment). */
    public Object execute(String script) {
        if (script == null || script.trim().isEmpty()) {
            return null;
        }
        Context cx = FACTORY.enterContext();
        try {
            cx.setLanguageVersion(Context.VERSION_ES6);
            cx.setOptimizationLevel(-1);
            cx.putThreadLocal(DEADLINE_KEY, System.currentTimeMillis() + TIME_LIMIT_MILLIS);
            ScriptableObject scope = cx.initSafeStandardObjects();
            bind(cx, scope);
            Object result;
            try {
                result = cx.evaluateString(scope, script, "script", 1, null);
            } catch (EvaluatorException e) {
                if (e.getMessage() == null || !e.getMessage().contains("return")) {
                    throw e;
                }
                result = cx.evaluateString(scope, "(function(){\n" + script + "\n})()", "script", 0, null);
            }
            return toJava(result);
        } catch (ScriptTimeout e) {
            throw new IllegalStateException(e.getMessage());
        } finally {
            Context.exit();
        }
    }

    private void bind(Context cx, ScriptableObject scope) {
        Scriptable ormObj = cx.newObject(scope);
        define(ormObj, scope, "query", 5, args -> orm.query(str(args, 0), fields(args, 1), arg(args, 2), str(args, 3),
                args.length > 4 && args[4] instanceof Number ? ((Number) args[4]).intValue() : -1));
        define(ormObj, scope, "queryOne", 3, args -> orm.queryOne(str(args, 0), fields(args, 1), arg(args, 2)));
        define(ormObj, scope, "count", 2, args -> orm.count(str(args, 0), arg(args, 1)));
        for (String func : new String[]{"sum", "avg", "max", "min"}) {
            define(ormObj, scope, func, 3, args -> orm.aggregate(func, str(args, 0), str(args, 1), arg(args, 2)));
        }
        define(ormObj, scope, "groupBy", 5, args -> orm.groupBy(str(args, 0), str(args, 1), str(args, 2), str(args, 3), arg(args, 4)));
        ScriptableObject.putProperty(scope, "orm", ormObj);

        Scriptable logObj = cx.newObject(scope);
        define(logObj, scope, "info", 1, args -> {
            log.info("[script] " + str(args, 0));
            return null;
        });
        ScriptableObject.putProperty(scope, "log", logObj);
    }

    private interface Body {
        Object call(Object[] javaArgs);
    }

    private static void define(Scriptable target, Scriptable scope, String name, int length, Body body) {
        LambdaFunction fn = new LambdaFunction(scope, name, length,
                (cx, sc, thisObj, args) -> {
                    Object[] javaArgs = new Object[args.length];
                    for (int i = 0; i < args.length; i++) {
                        javaArgs[i] = toJava(args[i]);
                    }
                    return toJs(cx, sc, body.call(javaArgs));
                });
        ScriptableObject.putProperty(target, name, fn);
    }

    private static Object arg(Object[] args, int i) {
        return i < args.length ? args[i] : null;
    }

    private static String str(Object[] args, int i) {
        Object v = arg(args, i);
        return v == null ? null : v.toString();
    }

    private static String fields(Object[] args, int i) {
        Object v = arg(args, i);
        if (v instanceof Collection) {
            StringBuilder sb = new StringBuilder();
            for (Object f : (Collection<?>) v) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(f);
            }
            return sb.toString();
        }
        return v == null ? null : v.toString();
    }

    /** Script value → Java: objects to LinkedHashMap, arrays to ArrayList, undefined to null. */
    static Object toJava(Object v) {
        if (v == null || v instanceof Undefined) {
            return null;
        }
        if (v instanceof Wrapper) {
            return ((Wrapper) v).unwrap();
        }
        if (v instanceof CharSequence) {
            return v.toString();
        }
        if (v instanceof NativeArray) {
            NativeArray a = (NativeArray) v;
            List<Object> list = new ArrayList<>((int) a.getLength());
            for (int i = 0; i < a.getLength(); i++) {
                list.add(toJava(a.get(i, a)));
            }
            return list;
        }
        if (v instanceof Function) {
            return null;
        }
        if (v instanceof Scriptable) {
            Scriptable s = (Scriptable) v;
            if ("Date".equals(s.getClassName())) {
                double t = Context.toNumber(v);
                return Double.isNaN(t) ? null : format(new Date((long) t));
            }
            Map<String, Object> map = new LinkedHashMap<>();
            for (Object id : s.getIds()) {
                Object value = id instanceof Number ? s.get(((Number) id).intValue(), s) : s.get(id.toString(), s);
                map.put(id.toString(), toJava(value));
            }
            return map;
        }
        if (v instanceof Number && !(v instanceof Double)) {
            return ((Number) v).doubleValue();
        }
        return v;
    }

    /** Java value → script: maps to objects, lists to arrays, numbers to JS numbers, dates to text. */
    static Object toJs(Context cx, Scriptable scope, Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof String || v instanceof Boolean) {
            return v;
        }
        if (v instanceof BigDecimal || v instanceof Number) {
            return ((Number) v).doubleValue();
        }
        if (v instanceof Date) {
            return format((Date) v);
        }
        if (v instanceof Map) {
            Scriptable o = cx.newObject(scope);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                ScriptableObject.putProperty(o, String.valueOf(e.getKey()), toJs(cx, scope, e.getValue()));
            }
            return o;
        }
        if (v instanceof Collection) {
            List<Object> items = new ArrayList<>();
            for (Object item : (Collection<?>) v) {
                items.add(toJs(cx, scope, item));
            }
            return cx.newArray(scope, items.toArray());
        }
        return v.toString();
    }

    private static String format(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
    }

    /** Context factory that stops a script running past its deadline. */
    private static final class TimedFactory extends ContextFactory {
        @Override
        protected Context makeContext() {
            Context cx = super.makeContext();
            cx.setInstructionObserverThreshold(10_000);
            return cx;
        }

        @Override
        protected void observeInstructionCount(Context cx, int instructionCount) {
            Object deadline = cx.getThreadLocal(DEADLINE_KEY);
            if (deadline instanceof Long && System.currentTimeMillis() > (Long) deadline) {
                throw new ScriptTimeout();
            }
        }
    }

    /** Thrown (as an Error, which scripts cannot catch) to stop a script at its deadline. */
    private static final class ScriptTimeout extends Error {
        private static final long serialVersionUID = 1L;

        ScriptTimeout() {
            super("script ran longer than " + TIME_LIMIT_MILLIS + " ms");
        }
    }
}
