// Plays the host platform for a scenario file (JSON): sets the current user, tenant and account,
// applies settings, then makes each call the way the host makes it and prints what happened.
//   {"context": {"userId": "1", "userName": "u", "tenantId": "t", "accountId": "a"},
//    "settings": {"key": "value"},
//    "rows": {"<entity>": [{"field": value, ...}]},   saved through the ORM before the calls
//                                                     (a value {"base64": x} is stored as the Base64 of x's JSON text, or of x if text)
//    "sql": ["insert into ...", ...],                  run as written before the calls
//    "files": {"/dir/name.png": "<base64>"},           stored in the host's file service
//    "calls": [
//      {"name": "n1", "static": "pkg.Class.method", "args": [ ... ]},
//      {"name": "n5", "static": "pkg.Class#method", "args": [ ... ]},   on a new instance (no-arg constructor)
//      {"name": "n2", "action": "pkg.SomeAction", "actionName": "x", "params": {"k": "v"}},
//      {"name": "n3", "task": "pkg.SomeTask", "params": {"k": "v"}},
//      {"name": "n4", "service": "cloud/app/Service/method", "args": [ ... ]}]}
// An argument may name its class ({"class": "pkg.Type", "value": ...}) or be an earlier
// call's result ({"ref": "n1"}, also inside an argument's JSON; "n1.key" takes a key of it, "n1.0" an element).
// A value inside an argument may name its class the same way ({"class": "kd.X", "value": {...}}), for a field of an abstract type.
// A call marked "expect": "error" is an error path: its throw is printed and expected, and a return counts as a failure. Exits non-zero when a call failed.
package kd.bos.runner;

import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.context.RequestContext;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.DispatchServiceHelper;

public final class ScenarioRunner {
    private static final Set<String> CLASS_AND_VALUE = new HashSet<>(Arrays.asList("class", "value"));
    private static final ParserConfig TYPED = new ParserConfig();

