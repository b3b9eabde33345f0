/*
 * Runs a flow node that sends uploaded attachments to a document-parsing service and returns the
 * extracted text as the node's output. onApplicationInvoke takes a distributed lock for the chat
 * session. Inside it, fileParseAction resolves each attachment id to a URL, submits all URLs in
 * one request and maps the returned request ids back to attachments. getTaskResult then polls the
 * status endpoint until every request has finished, timed out or been cancelled, pushing progress
 * along the way. Per-file result messages go through pushMessage, which pushes each one and also
 * saves it to chat history and the message table.
 */
package kd.ai.gai.core.flow.biz.application;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.ChatItem;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.flow.FileParseAction;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.message.FileParseMessage;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.enuz.ResultActionType;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.flow.chat.FlowMessageSystem;
import kd.ai.gai.core.service.AiccService;
import kd.ai.gai.core.service.ChatHistoryService;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.core.service.agent.FileService;
import kd.ai.gai.core.service.agent.MessageService;
import kd.ai.gai.flow.flow.core.Execution;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class FileParseNodeApplicationImpl extends AbstractNodeApplication<FileParseAction> {

    private static final Log log = LogFactory.getLog(FileParseNodeApplicationImpl.class);

    public FileParseNodeApplicationImpl(Context context, Flow flow, FileParseAction fileParseAction) {

        super(context, flow, fileParseAction);
    }

    @Override
    protected void onApplicationInvoke(Execution e) {
        log.info("File Parse process run");
        FileParseMessage message = buildFileParseMessage(e);
        getLog(e).logInput("File Parse Message ", message);
        // The lock key contains the chat session id, so file-parse nodes in the same session run
        // one at a time while other sessions are not blocked.
        DLock dLock = DLock.create(String.format("GaiFlowFileParseNodeRuntimeLock-%s", context.getChatSessionId()));
        try {
            dLock.lock();
            fileParseAction(message, e);
        } finally {
            // Unlock and close sit in finally so the lock is released even when parsing throws.
            dLock.unlock();
            dLock.close();
        }
    }

    /**
     * Polls parse status every interval and collects successful results. requestInfos maps request
     * id to attachment id, and the loop ends once it is empty. requestIds is the list sent to the
     * status call. Both shrink as requests finish. fileStatus receives "failed" for each request
     * that errors or times out. Returns one JSON string per successful request.
     */
    private JSONArray getTaskResult(List<Map<String, String>> requestIds, Map<String,
            String> fileStatus, JSONArray files, Map<String, String> requestInfos, String taskId) {
        // The timeout is 600 * 1000 = 600000 ms, ten minutes, so with a 2000 ms interval there are
        // at most about 300 polls.
        long timeout = 600 * 1000L;
        // 轮询频率
        long interval = 2000;
        long startTime = System.currentTimeMillis();

        HashMap<String, String> success = new HashMap<>();
        JSONArray jsonArray = new JSONArray();
        // The size is captured before any entries are removed, because it is the fixed denominator
        // of the progress percentage.
        int size = requestInfos.size();
        // Results are keyed by request id, so a request reported as successful twice overwrites
        // its entry instead of adding a duplicate.
        JSONObject object = new JSONObject();
        while (true) {
            // Cancellation is checked at the top of every iteration. On cancel the loop exits with
            // the successes gathered so far, and pending requests get no status.
            String cancelled = FlowCacheData.getCache(context.getChatSessionId(), "flowCancelled");
            if (cancelled != null && cancelled.equalsIgnoreCase("true")) {
                log.info("文件解析服务取消");
                break;
            }
            // On timeout every request still pending is marked failed before leaving the loop.
            if (System.currentTimeMillis() - startTime > timeout) {
                for (String s : requestInfos.keySet()) {
                    fileStatus.put(s, "failed");
                }
                log.info("request time out");
                break;
            }

            if (!requestInfos.isEmpty()) {
                String fileParseWay = action.getFileParseWay();
                Map<String, Object> resultObject;

                if (StringUtils.isBlank(fileParseWay)) {
                    resultObject = AiccService.getDocParseStatus(requestIds);
                } else {
                    resultObject = AiccService.getDocParseStatus(fileParseWay, requestIds);
                }
                log.info("mapsInfo:{}", resultObject.toString());

                // The overall error code is compared as the string "0". Any other value aborts the
                // node with a KDBizException.
                if (String.valueOf(resultObject.get("errorCode")).equals("0")) {
                    JSONArray jsonArr = JSON.parseArray((resultObject.get("result")).toString());

                    for (int i = 0; i < jsonArr.size(); i++) {
                        JSONObject jsonObj = jsonArr.getJSONObject(i);
                        int flag = 0;
                        String request = null;

                        // For a failed item the requestId is read from the item itself rather than
                        // from its data object. A status other than success or error leaves flag
                        // at 0, so that request stays pending for the next poll.
                        if (jsonObj.getString("errorCode").equals("0")) {
                            String status = jsonObj.getJSONObject("data").getString("status");

                            if (status.equals("success")) {
                                JSONObject data = new JSONObject();
                                request = jsonObj.getJSONObject("data").getString("requestId");
                                String docContent = jsonObj.getJSONObject("data").getString("docContent");

                                data.put("docContent", docContent);
                                // The "url" field actually holds the attachment id, because
                                // requestInfos maps request id to the attachment's "id".
                                data.put("url", requestInfos.get(request));
                                log.info("request:{}", request);
                                object.put(request, data);
                                flag = 1;
                                success.put(request, "success");
                            } else if (status.equals("error")) {
                                request = jsonObj.getJSONObject("data").getString("requestId");
                                log.info("request:{}", request);
                                fileStatus.put(request, "failed");
                                flag = 1;
                            }
                        } else {
                            request = jsonObj.getString("requestId");
                            log.info("request:{}", request);
                            fileStatus.put(request, "failed");
                            flag = 1;
                        }
                        // Finished requests are removed from both structures so the next poll asks
                        // only about pending ones. The iterator's own remove avoids a concurrent
                        // modification error.
                        if ((request != null) && (flag == 1)) {
                            requestInfos.remove(request);
                            for (Iterator<Map<String, String>> requestIdsRequest = requestIds.iterator(); requestIdsRequest
                                    .hasNext();) {
                                Map<String, String> map = requestIdsRequest.next();
                                if (map.get("requestId").equals(request)) {
                                    requestIdsRequest.remove();
                                }
                            }
                        }
                    }

                    if (action.isShowProgress() && !success.isEmpty()) {
                        // The rounded fraction times 100 gives the percentage. With 3 of 4 done it
                        // is 0.75 × 100 = "75.00%", and 1 of 3 gives "33.00%". With 4 of 4 the
                        // value 100.00 equals 100 under compareTo, which ignores scale, so the
                        // status becomes success.
                        BigDecimal decimal = new BigDecimal(success.size()).divide(new BigDecimal(size), 2, RoundingMode.HALF_UP);
                        BigDecimal h = new BigDecimal(100);
                        BigDecimal multiply = decimal.multiply(h);
                        FileStatus status = multiply.compareTo(h) == 0 ? FileStatus.success : FileStatus.processing;
                        showProgress(files, taskId, status, multiply + "%");
                    }
                    try {
                        // The sleep follows every successful poll, including the one that finishes
                        // the last request. The loop then ends on the next pass when requestInfos
                        // is empty.
                        Thread.sleep(interval);
                    } catch (InterruptedException ex) {
                        throw new RuntimeException(ex);
                    }
                } else {
                    log.info("获取文件解析状态异常");
                    throw new KDBizException(ResManager
                            .loadKDString("文件解析失败", "FileParseNodeApplicationImpl_10", "ai-gai-core", new Object[0]));
                }
            } else {
                log.info("任务执行结束");
                break;
            }
        }

        // Only successes are returned, each serialized as a JSON string rather than kept as an
        // object.
        for (String s : object.keySet()) {
            jsonArray.add(object.getJSONObject(s).toJSONString());
        }

        return jsonArray;
    }

    /**
     * Pairs a localized label with the code ("1", "0", "-1") that goes into the "status" field of
     * pushed messages.
     */
    private enum FileStatus {

        success(ResManager
                .loadKDString("抽取成功", "FileParseNodeApplicationImpl_1", "ai-gai-core", new Object[0]), "1"),
        fail(ResManager
                .loadKDString("抽取失败", "FileParseNodeApplicationImpl_2", "ai-gai-core", new Object[0]), "-1"),
        processing(ResManager
                .loadKDString("文档提取中", "FileParseNodeApplicationImpl_3", "ai-gai-core", new Object[0]), "0");

        private final String msg;
        private final String status;

        FileStatus(String msg, String status){
            this.msg = msg;
            this.status = status;
        }

        public String getMsg() {
            return msg;
        }

        public String getStatus() {
            return status;
        }
    }

    /**
     * Reads the "files" input, resolves attachment URLs, submits them for parsing, waits for
     * results, reports per-file status and sets the output param attachmentContent.
     */
    private void fileParseAction(FileParseMessage message, Execution e) {
        JSONObject jsonObject = new JSONObject();

        // 获取表单中，上传组件字段值，是一个list，里面存放着附件ID
        Map<String, String> filesContent = message.getInputParams();
        // "files" holds JSON array text of attachment objects, read here for their "id" and
        // "name". An empty array is rejected right away.
        String fileUrles = filesContent.get("files");
        JSONArray fileUrlArray = JSON.parseArray(fileUrles);
        if (fileUrlArray.size() == 0) {
            throw new KDBizException(ResManager
                    .loadKDString("输入文档为空", "FileParseNodeApplicationImpl_0", "ai-gai-core", new Object[0]));
        }
        Map<String, JSONObject> fileInfoes = new HashMap<>(16);
        List<String> fileUrls = new ArrayList<>(16);
        // The current time in milliseconds serves as taskId, shared by every progress and result
        // message of this run.
        String taskId = System.currentTimeMillis() + "";
        if (fileUrlArray != null) {
            for (Object o : fileUrlArray) {
                JSONObject object = JSON.parseObject(o.toString());
                if (object.size() == 0) {
                    throw new KDBizException(ResManager
                            .loadKDString("输入文档为空", "FileParseNodeApplicationImpl_0", "ai-gai-core", new Object[0]));
                }

                String fileId = object.getString("id");
                // Each id is parsed as a long and resolved to a URL. fileInfoes is keyed by URL,
                // so two attachments with the same URL keep only the later object.
                String realUrl = FileService.queryAttachment(Long.parseLong(fileId));
                fileUrls.add(realUrl);
                fileInfoes.put(realUrl, object);
            }

            Map<String, String> fileUrlStatus = new HashMap<>(16);
            Map<String, String> fileStatus = new HashMap<>(16);
            JSONArray jsonArray = new JSONArray();

            if (!fileUrls.isEmpty()) {
                String fileParseWay = action.getFileParseWay();
                Map<String, String> fileInfos;
                if (StringUtils.isBlank(fileParseWay)) {
                    // All URLs go in one comma-joined request. A blank parse way uses the
                    // service's default overload.
                    fileInfos = AiccService.getAiccFileParse(String.join(",", fileUrls));
                } else {
                    fileInfos = AiccService.getAiccFileParse(fileParseWay, String.join(",", fileUrls));
                }

                String resultStr = fileInfos.get("result");
                showProgress(fileUrlArray, taskId, FileStatus.processing, "0%");
                // 文件解析接口返回requestId
                Map<String, String> requestInfos = new HashMap<>(16);
                Map<String, String> requests = new HashMap<>(16);

                if (StringUtils.isNotEmpty(resultStr)) {
                    JSONArray resultArray = JSON.parseArray(resultStr);
                    List<Map<String, String>> requestIds = new ArrayList<>();
                    // 处理每个文件的解析请求结果
                    for (int index = 0; index < resultArray.size(); index++) {
                        JSONObject resultObj = resultArray.getJSONObject(index);
                        // Accepted items are recorded in three places: requestInfos maps request
                        // to attachment id, requests maps request to URL, and requestIds is the
                        // list used for polling.
                        String requestId = resultObj.getJSONObject("data").getString("requestId");
                        String fileUrl = resultObj.getJSONObject("data").getString("fileUrl");
                        String errorCode = resultObj.getString("errorCode");

                        if ("0".equals(errorCode)) {
                            Map<String, String> mapsIds = new HashMap<>();
                            mapsIds.put("requestId", requestId);
                            mapsIds.put("fileUrl", fileUrl);
                            // The lookup expects the service to return fileUrl exactly as it was
                            // submitted, since fileInfoes is keyed by that string.
                            requestInfos.put(requestId, fileInfoes.get(fileUrl).getString("id"));
                            requests.put(requestId, fileUrl);
                            requestIds.add(mapsIds);
                        } else {
                            // 处理文件解析失败的情况
                            log.info("文件解析失败");
                            // Submission failures are recorded by URL directly, because they have
                            // no request to poll.
                            fileUrlStatus.put(fileUrl, "failed");
                        }
                    }

                    jsonArray = getTaskResult(requestIds, fileStatus, fileUrlArray, requestInfos, taskId);
                    // Request-id failures are translated back to URLs so that fileUrlStatus is
                    // keyed by URL, matching fileInfoes in sendMessage.
                    for (Map.Entry<String, String> entry : fileStatus.entrySet()) {
                        fileUrlStatus.put(requests.get(entry.getKey()), entry.getValue());
                    }
                } else {
                    log.error("parse file failed:{}", fileInfos.get("message"));
                    // An empty result string means the submission failed as a whole, and the
                    // service's message becomes the exception text.
                    throw new KDBizException(fileInfos.get("message"));
                }
            }

            sendMessage(fileUrlStatus, fileInfoes, taskId);

            // attachmentContent holds the array of JSON strings returned by getTaskResult, or an
            // empty array when no URLs were submitted.
            jsonObject.put("attachmentContent", jsonArray);
            // 文件解析方式
            JSONObject json = new JSONObject();
            json.put(ResManager
                    .loadKDString("文件解析方式", "FileParseNodeApplicationImpl_4", "ai-gai-core", new Object[0]), action.getFileParseWay());
            getLog(e).logOutput(ResManager
                    .loadKDString("文件解析方式", "FileParseNodeApplicationImpl_4", "ai-gai-core", new Object[0]), json);

            try {
                // The output map is copied into a HashMap. If setting it fails, the error is
                // logged and the per-file messages are pushed again, and the exception is not
                // rethrown.
                setOutputParams(e, new HashMap<>(jsonObject));
            } catch (Exception ex) {
                log.error("文件解析失败", ex);
                sendMessage(fileUrlStatus, fileInfoes, taskId);
            }
        }
    }

    /**
     * Does nothing unless progress display is enabled. The default text shows the percentage, but
     * with exactly one file it is replaced by the file name.
     */
    private void showProgress(JSONArray fileUrlArray, String taskId, FileStatus fileStatus, String percent) {
        if (action.isShowProgress()) {
            String msg = ResManager.loadKDString("当前进度：%1$s", "FileParseNodeApplicationImpl_5", "ai-gai-core", percent);
            if (fileUrlArray.size() == 1) {
                JSONObject o = (JSONObject) fileUrlArray.get(0);
                String name = o.getString("name");
                msg = ResManager.loadKDString("文件：%1$s", "FileParseNodeApplicationImpl_6", "ai-gai-core", name);
            }
            sendMsg(fileStatus, msg, taskId);
        }
    }

    /**
     * Pushes one message per URL entry: "failed" maps to the fail status and any other value to
     * success.
     */
    private void sendMessage(Map<String, String> fileUrlStatus, Map<String, JSONObject> fileInfoes, String taskId) {
        for (Map.Entry<String, String> entry : fileUrlStatus.entrySet()) {
            String key = entry.getKey();
            String status = entry.getValue();
            log.info("文件解析状态 {}, {}", key, status);
            JSONObject fileInfo = fileInfoes.get(key);
            // A URL with no attachment info, or with an empty name, is skipped without a message.
            String name = fileInfo != null ? fileInfo.getString("name") : "";
            if (name.length() == 0) {
                continue;
            }
            if ("failed".equals(status)) {
                sendMsg(FileStatus.fail, name, taskId);
            } else {
                sendMsg(FileStatus.success, name, taskId);
            }

        }
    }

    /**
     * Wraps the node's input params, converted to strings, in the message that fileParseAction
     * reads.
     */
    public FileParseMessage buildFileParseMessage(Execution e) {
        FileParseMessage message = new FileParseMessage();
        Map<String, String> params = toStringMap(getInputParamMap(e));
        message.setInputParams(params);
        return message;
    }

    private void sendMsg(Map<String, Object> wsMsg) {
        // Passes a fresh timestamp as the task id argument, with end set to true and index 0.
        pushMessage(context, wsMsg, String.valueOf(System.currentTimeMillis()), true, 0);
    }

    /**
     * Builds the socket payload: a single-entry msgList, the status code, the run's taskId and
     * model "docParse".
     */
    private void sendMsg(FileStatus fileStatus, String msg, String taskId) {
        Map<String, Object> wsMsg = new HashMap<>(4);
        List<Map<String, String>> msgList = Collections.singletonList(Collections.singletonMap("msg", msg));
        wsMsg.put("msgList", msgList);
        wsMsg.put("status", fileStatus.getStatus());
        wsMsg.put("taskId", taskId);
        wsMsg.put("model", "docParse");
        sendMsg(wsMsg);
    }

    private void pushMessage(Context context, Map<String, Object> messageMap, String taskId, boolean end,
                             int index) {
        // Queued on the flow's message pusher. The map is pushed as a vision result, then saved as
        // JSON to chat history and to the message table under the current skill and trace id.
        FlowMessageSystem.getFlowMessagePusher(this).pushNormalMessage(() -> {
            PushMsgService.pushResult(context, ResultActionType.vision.toString(), messageMap);
            String message = JSONObject.toJSONString(messageMap);
            ChatHistoryService.save(context.getChatSessionId(), 0L, Collections.singletonList(new ChatItem(1, message, null)));
            MessageService.insertMessage(context.getChatSessionId(), message, null, null,
                    context.getCurrentSkill(), ChatMessageTypeEnum.VISION, EnableEnum.YES, context.getTraceId());
        });
    }
}
