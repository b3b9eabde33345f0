// Stand-in for the vision app's micro-service ai/cvp OcrService: template recognition, extraction
// tasks and complex-document reading, from the text and tables of the file (PDFBox/POI), with task
// ids to poll and an optional callback when a task ends.
package kd.ai.cvp;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.ai.aicc.FileText;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.runner.HostRecord;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * Every answer is JSON text {"requestId", "errorCode" (0 when it went well), "description",
 * "data"}.
 * <ul>
 * <li>distinguishOcrByUrl(businessObject, templateNumber, fileUrl): reads the template's fields
 * (see {@link CvpTemplates}) from the file. A preset template answers data {"templateNumber",
 * "templateOutput": {number: {"data": {key: value}}}, "bizOutput": {field: value} (the template
 * keys that are fields of the business object), "text"} and "code" = errorCode; a custom template
 * answers a JSON array holding that envelope as text, with data {"recognitionArea": {key: text},
 * "table": {key: [[column keys], [cells], ...]}}.</li>
 * <li>createTieTask(fileUrl, pageList, planNumber, businessObjectNumber, businessObjectId) starts
 * an extraction task (data {"taskId"}); queryTieTaskResult(taskId) answers data {"taskId",
 * "status": running | success | error, "progress" (percent, or the error), "templateNumber",
 * "result": {key: value}}.</li>
 * <li>complexDocExtract(params {fileUrl, extractTable, tableOutType, bizTaskId, ...}, callback)
 * or (bizTaskId, fileUrl, extractTable, extractImageInDoc, callback) starts reading the document
 * (data = task id); queryComplexDocExtractInfo(taskId) answers data {"taskId", "bizTaskId",
 * "status", "progress", "endDataTimestamps", "docContent" (text, tables in markdown or html),
 * "layoutData": [{"page", "type": text | table, "content"}]}. When the task ends, the service
 * named by the callback map (bizCloudId, bizAppId, bizCallBackService, bizCallBackMethod) is
 * called with that answer (as text, a map or a bean, as its parameter asks).</li>
 * </ul>
 */
public class OcrServiceImpl {
    private static final Log LOG = LogFactory.getLog(OcrServiceImpl.class);
    static final int NO_TEMPLATE = 1001;
    static final int BAD_FILE = 1002;
    static final int NO_TASK = 1004;
    private static final ThreadPool POOL = ThreadPools.newFixedThreadPool("cvp-ocr", 2);
    private static final Map<String, JSONObject> TASKS = new ConcurrentHashMap<>();

    public String distinguishOcrByUrl(String businessObject, String templateNumber, String fileUrl) {
        String requestId = requestId();
        CvpTemplates.Template t = CvpTemplates.byNumber(templateNumber);
        if (t == null) {
            return envelope(requestId, NO_TEMPLATE, "no recognition template " + templateNumber, null, true);
        }
        boolean custom = "custom".equalsIgnoreCase(t.type);
        FileText.Extracted file;
        try {
            file = FileText.extract(fileUrl);
        } catch (RuntimeException e) {
            String env = envelope(requestId, BAD_FILE, e.getMessage(), null, !custom);
            return custom ? wrap(env) : env;
        }
        Map<String, Object> values = CvpTemplates.extract(t, file);
        record("ocr", templateNumber, fileUrl, values);
        if (custom) {
            JSONObject area = new JSONObject(true);
            JSONObject tables = new JSONObject(true);
            for (int i = 0; i < t.fields.size(); i++) {
                JSONObject f = t.fields.getJSONObject(i);
                String key = f.getString("key");
                if ("table".equalsIgnoreCase(f.getString("type"))) {
                    List<String> cols = CvpTemplates.columnKeys(f.getJSONArray("columns"));
                    JSONArray rows = new JSONArray();
                    rows.add(cols);
                    for (Object r : (List<?>) values.get(key)) {
                        List<String> cells = new ArrayList<>();
                        for (String c : cols) {
                            Object v = ((Map<?, ?>) r).get(c);
                            cells.add(v == null ? "" : v.toString());
                        }
                        rows.add(cells);
                    }
                    tables.put(key, rows);
                } else {
                    area.put(key, values.get(key));
                }
            }
            JSONObject data = new JSONObject(true);
            data.put("recognitionArea", area);
            data.put("table", tables);
            return wrap(envelope(requestId, 0, "success", data, false));
        }
        JSONObject data = new JSONObject(true);
        data.put("templateNumber", t.number);
        JSONObject templateData = new JSONObject(true);
        templateData.put("data", values);
        JSONObject templateOutput = new JSONObject(true);
        templateOutput.put(t.number, templateData);
        data.put("templateOutput", templateOutput);
        data.put("bizOutput", bizOutput(businessObject, values));
        data.put("text", file.getText());
        return envelope(requestId, 0, "success", data, true);
    }

