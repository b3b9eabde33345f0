/*
 * Runs complex document extraction through the "ai"/"cvp" OcrService. It normalises the request,
 * creates an asynchronous task, then polls the task status every few seconds until it reports
 * success or error or the timeout elapses. validateParams turns the caller's "fileUrl" into a file
 * path and fills option defaults. queryComplexDocExtractInfo performs one status query, and
 * handlerQueryComplexDocResult flattens the task data into the string map returned by the action.
 * Both remote calls are deserialized into the OcrResult envelope and throw on a non-zero error
 * code.
 */
package kd.ai.gai.core.agent.tool.action;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.agent.tool.util.GaiFileUtils;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentDto;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 苍穹复杂文档识别
 */
public class KdComplexDocExtractAction implements IGPTAction {
    private static final Log logger = LogFactory.getLog(KdComplexDocExtractAction.class);

    /**
     * Action name accepted by invokeAction, compared case-insensitively. It is also the remote
     * method name used to create the task.
     */
    private static final String ComplexDocExtractAction = "complexDocExtract";
    private static final String GaiOcrCallBackService = "GaiOcrCallBackService";
    /**
     * Overall polling budget in seconds, used when "timeout" is missing or not digits only.
     * QUERY_TIME_MS is the pause between polls.
     */
    private static final int DEFAULT_READ_TIMEOUT = 600;
    private static final int QUERY_TIME_MS = 3000;

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> param) {
        logger.info("complexDocExtract,当前预置操作：{},请求参数:{}",action,param);
        Map<String, String> result = new HashMap<>(0);
        if(ComplexDocExtractAction.equalsIgnoreCase(action)){
            Map<String, Object> bizParams = validateParams(param);

            String timeout = param.get("timeout");
            int[] numTimeOuts = new int[1];
            // StringUtils.isNumeric rejects signs and decimal points, so "-5" or "1.5" fall back
            // to 600 seconds. "0" is accepted and still allows one query, because the loop's first
            // check compares 0 with 0.
            if (!StringUtils.isEmpty(timeout)) {
                if (StringUtils.isNumeric(timeout)) {
                    numTimeOuts[0] = Integer.parseInt(timeout);
                }else {
                    numTimeOuts[0] = DEFAULT_READ_TIMEOUT;
                }
            }else {
                numTimeOuts[0] = DEFAULT_READ_TIMEOUT;
            }
            // 回调服务信息
            Map<String, String> bizCallBackInfo = new HashMap<>(0);
            bizCallBackInfo.put("bizCloudId", "ai");
            bizCallBackInfo.put("bizAppId","gai");
            bizCallBackInfo.put("bizCallBackService",GaiOcrCallBackService);
            bizCallBackInfo.put("bizCallBackMethod","callback");

            logger.info("金蝶复杂文档识别创建任务接口请求参数：{}", JSONObject.toJSONString(bizParams));

            // Creates the task. A zero errorCode means success, and data then holds the task ID,
            // which is turned into a string for polling.
            String resultStr = (String)DispatchServiceHelper.invokeBizService("ai", "cvp", "OcrService", ComplexDocExtractAction, new Object[]{bizParams, bizCallBackInfo});
            OcrResult orcResult = SerializationUtils.fromJsonString(resultStr, OcrResult.class);
            logger.info("金蝶复杂文档识别创建任务接口返回：{}", JSONObject.toJSONString(orcResult));
            int errCode = orcResult.getErrorCode();
            if (0 != errCode) {
                throw new KDBizException(GaiExceptionUtil.buildCvpErr(errCode, orcResult.getDescription()),new Object[0]);
            }
            String taskId = String.valueOf(orcResult.getData());

            // 下面开始查询 生成结果
            logger.info("查询文档解析结果开始...");

            long start = System.currentTimeMillis();
            // end starts equal to start, so the first pass always runs.
            long end = System.currentTimeMillis();

            Boolean timeoutClose = Boolean.TRUE;
            Boolean isError = Boolean.FALSE;

            // end is taken before each query and sleep, so the check lags one pass behind. With
            // timeout 3 and quick queries, passes start near 0, 3 and 6 seconds; the check after
            // the third sees 6000 > 3000 and stops.
            while (end - start <= (long) (numTimeOuts[0] * 1000)) {
                end = System.currentTimeMillis();

                // Each query replaces result wholly. Status is compared case-insensitively, and
                // any other status, including null from empty data, keeps polling.
                result = queryComplexDocExtractInfo(taskId);

                String status =  result.get("status");
                logger.info("status:{}",status);
                if (StringUtils.equalsIgnoreCase(status, "success")) {
                    timeoutClose = Boolean.FALSE;
                    break;
                }

                if (StringUtils.equalsIgnoreCase(status, "error")) {
                    timeoutClose = Boolean.FALSE;
                    isError = Boolean.TRUE;
                    logger.info("金蝶复杂文档结果提取状态:{}退出", status);
                    break;
                }
                try {
                    // An interrupt during the pause ends the action with a business exception
                    // instead of polling again.
                    Thread.sleep(QUERY_TIME_MS);
                } catch (InterruptedException e) {
                    logger.error("间隔" + (QUERY_TIME_MS / 1000) + "秒查询文档解析结果失败,{}", e.getMessage());
                    throw new KDBizException(ResManager.loadKDString("金蝶复杂文档结果提取异常中断，请联系管理员处理。", "KdComplexDocExtractAction_0", "ai-gai-core"));
                }
            }

            // timeoutClose is still true only when time ran out without seeing success or error.
            if (timeoutClose) {
                throw new KDBizException(ResManager.loadKDString("金蝶复杂文档解析超时，请检查后重试。", "KdComplexDocExtractAction_1", "ai-gai-core"));
            }

            // An error status is only logged here; the error result map is still returned to the
            // caller rather than thrown.
            if (isError) {
                if(result != null) {
                    String progress =  result.get("progress");
                    logger.info("金蝶复杂文档结果提取失败,progress:{}", progress);
                }
            }

            logger.info("查询文档解析结果结束,共耗时：{}秒", (System.currentTimeMillis() - start) / 1000L);
            logger.info("查询文档解析结果结束,查询结果:{}", result);

            return result;
        }else{
            logger.error("操作action错误，请检查后重试。");
            throw new KDBizException(ResManager.loadKDString("操作action错误，请检查后重试。", "KdComplexDocExtractAction_2", "ai-gai-core"));
        }
    }

    /**
     * 参数校验和处理
     */
    private Map<String, Object> validateParams(Map<String, String> param){
        // Throws when fileUrl is empty or cannot be resolved to a path; otherwise it returns the
        // service payload with every option filled in.
        Map<String, Object> bizParams = new HashMap<>(0);
        String fileUrl = param.get("fileUrl");
        if (StringUtils.isEmpty(fileUrl)) {
            throw new KDBizException(ResManager.loadKDString("fileUrl参数不存在，请检查后重试。","KdComplexDocExtractAction_3","ai-gai-core"));
        }

        String url = "";
        // Digits-only values are treated as IDs. The Gai file lookup is tried first and its
        // failures are only logged, so the platform attachment lookup runs whenever the first
        // yields an empty path.
        if(StringUtils.isNumeric(fileUrl)){
            // 如果是数字Id
            logger.info("金蝶复杂文档识别 fileId：{}",fileUrl);
            // 如果是Gai附件ID
            try {
                url = GaiFileUtils.getGaiFilePath(Long.parseLong(fileUrl));
            } catch (Exception e) {
                logger.error("根据 GaiFileId获取文件路径失败,{}", e.getMessage());
            }
            logger.info("金蝶复杂文档识别 fileUrl：{}",url);
            // 如果是云平台附件ID
            if(StringUtils.isEmpty(url)) {
                try {
                    AttachmentDto attachmentDto = AttachmentServiceHelper.getAttachmentInfoByAttPk(Long.parseLong(fileUrl));
                    if (attachmentDto != null) {
                        url = attachmentDto.getResourcePath();
                        logger.info("根据苍穹附件Id获取文件路径,{}", url);
                    }
                } catch (Exception e) {
                    logger.error("根据苍穹附件Id获取文件路径失败,{}", e.getMessage());
                }
            }
        }else{
            // Any non-numeric text, such as a URL, is sent to the service unchanged.
            url = fileUrl;
        }
        // 获取不到附件文件路径，抛出异常。
        if (StringUtils.isEmpty(url)) {
            throw new KDBizException(ResManager.loadKDString("根据Gai附件ID或苍穹附件ID获取附件文件路径失败，请检查附件ID是否正确。","KdComplexDocExtractAction_4","ai-gai-core"));
        }
        bizParams.put("fileUrl", url);

        String extractTable = param.get("extractTable");
        // Missing options default to true here and for extractImageInDoc, and to false for
        // docWithSiteAndPage. A non-empty value other than case-insensitive "true", such as "yes",
        // parses as false.
        bizParams.put("extractTable", StringUtils.isEmpty(extractTable) ? Boolean.TRUE : Boolean.parseBoolean(extractTable));

        String extractImageInDoc = param.get("extractImageInDoc");
        bizParams.put("extractImageInDoc", StringUtils.isEmpty(extractImageInDoc) ? Boolean.TRUE : Boolean.parseBoolean(extractImageInDoc));

        String docWithSiteAndPage = param.get("docWithSiteAndPage");
        bizParams.put("docWithSiteAndPage", StringUtils.isEmpty(docWithSiteAndPage)?Boolean.FALSE:Boolean.parseBoolean(docWithSiteAndPage));

        String tableOutType = param.get("tableOutType");
        // tableOutType defaults to "markdown"; any other value is passed through without checking.
        bizParams.put("tableOutType",StringUtils.isEmpty(tableOutType) ? "markdown" : tableOutType);
        bizParams.put("bizTaskId","");

        return bizParams;
    }

    /**
     * 查询复杂文档提取结果
     */
    private  Map<String, String>  queryComplexDocExtractInfo(String taskId){
        Map<String, String> result = new HashMap<>(1);
        logger.info("金蝶复杂文档提取结果查询,taskId：{}", taskId);
        String resultStr = (String)DispatchServiceHelper.invokeBizService("ai", "cvp", "OcrService", "queryComplexDocExtractInfo", new Object[]{taskId});
        logger.info("金蝶复杂文档提取结果：{}", resultStr);

        // 返回结果对象
        OcrResult orcResult = SerializationUtils.fromJsonString(resultStr, OcrResult.class);
        // A non-zero error code on a status query throws, which also ends the polling loop in
        // invokeAction.
        int errCode = orcResult.getErrorCode();
        if (0 != errCode) {
            throw new KDBizException(GaiExceptionUtil.buildCvpErr(errCode,orcResult.getDescription()),new Object[0]);
        }
        // 处理查询结果
        Object obj = orcResult.getData();
        // The untyped data is serialized back to JSON text so it can be parsed as a JSONObject in
        // handlerQueryComplexDocResult.
        String data = JSONObject.toJSONString(obj);
        result.putAll(handlerQueryComplexDocResult(data));
        return result;
    }

    /**
     * 处理查询结果
     */
    private Map<String,String> handlerQueryComplexDocResult(String data) {
        Map<String,String> result = new HashMap<>(0);
        if(!StringUtils.isEmpty(data)) {
            JSONObject ocrRes = JSONObject.parseObject(data);
            result.put("progress",ocrRes.getString("progress"));
            result.put("status",ocrRes.getString("status"));
            result.put("taskId",ocrRes.getString("taskId"));
            // getLongValue gives 0 for an absent key, so endDataTimestamps becomes "0". layoutData
            // is stored as JSON array text, while the other entries can be null.
            result.put("endDataTimestamps",String.valueOf(ocrRes.getLongValue("endDataTimestamps")));
            JSONArray layoutData = ocrRes.getJSONArray("layoutData");
            result.put("layoutData",JSONObject.toJSONString(layoutData));
            result.put("docContent",ocrRes.getString("docContent"));
        }
        return result;
    }

    /**
     * 封装返回结果
     */
    static class OcrResult {
        private String requestId;
        private int errorCode;
        private String description;
        /**
         * Untyped payload: the task ID after creation, and the task status object when querying.
         */
        private Object data;

        public String getRequestId() {
            return requestId;
        }

        public void setRequestId(String requestId) {
            this.requestId = requestId;
        }

        public int getErrorCode() {
            return errorCode;
        }

        public void setErrorCode(int errorCode) {
            this.errorCode = errorCode;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public Object getData() {
            return data;
        }

        public void setData(Object data) {
            this.data = data;
        }
    }

}
