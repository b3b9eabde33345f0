// Stand-in for the model gateway app's micro-service ai/aicc AiccService: service and model lists
// from the store, sync and async model calls (chat, embedding, rerank, document parsing) answered
// by the plain models of this package, with async results and stream pieces sent to the callback
// service named in the call's context map.
package kd.ai.aicc;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.runner.HostRecord;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * Every model call is a task (entity aicc_task: service, llm, modeltype, stream, status running /
 * success / stopped / failed, request, result, token counts); its id is the "id" of the answer.
 * An answer is a map {errorCode ("0" when it went well), message, id, result}; "result" holds the
 * vendor's reply body: the chat model's answer in the format of the model behind the service, the
 * embedding vectors, the rerank scores, or the document parse submissions.
 * <p>
 * asyncService answers at once with the task id and does the work on a pool; it then calls the
 * service named by the context keys notify_ms_cloudid / notify_ms_appid / notify_ms_service_name /
 * notify_ms_method_name with one notice per batch. A notice is passed as the receiver's parameter
 * type asks: JSON text, a map, or a bean made from the JSON. Its keys: id (the task id, a number),
 * taskId, streamSeqNO (0, 1, ...), stream, status ("processing" for a stream piece, "success" for
 * the last or only notice, "stopped", "failed"), errorCode ("0" or the error) and message (what
 * the module's GaiCallBackService reads), errCode and errMsg (the same), code (=
 * errCode), parsedResult (false), result (the batch's lines: one stream line, or the whole reply
 * body) and content (the lines joined). A chat stream (context "stream" = "true") goes out a line
 * at a time, the last notice holding "data: [DONE]"; stopStream ends it early with a "stopped"
 * notice.
 */
public class AiccServiceImpl {
    private static final Log LOG = LogFactory.getLog(AiccServiceImpl.class);
    public static final String OK = "0";
    public static final String ERR_NO_SERVICE = "aicc_000101";
    public static final String ERR_DISABLED = "aicc_000102";
    public static final String ERR_BAD_REQUEST = "aicc_000103";
    public static final String ERR_DOC = "aicc_000104";
    static final String TASK = "aicc_task";
    private static final String DOC_PARSE_SETTING = "aicc.docparse.service";

    private static final ThreadPool POOL = ThreadPools.newFixedThreadPool("aicc-async", 4);
    private static final Set<Long> STOPPED = ConcurrentHashMap.newKeySet();
    private static final Map<String, DocRequest> DOC_REQUESTS = new ConcurrentHashMap<>();

    private static final class DocRequest {
        final String requestId;
        final String fileUrl;
        volatile String status = "processing";
        volatile String content;
        volatile String message;

        DocRequest(String requestId, String fileUrl) {
            this.requestId = requestId;
            this.fileUrl = fileUrl;
        }
    }

    // ---------------------------------------------------------------- lists

    public Map<String, Object> getService(String serviceNumber) {
        ModelCatalog.Service s = ModelCatalog.find(serviceNumber);
        return s == null ? new HashMap<>() : ModelCatalog.describe(s);
    }

    public List<Map<String, Object>> getLlmList() {
        return describeAll(ModelCatalog.LLM);
    }

    public List<Map<String, Object>> getRerankList() {
        return describeAll(ModelCatalog.RERANK);
    }

    public List<Map<String, Object>> getDocParseList() {
        return describeAll(ModelCatalog.DOCPARSE);
    }

    /** The document-parse service in use: the setting aicc.docparse.service, else the first active one. */
    public String getCurrentDocServiceNumber() {
        String configured = System.getProperty(DOC_PARSE_SETTING);
        if (configured != null && !configured.trim().isEmpty()) {
            return configured.trim();
        }
        for (ModelCatalog.Service s : ModelCatalog.list(ModelCatalog.DOCPARSE)) {
            if (s.enabled && s.active) {
                return s.number;
            }
        }
        return null;
    }

    /** The enabled instances, optionally of one service number, model type or instance number. */
    public List<Map<String, Object>> queryInstance(String serviceNumber, String modelType, String instanceNumber) {
        return ModelCatalog.instances(serviceNumber, modelType, instanceNumber);
    }