    public String createTieTask(String fileUrl, String pageList, String templateNumber, String businessObjectNumber,
            String businessObjectId) {
        String requestId = requestId();
        CvpTemplates.Template t = CvpTemplates.byNumber(templateNumber);
        if (t == null) {
            return envelope(requestId, NO_TEMPLATE, "no extraction plan " + templateNumber, null, false);
        }
        String taskId = String.valueOf(ID.genLongId());
        JSONObject task = new JSONObject(true);
        task.put("taskId", taskId);
        task.put("status", "running");
        task.put("progress", "0%");
        task.put("templateNumber", t.number);
        task.put("businessObjectNumber", businessObjectNumber);
        task.put("businessObjectId", businessObjectId);
        TASKS.put(taskId, task);
        POOL.execute(() -> {
            try {
                FileText.Extracted file = FileText.extract(fileUrl);
                Map<String, Object> values = CvpTemplates.extract(t, file);
                record("ie", templateNumber, fileUrl, values);
                task.put("result", values);
                task.put("progress", "100%");
                task.put("status", "success");
            } catch (RuntimeException e) {
                task.put("progress", e.getMessage());
                task.put("status", "error");
            }
        });
        JSONObject data = new JSONObject(true);
        data.put("taskId", Long.valueOf(taskId));
        return envelope(requestId, 0, "success", data, false);
    }

    public String queryTieTaskResult(String taskId) {
        return query(taskId);
    }

    public String complexDocExtract(Map<String, Object> bizParams, Map<String, String> bizCallBackInfo) {
        Map<String, Object> p = bizParams == null ? new LinkedHashMap<>() : bizParams;
        Object fileUrl = p.get("fileUrl");
        return startDocTask(p.get("bizTaskId") == null ? "" : String.valueOf(p.get("bizTaskId")),
                fileUrl == null ? null : fileUrl.toString(), !"false".equals(String.valueOf(p.get("extractTable"))),
                p.get("tableOutType") == null ? "markdown" : String.valueOf(p.get("tableOutType")), bizCallBackInfo);
    }

    public String complexDocExtract(String bizTaskId, String fileUrl, boolean extractTable, boolean extractImageInDoc,
            Map<String, String> bizCallBackInfo) {
        return startDocTask(bizTaskId, fileUrl, extractTable, "markdown", bizCallBackInfo);
    }

    public String queryComplexDocExtractInfo(String taskId) {
        return query(taskId);
    }

    // ----------------------------------------------------------------

    private String startDocTask(String bizTaskId, String fileUrl, boolean extractTable, String tableOutType,
            Map<String, String> callback) {
        String requestId = requestId();
        if (fileUrl == null || fileUrl.trim().isEmpty()) {
            return envelope(requestId, BAD_FILE, "fileUrl is empty", null, false);
        }
        String taskId = String.valueOf(ID.genLongId());
        JSONObject task = new JSONObject(true);
        task.put("taskId", taskId);
        task.put("bizTaskId", bizTaskId);
        task.put("status", "running");
        task.put("progress", "0%");
        TASKS.put(taskId, task);
        POOL.execute(() -> {
            try {
                FileText.Extracted file = FileText.extract(fileUrl);
                JSONArray layout = new JSONArray();
                StringBuilder doc = new StringBuilder();
                // a workbook's text is its tables: when they are taken out as tables, that is enough
                boolean tablesOnly = extractTable && file.getType().startsWith("xls");
                for (int i = 0; i < file.getPages().size() && !tablesOnly; i++) {
                    String page = file.getPages().get(i);
                    if (page.isEmpty()) {
                        continue;
                    }
                    JSONObject item = new JSONObject(true);
                    item.put("page", i + 1);
                    item.put("type", "text");
                    item.put("content", page);
                    layout.add(item);
                    doc.append(page).append("\n\n");
                }
                if (extractTable && !"text".equals(file.getType()) && !"pdf".equals(file.getType())) {
                    for (List<List<String>> table : file.getTables()) {
                        String rendered = "html".equalsIgnoreCase(tableOutType) ? html(table) : markdown(table);
                        JSONObject item = new JSONObject(true);
                        item.put("page", 1);
                        item.put("type", "table");
                        item.put("content", rendered);
                        layout.add(item);
                        doc.append(rendered).append("\n\n");
                    }
                }
                task.put("docContent", doc.toString().trim());
                task.put("layoutData", layout);
                task.put("progress", "100%");
                task.put("status", "success");
                record("docExtract", bizTaskId, fileUrl, null);
            } catch (RuntimeException e) {
                task.put("progress", e.getMessage());
                task.put("status", "error");
            }
            task.put("endDataTimestamps", System.currentTimeMillis());
            callBack(callback, query(taskId));
        });
        return envelope(requestId, 0, "success", taskId, false);
    }