    static {
        TYPED.addAccept("kd.");
    }
    private final Map<String, Object> results = new LinkedHashMap<>();

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: ScenarioRunner <scenario.json>");
            System.exit(2);
        }
        String text = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        int failed = new ScenarioRunner().run(JSON.parseObject(text, Feature.OrderedField), System.out);
        System.out.flush();
        System.exit(failed == 0 ? 0 : 1);
    }

    /** Runs the scenario, prints to out, and answers the number of calls that threw. */
    public int run(JSONObject scenario, PrintStream out) {
        applyContext(scenario.getJSONObject("context"));
        JSONObject settings = scenario.getJSONObject("settings");
        if (settings != null) {
            settings.forEach((k, v) -> System.setProperty(k, String.valueOf(v)));
        }
        // "http": true starts the local HTTP server for outside APIs (its address: setting local.http.base).
        if (scenario.getBooleanValue("http")) {
            kd.ai.localhttp.LocalHttpServer.start();
            RequestContext.get().setClientFullContextPath(kd.bos.url.UrlService.getDomainContextUrl());
        }
        // "rows": {"<entity>": [{field: value, ...}]} saved through the ORM; "sql": ["...", ...] run as is.
        if (scenario.getJSONObject("rows") != null) {
            scenario.getJSONObject("rows").values().forEach(list -> ((JSONArray) list).forEach(row -> ((JSONObject) row).replaceAll((k, v) ->
                    v instanceof JSONObject && ((JSONObject) v).size() == 1 && ((JSONObject) v).containsKey("base64")
                            ? java.util.Base64.getEncoder().encodeToString((((JSONObject) v).get("base64") instanceof String
                                    ? (String) ((JSONObject) v).get("base64") : JSON.toJSONString(((JSONObject) v).get("base64"))).getBytes(StandardCharsets.UTF_8))
                            : v)));
            kd.bos.orm.OrmStore.seed(scenario.getJSONObject("rows"));
        }
        // "files": {"/path/name.png": "<base64>"} stored in the host's file service (address: {domain}/image/path).
        JSONObject files = scenario.getJSONObject("files");
        if (files != null) {
            files.forEach((path, data) -> kd.bos.fileservice.FileServiceFactory.getImageFileService().upload(
                    new kd.bos.fileservice.FileItem(path.substring(path.lastIndexOf('/') + 1), path,
                            new java.io.ByteArrayInputStream(java.util.Base64.getDecoder().decode(String.valueOf(data))))));
        }
        JSONArray sql = scenario.getJSONArray("sql");
        for (int i = 0; sql != null && i < sql.size(); i++) {
            kd.bos.db.DB.execute(kd.bos.db.DBRoute.of("aidb"), sql.getString(i), new Object[0]);
        }
        int failed = 0;
        JSONArray calls = scenario.getJSONArray("calls");
        for (int i = 0; calls != null && i < calls.size(); i++) {
            JSONObject call = calls.getJSONObject(i);
            String name = call.getString("name") == null ? "call" + (i + 1) : call.getString("name");
            boolean expectError = "error".equals(call.getString("expect"));
            try {
                Object result = call(call);
                results.put(name, result);
                out.println("[" + name + "] result: " + show(result) + (expectError ? "  (an error was expected)" : ""));
                failed += expectError ? 1 : 0;
            } catch (Throwable t) {
                failed += expectError ? 0 : 1;
                Throwable cause = unwrap(t);
                results.put(name, cause);
                out.println("[" + name + "] threw " + cause.getClass().getName() + ": " + cause.getMessage()
                        + (expectError ? "  (expected)" : ""));
            }
        }
        // Wait for the async work the calls started (pool tasks, model callbacks), bounded.
        if (!kd.bos.threads.ThreadPools.awaitQuiet(Long.getLong("runner.await.millis", 60000L))) {
            out.println("[runner] async work still running after the wait");
        }
        for (HostRecord.Entry e : HostRecord.all()) {
            out.println("[" + e.kind + "] " + show(e.item));
        }
        out.println(failed == 0 ? "all calls went as expected" : failed + " call(s) failed");
        return failed;
    }

    public Object result(String name) {
        return results.get(name);
    }

    private static void applyContext(JSONObject ctx) {
        RequestContext rc = new RequestContext();
        rc.setTraceId(Long.toHexString(kd.bos.id.ID.genLongId()));
        rc.setRequestId(rc.getTraceId());
        rc.setClientFullContextPath(kd.bos.url.UrlService.getDomainContextUrl());
        RequestContext.set(rc);
        if (ctx == null) {
            return;
        }
        if (ctx.containsKey("userId")) {
            rc.setUserId(ctx.getString("userId"));
        }
        if (ctx.containsKey("userName")) {
            rc.setUserName(ctx.getString("userName"));
        }
        if (ctx.containsKey("tenantId")) {
            rc.setTenantId(ctx.getString("tenantId"));
            rc.setTenantCode(ctx.getString("tenantId"));
        }
        if (ctx.containsKey("tenantCode")) {
            rc.setTenantCode(ctx.getString("tenantCode"));
        }
        if (ctx.containsKey("accountId")) {
            rc.setAccountId(ctx.getString("accountId"));
        }
    }

    @SuppressWarnings("unchecked")
    private Object call(JSONObject call) throws Exception {
        if (call.containsKey("action")) {
            IGPTAction action = (IGPTAction) newInstance(call.getString("action"));
            Map<String, String> params = new LinkedHashMap<>();
            JSONObject p = call.getJSONObject("params");
            if (p != null) {
                p.forEach((k, v) -> params.put(k, v instanceof String || v == null ? (String) v : JSON.toJSONString(v)));
            }
            return action.invokeAction(call.getString("actionName"), params);
        }
        if (call.containsKey("task")) {
            AbstractTask task = (AbstractTask) newInstance(call.getString("task"));
            Map<String, Object> params = new LinkedHashMap<>();
            JSONObject p = call.getJSONObject("params");
            if (p != null) {
                params.putAll(p);
            }
            task.execute(RequestContext.get(), params);
            return task.getFeedback();
        }
        JSONArray rawArgs = call.getJSONArray("args") == null ? new JSONArray() : call.getJSONArray("args");
        if (call.containsKey("service")) {
            String[] parts = call.getString("service").split("/");
            Object target = DispatchServiceHelper.service(parts[0] + "/" + parts[1] + "/" + parts[2]);
            Method m = DispatchServiceHelper.findMethod(target.getClass(), parts[3], rawArgs.size());
            return DispatchServiceHelper.invoke(target, parts[3], convert(rawArgs, m.getGenericParameterTypes()));
        }
        if (call.containsKey("static")) {
            String qualified = call.getString("static");
            boolean onInstance = qualified.contains("#");
            int dot = onInstance ? qualified.indexOf('#') : qualified.lastIndexOf('.');
            Class<?> type = Class.forName(qualified.substring(0, dot));
            String methodName = qualified.substring(dot + 1);
            Object target = onInstance ? type.getDeclaredConstructor().newInstance() : null;
            Exception last = null;
            for (Method m : type.getMethods()) {
                if (!m.getName().equals(methodName) || Modifier.isStatic(m.getModifiers()) == onInstance
                        || m.getParameterCount() != rawArgs.size()) {
                    continue;
                }
                Object[] args;
                try {
                    args = convert(rawArgs, m.getGenericParameterTypes());
                } catch (RuntimeException e) {
                    last = e;
                    continue;
                }
                return m.invoke(target, args);
            }
            throw last != null ? last : new NoSuchMethodException(qualified + "/" + rawArgs.size());
        }
        throw new IllegalArgumentException("a call names one of: static, action, task, service");
    }

    private Object[] convert(JSONArray raw, Type[] types) throws ClassNotFoundException {
        Object[] out = new Object[raw.size()];
        for (int i = 0; i < out.length; i++) {
            Object v = raw.get(i);
            Type target = types[Math.min(i, types.length - 1)];
            if (v instanceof JSONObject && ((JSONObject) v).keySet().equals(Collections.singleton("ref"))) {
                out[i] = ref(((JSONObject) v).getString("ref"));
                // A part taken out of a result ("n1.key") is JSON, or a result of another type; it is made the parameter's type.
                if (out[i] instanceof JSON || target instanceof Class && out[i] != null && !boxed((Class<?>) target).isInstance(out[i])) {
                    out[i] = TypeUtils.cast(out[i], target, ParserConfig.getGlobalInstance());
                }
                continue;
            }
            if (v instanceof JSONObject && ((JSONObject) v).keySet().equals(CLASS_AND_VALUE)) {
                Type declared = target;
                target = Class.forName(((JSONObject) v).getString("class"));
                // A named class also picks the overload: a parameter of another type is skipped.
                if (declared instanceof Class && !boxed((Class<?>) declared).isAssignableFrom(boxed((Class<?>) target))) {
                    throw new IllegalArgumentException(target + " is not a " + declared);
                }
                v = ((JSONObject) v).get("value");
            }
            // An array parameter given as refs only ([{"ref": "n1"}, ...]) takes those results as its elements.
            if (v instanceof JSONArray && target instanceof Class && ((Class<?>) target).isArray() && !((JSONArray) v).isEmpty()
                    && ((JSONArray) v).stream().allMatch(x -> x instanceof JSONObject
                    && ((JSONObject) x).keySet().equals(Collections.singleton("ref")))) {
                JSONArray refs = (JSONArray) v;
                Object array = java.lang.reflect.Array.newInstance(((Class<?>) target).getComponentType(), refs.size());
                for (int j = 0; j < refs.size(); j++) {
                    java.lang.reflect.Array.set(array, j, ref(refs.getJSONObject(j).getString("ref")));
                }
                out[i] = array;
                continue;
            }
            v = nestedRefs(v);
            // A field of an abstract type takes the class named inside the argument (kd.* only).
            out[i] = TypeUtils.cast(v, target, v instanceof JSON && v.toString().contains("\"@type\"")
                    ? TYPED : ParserConfig.getGlobalInstance());
        }
        return out;
    }

    /** An earlier call's result by name; "name.key.0.key" walks into it (maps, beans, lists by index). */
    private Object ref(String name) {
        if (results.containsKey(name) || !name.contains(".")) {
            return results.get(name);
        }
        String[] path = name.split("\\.");
        Object value = results.get(path[0]);
        for (int i = 1; i < path.length && value != null; i++) {
            Object json = value instanceof Map || value instanceof List ? value : JSON.toJSON(value);
            value = json instanceof Map ? ((Map<?, ?>) json).get(path[i])
                    : json instanceof List && path[i].matches("\\d+") && Integer.parseInt(path[i]) < ((List<?>) json).size()
                    ? ((List<?>) json).get(Integer.parseInt(path[i])) : null;
        }
        return value;
    }

    /** A {"ref": ...} inside an argument's JSON is replaced by that result. */
    private Object nestedRefs(Object v) {
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            if (o.keySet().equals(Collections.singleton("ref"))) {
                Object r = ref(o.getString("ref"));
                return r == null || r instanceof String || r instanceof Number || r instanceof Boolean ? r : JSON.toJSON(r);
            }
            JSONObject copy = new JSONObject(true);
            if (o.keySet().equals(CLASS_AND_VALUE) && o.get("value") instanceof JSONObject) {
                copy.put("@type", o.getString("class"));
                o = o.getJSONObject("value");
            }
            o.forEach((k, x) -> copy.put(k, nestedRefs(x)));
            return copy;
        }
        if (v instanceof JSONArray) {
            JSONArray copy = new JSONArray();
            for (Object x : (JSONArray) v) {
                copy.add(nestedRefs(x));
            }
            return copy;
        }
        return v;
    }

    private static Object newInstance(String className) throws Exception {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    private static Class<?> boxed(Class<?> c) {
        return c.isPrimitive() ? java.lang.invoke.MethodType.methodType(c).wrap().returnType() : c;
    }

    private static Throwable unwrap(Throwable t) {
        while ((t instanceof InvocationTargetException || t instanceof java.lang.reflect.UndeclaredThrowableException)
                && t.getCause() != null) {
            t = t.getCause();
        }
        return t;
    }

    private static String show(Object o) {
        if (o == null || o instanceof String) {
            return String.valueOf(o);
        }
        try {
            return JSON.toJSONString(o, SerializerFeature.DisableCircularReferenceDetect);
        } catch (RuntimeException e) {
            List<Object> fallback = new ArrayList<>();
            fallback.add(String.valueOf(o));
            return fallback.toString();
        }
    }
}