    private static List<Map<String, Object>> describeAll(String type) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (ModelCatalog.Service s : ModelCatalog.list(type)) {
            if (s.enabled) {
                out.add(ModelCatalog.describe(s));
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- calls

    public Map<String, String> syncService(Map<String, String> context, String serviceNumber, String param) {
        Call call;
        try {
            call = prepare(context, serviceNumber, param, false);
        } catch (GatewayException e) {
            return answer(e.code, e.getMessage(), null, null);
        }
        try {
            String result = compute(call);
            finish(call, "success", result, null);
            return answer(OK, "", call.taskId, result);
        } catch (RuntimeException e) {
            LOG.error("aicc sync call failed", e);
            finish(call, "failed", null, e.getMessage());
            return answer(ERR_BAD_REQUEST, String.valueOf(e.getMessage()), call.taskId, null);
        }
    }

    public Map<String, String> asyncService(Map<String, String> context, String serviceNumber, String param) {
        Call call;
        try {
            call = prepare(context, serviceNumber, param, true);
        } catch (GatewayException e) {
            return answer(e.code, e.getMessage(), null, null);
        }
        final Call c = call;
        POOL.execute(() -> runAsync(c));
        return answer(OK, "", call.taskId, "");
    }

    public void stopStream(Long taskId) {
        if (taskId == null) {
            return;
        }
        STOPPED.add(taskId);
        DynamicObject task = loadTask(String.valueOf(taskId));
        if (task != null && "running".equals(task.getString("status"))) {
            task.set("status", "stopped");
            SaveServiceHelper.update(task);
        }
    }

    /** The state of document-parse requests: one item per request id given. */
    public Map<String, Object> getDocParseStatus(List<Map<String, String>> requestIds, String serviceNumber) {
        JSONArray items = new JSONArray();
        if (requestIds != null) {
            for (Map<String, String> r : requestIds) {
                String id = r == null ? null : r.get("requestId");
                DocRequest d = id == null ? null : DOC_REQUESTS.get(id);
                JSONObject item = new JSONObject(true);
                if (d == null) {
                    item.put("errorCode", ERR_DOC);
                    item.put("message", "unknown parse request " + id);
                    item.put("requestId", id);
                } else {
                    item.put("errorCode", OK);
                    item.put("message", d.message == null ? "" : d.message);
                    JSONObject data = new JSONObject(true);
                    data.put("requestId", d.requestId);
                    data.put("fileUrl", d.fileUrl);
                    data.put("status", d.status);
                    data.put("docContent", d.content);
                    item.put("data", data);
                }
                items.add(item);
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("errorCode", OK);
        out.put("message", "");
        out.put("result", items.toJSONString());
        return out;
    }

    // ---------------------------------------------------------------- work

    private static final class Call {
        Map<String, String> context;
        ModelCatalog.Service service;
        String kind;
        String param;
        JSONObject body;
        boolean async;
        boolean stream;
        String taskId;
    }

    private static final class GatewayException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final String code;

        GatewayException(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private Call prepare(Map<String, String> context, String serviceNumber, String param, boolean async) {
        Call c = new Call();
        c.context = context == null ? new HashMap<>() : context;
        c.param = param;
        c.async = async;
        c.body = parseJson(param);
        c.service = ModelCatalog.find(serviceNumber);
        if (c.service == null) {
            if ((serviceNumber == null || serviceNumber.trim().isEmpty()) && c.body == null) {
                c.kind = ModelCatalog.DOCPARSE;
            } else {
                throw new GatewayException(ERR_NO_SERVICE, "no model service " + serviceNumber);
            }
        } else {
            if (!c.service.enabled) {
                throw new GatewayException(ERR_DISABLED, "model service " + serviceNumber + " is disabled");
            }
            c.kind = c.service.modelType == null ? kindByShape(c.body) : c.service.modelType;
        }
        if (!ModelCatalog.DOCPARSE.equals(c.kind) && c.body == null) {
            throw new GatewayException(ERR_BAD_REQUEST, "the request is not a JSON object: " + abbreviate(param));
        }
        c.stream = ModelCatalog.LLM.equals(c.kind) && "true".equalsIgnoreCase(c.context.get("stream"));
        c.taskId = newTask(c);
        return c;
    }

    private String compute(Call c) {
        switch (c.kind) {
            case ModelCatalog.EMBEDDING:
                return embed(c);
            case ModelCatalog.RERANK:
                return rerank(c);
            case ModelCatalog.DOCPARSE:
                return submitDocParse(c);
            default:
                ChatModel.Reply reply = chat(c);
                String llm = c.service == null ? "" : c.service.llm;
                return ChatFormats.whole(ChatFormats.protocol(llm, c.body), reply, c.taskId, llm);
        }
    }

    private void runAsync(Call c) {
        long id = Long.parseLong(c.taskId);
        try {
            // the answer reaches the caller, and the caller records its task, before the first notice, as
            // over a network with a model that takes its time
            long startDelay = Long.getLong("aicc.async.start.delay.ms", 200L);
            if (startDelay > 0) {
                Thread.sleep(startDelay);
            }
            if (!c.stream) {
                String result = compute(c);
                finish(c, "success", result, null);
                notify(c, 0, "success", OK, "", Collections.singletonList(result));
                return;
            }
            ChatModel.Reply reply = chat(c);
            String llm = c.service == null ? "" : c.service.llm;
            List<String> lines = ChatFormats.stream(ChatFormats.protocol(llm, c.body), reply, c.taskId, llm,
                    Integer.getInteger("aicc.stream.piece.chars", 8));
            long delay = Long.getLong("aicc.stream.delay.ms", 10L);
            StringBuilder all = new StringBuilder();
            for (int i = 0; i < lines.size(); i++) {
                if (STOPPED.contains(id)) {
                    finish(c, "stopped", all.toString(), null);
                    notify(c, i, "stopped", OK, "", Collections.singletonList(ChatFormats.DONE));
                    return;
                }
                boolean last = i == lines.size() - 1;
                all.append(lines.get(i)).append('\n');
                if (last) {
                    finish(c, "success", all.toString(), null);
                }
                if (!notify(c, i, last ? "success" : "processing", OK, "", Collections.singletonList(lines.get(i)))) {
                    // the receiver cannot be reached: the rest of the stream would go nowhere
                    finish(c, "failed", all.toString(), "callback failed");
                    return;
                }
                if (!last && delay > 0) {
                    Thread.sleep(delay);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            LOG.error("aicc async call failed", e);
            finish(c, "failed", null, e.getMessage());
            notify(c, 0, "failed", ERR_BAD_REQUEST, String.valueOf(e.getMessage()), new ArrayList<>());
        } finally {
            STOPPED.remove(id);
        }
    }

    private ChatModel.Reply chat(Call c) {
        ChatModel.Request req = ChatModel.parse(c.body);
        ChatModel.Reply reply = ChatModel.answer(req);
        Map<String, Object> rec = new LinkedHashMap<>();
        rec.put("kind", "chat");
        rec.put("service", c.service == null ? null : c.service.number);
        rec.put("llm", c.service == null ? null : c.service.llm);
        rec.put("task", c.taskId);
        rec.put("stream", c.stream);
        rec.put("input", req.lastUserMessage());
        if (reply.isFunctionCall()) {
            rec.put("function", reply.getFunction());
            rec.put("arguments", reply.getArguments());
        } else {
            rec.put("answer", reply.getContent());
            if (reply.getThink() != null) {
                rec.put("think", reply.getThink());
            }
        }
        rec.put("rule", reply.getRule() == null ? "echo" : reply.getRule());
        HostRecord.record("model", rec);
        setTokens(c, reply.getPromptTokens(), reply.getCompletionTokens());
        return reply;
    }

    private String embed(Call c) {
        JSONObject b = c.body;
        boolean tei = b.containsKey("inputs");
        List<String> texts = texts(tei ? b.get("inputs") : b.get("input"));
        int dim = b.getIntValue("dimension") > 0 ? b.getIntValue("dimension") : c.service.dimension;
        long tokens = TextVectors.tokens(texts);
        record(c, "embedding", "texts", texts.size());
        setTokens(c, tokens, 0L);
        if (tei) {
            JSONArray out = new JSONArray();
            for (String t : texts) {
                out.add(TextVectors.embedList(t, dim));
            }
            return out.toJSONString();
        }
        JSONArray data = new JSONArray();
        for (int i = 0; i < texts.size(); i++) {
            JSONObject item = new JSONObject(true);
            item.put("object", "embedding");
            item.put("index", i);
            item.put("embedding", TextVectors.embedList(texts.get(i), dim));
            data.add(item);
        }
        JSONObject o = new JSONObject(true);
        o.put("object", "list");
        o.put("data", data);
        o.put("model", c.service.llm);
        JSONObject usage = new JSONObject(true);
        usage.put("prompt_tokens", tokens);
        usage.put("completion_tokens", 0);
        usage.put("total_tokens", tokens);
        o.put("usage", usage);
        return o.toJSONString();
    }

    private String rerank(Call c) {
        JSONObject b = c.body;
        int topN = b.getIntValue("top_n");
        if (b.containsKey("datas")) {
            // scores in the order the pairs were sent
            JSONArray datas = b.getJSONArray("datas");
            JSONArray scores = new JSONArray();
            long tokens = 0;
            String query = null;
            for (int i = 0; i < datas.size(); i++) {
                JSONObject d = datas.getJSONObject(i);
                query = d.getString("query");
                scores.add(round(TextVectors.overlap(d.getString("query"), d.getString("content"))));
                tokens += TextVectors.tokens(d.getString("query")) + TextVectors.tokens(d.getString("content"));
            }
            record(c, "rerank", "query", query);
            setTokens(c, tokens, 0L);
            JSONObject data = new JSONObject(true);
            data.put("scores", scores);
            data.put("token_usage", tokens);
            JSONObject o = new JSONObject(true);
            o.put("data", data);
            return o.toJSONString();
        }
        String query = b.getString("query");
        boolean tei = b.containsKey("texts");
        List<String> docs = texts(tei ? b.get("texts") : b.get("documents"));
        List<Object[]> scored = new ArrayList<>();
        long tokens = TextVectors.tokens(query);
        for (int i = 0; i < docs.size(); i++) {
            scored.add(new Object[]{i, round(TextVectors.overlap(query, docs.get(i)))});
            tokens += TextVectors.tokens(docs.get(i));
        }
        scored.sort((x, y) -> Double.compare((Double) y[1], (Double) x[1]));
        record(c, "rerank", "query", query);
        setTokens(c, tokens, 0L);
        JSONArray results = new JSONArray();
        for (int i = 0; i < scored.size() && (topN <= 0 || tei || i < topN); i++) {
            int index = (Integer) scored.get(i)[0];
            JSONObject r = new JSONObject(true);
            r.put("index", index);
            if (tei) {
                r.put("score", scored.get(i)[1]);
            } else {
                r.put("document", docs.get(index));
                r.put("relevance_score", scored.get(i)[1]);
            }
            results.add(r);
        }
        if (tei) {
            return results.toJSONString();
        }
        JSONObject o = new JSONObject(true);
        o.put("id", "rr-" + c.taskId);
        o.put("results", results);
        JSONObject usage = new JSONObject(true);
        usage.put("prompt_tokens", tokens);
        usage.put("total_tokens", tokens);
        o.put("usage", usage);
        return o.toJSONString();
    }

    /** Starts reading each file (addresses comma-separated, or a JSON array) and answers their request ids. */
    private String submitDocParse(Call c) {
        List<String> urls = new ArrayList<>();
        Object parsed = c.param == null ? null : c.param.trim().startsWith("[") ? JSON.parse(c.param) : null;
        if (parsed instanceof JSONArray) {
            for (Object o : (JSONArray) parsed) {
                urls.add(String.valueOf(o));
            }
        } else if (c.param != null) {
            for (String u : c.param.split(",")) {
                urls.add(u.trim());
            }
        }
        JSONArray out = new JSONArray();
        for (String url : urls) {
            JSONObject item = new JSONObject(true);
            JSONObject data = new JSONObject(true);
            data.put("fileUrl", url);
            if (url.isEmpty()) {
                item.put("errorCode", ERR_DOC);
                item.put("message", "empty file address");
                data.put("requestId", null);
            } else {
                DocRequest d = new DocRequest(UUID.randomUUID().toString().replace("-", ""), url);
                DOC_REQUESTS.put(d.requestId, d);
                POOL.execute(() -> parseDoc(d));
                item.put("errorCode", OK);
                item.put("message", "");
                data.put("requestId", d.requestId);
            }
            item.put("data", data);
            out.add(item);
        }
        record(c, "docparse", "files", urls);
        return out.toJSONString();
    }

    private static void parseDoc(DocRequest d) {
        try {
            FileText.Extracted ex = FileText.extract(d.fileUrl);
            d.content = ex.getText();
            d.status = "success";
        } catch (RuntimeException e) {
            d.message = e.getMessage();
            d.status = "error";
        }
    }

    // ---------------------------------------------------------------- notify

    /** Sends one notice; answers false when the receiver could not be called. */
    private boolean notify(Call c, int seq, String status, String errCode, String errMsg, List<String> lines) {
        if (!c.async) {
            return true;
        }
        String cloud = c.context.get("notify_ms_cloudid");
        String app = c.context.get("notify_ms_appid");
        String service = c.context.get("notify_ms_service_name");
        String method = c.context.get("notify_ms_method_name");
        if (isBlank(cloud) || isBlank(app) || isBlank(service) || isBlank(method)) {
            return true;
        }
        Map<String, Object> notice = new LinkedHashMap<>();
        notice.put("id", Long.parseLong(c.taskId));
        notice.put("taskId", c.taskId);
        notice.put("streamSeqNO", seq);
        notice.put("stream", c.stream);
        notice.put("status", status);
        notice.put("errorCode", errCode);
        notice.put("message", errMsg);
        notice.put("errCode", errCode);
        notice.put("errMsg", errMsg);
        notice.put("code", errCode);
        notice.put("parsedResult", false);
        notice.put("result", lines);
        notice.put("content", String.join("\n", lines));
        try {
            Object target = DispatchServiceHelper.service(cloud + "/" + app + "/" + service);
            Method m = DispatchServiceHelper.findMethod(target.getClass(), method, 1);
            Class<?> type = m.getParameterTypes()[0];
            String json = JSON.toJSONString(notice);
            Object arg;
            if (type == String.class) {
                arg = json;
            } else if (type.isAssignableFrom(LinkedHashMap.class)) {
                arg = notice;
            } else {
                arg = JSON.parseObject(json, type);
            }
            DispatchServiceHelper.invokeBizService(cloud, app, service, method, arg);
            return true;
        } catch (RuntimeException e) {
            LOG.error("aicc notify " + cloud + "/" + app + "/" + service + "." + method + " failed", e);
            Map<String, Object> rec = new LinkedHashMap<>();
            rec.put("kind", "notify-failed");
            rec.put("task", c.taskId);
            rec.put("target", cloud + "/" + app + "/" + service + "." + method);
            rec.put("error", String.valueOf(e.getMessage()));
            HostRecord.record("model", rec);
            return false;
        }
    }

    // ---------------------------------------------------------------- tasks

    private String newTask(Call c) {
        DynamicObject t = BusinessDataServiceHelper.newDynamicObject(TASK);
        t.set("service", c.service == null ? null : c.service.number);
        t.set("llm", c.service == null ? null : c.service.llm);
        t.set("modeltype", c.kind);
        t.set("stream", c.stream);
        t.set("status", "running");
        t.set("request", c.param);
        t.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{t});
        return String.valueOf(t.getPkValue());
    }

    private static DynamicObject loadTask(String taskId) {
        try {
            return BusinessDataServiceHelper.loadSingle(Long.valueOf(taskId), TASK);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static void setTokens(Call c, long prompt, long completion) {
        DynamicObject t = loadTask(c.taskId);
        if (t != null) {
            t.set("prompttokens", prompt);
            t.set("completiontokens", completion);
            t.set("totaltokens", prompt + completion);
            SaveServiceHelper.update(t);
        }
    }

    private static void finish(Call c, String status, String result, String error) {
        DynamicObject t = loadTask(c.taskId);
        if (t != null) {
            if (!"stopped".equals(t.getString("status")) || "stopped".equals(status)) {
                t.set("status", status);
            }
            t.set("result", result);
            t.set("errormsg", error);
            t.set("finishtime", new Date());
            SaveServiceHelper.update(t);
        }
    }

    // ---------------------------------------------------------------- helpers

    private static Map<String, String> answer(String code, String message, String id, String result) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("errorCode", code);
        m.put("message", message);
        m.put("id", id);
        m.put("result", result);
        return m;
    }

    private static void record(Call c, String kind, String key, Object value) {
        Map<String, Object> rec = new LinkedHashMap<>();
        rec.put("kind", kind);
        rec.put("service", c.service == null ? null : c.service.number);
        rec.put("task", c.taskId);
        rec.put(key, value);
        HostRecord.record("model", rec);
    }

    private static String kindByShape(JSONObject b) {
        if (b == null) {
            return ModelCatalog.DOCPARSE;
        }
        if (b.containsKey("input") && !(b.get("input") instanceof JSONObject) || b.containsKey("inputs")) {
            return ModelCatalog.EMBEDDING;
        }
        if (b.containsKey("documents") || b.containsKey("datas") || b.containsKey("texts") && b.containsKey("query")) {
            return ModelCatalog.RERANK;
        }
        return ModelCatalog.LLM;
    }

    private static List<String> texts(Object v) {
        List<String> out = new ArrayList<>();
        if (v instanceof JSONArray) {
            for (Object o : (JSONArray) v) {
                out.add(o == null ? "" : String.valueOf(o));
            }
        } else if (v != null) {
            out.add(String.valueOf(v));
        }
        return out;
    }

    private static JSONObject parseJson(String s) {
        if (s == null || !s.trim().startsWith("{")) {
            return null;
        }
        try {
            return JSON.parseObject(s);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static double round(double v) {
        return Math.round(v * 10000d) / 10000d;
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String abbreviate(String s) {
        return s == null ? "null" : s.length() > 200 ? s.substring(0, 200) + "..." : s;
    }
}