    private String query(String taskId) {
        JSONObject task = taskId == null ? null : TASKS.get(taskId.trim());
        if (task == null) {
            return envelope(requestId(), NO_TASK, "no task " + taskId, null, false);
        }
        return envelope(requestId(), 0, "success", task, false);
    }

    private static void callBack(Map<String, String> info, String answer) {
        if (info == null) {
            return;
        }
        String cloud = info.get("bizCloudId");
        String app = info.get("bizAppId");
        String service = info.get("bizCallBackService");
        String method = info.get("bizCallBackMethod");
        if (cloud == null || app == null || service == null || method == null) {
            return;
        }
        try {
            Object target = DispatchServiceHelper.service(cloud + "/" + app + "/" + service);
            Method m = DispatchServiceHelper.findMethod(target.getClass(), method, 1);
            Class<?> type = m.getParameterTypes()[0];
            Object arg = type == String.class ? answer
                    : type.isAssignableFrom(JSONObject.class) ? JSON.parseObject(answer) : JSON.parseObject(answer, type);
            DispatchServiceHelper.invokeBizService(cloud, app, service, method, arg);
        } catch (RuntimeException e) {
            LOG.error("cvp callback " + cloud + "/" + app + "/" + service + "." + method + " failed", e);
            Map<String, Object> rec = new LinkedHashMap<>();
            rec.put("kind", "callback-failed");
            rec.put("target", cloud + "/" + app + "/" + service + "." + method);
            rec.put("error", String.valueOf(e.getMessage()));
            HostRecord.record("ocr", rec);
        }
    }

    /** The template values whose keys are fields of the business object. */
    private static Map<String, Object> bizOutput(String businessObject, Map<String, Object> values) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (businessObject == null || businessObject.isEmpty() || CvpTemplates.ENTITY.equals(businessObject)) {
            return out;
        }
        MainEntityType type;
        try {
            type = EntityMetadataCache.getDataEntityType(businessObject);
        } catch (RuntimeException e) {
            return out;
        }
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (type.getProperties().containsKey(e.getKey())) {
                out.put(e.getKey(), e.getValue());
            }
        }
        return out;
    }

    private static String envelope(String requestId, int code, String description, Object data, boolean withCode) {
        JSONObject o = new JSONObject(true);
        o.put("requestId", requestId);
        o.put("errorCode", code);
        if (withCode) {
            o.put("code", code);
        }
        o.put("description", description);
        o.put("data", data);
        return JSON.toJSONString(o, SerializerFeature.WriteMapNullValue);
    }

    private static String wrap(String envelope) {
        JSONArray a = new JSONArray();
        a.add(envelope);
        return a.toJSONString();
    }

    private static String markdown(List<List<String>> table) {
        StringBuilder sb = new StringBuilder();
        for (int r = 0; r < table.size(); r++) {
            sb.append("| ").append(String.join(" | ", table.get(r))).append(" |\n");
            if (r == 0) {
                sb.append("|");
                for (int c = 0; c < table.get(0).size(); c++) {
                    sb.append(" --- |");
                }
                sb.append('\n');
            }
        }
        return sb.toString().trim();
    }

    private static String html(List<List<String>> table) {
        StringBuilder sb = new StringBuilder("<table>");
        for (List<String> row : table) {
            sb.append("<tr>");
            for (String cell : row) {
                sb.append("<td>").append(cell.replace("&", "&amp;").replace("<", "&lt;")).append("</td>");
            }
            sb.append("</tr>");
        }
        return sb.append("</table>").toString();
    }

    private static void record(String kind, String template, String file, Map<String, Object> values) {
        Map<String, Object> rec = new LinkedHashMap<>();
        rec.put("kind", kind);
        rec.put("template", template);
        rec.put("file", file);
        if (values != null) {
            rec.put("values", values);
        }
        HostRecord.record("ocr", rec);
    }

    private static String requestId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
