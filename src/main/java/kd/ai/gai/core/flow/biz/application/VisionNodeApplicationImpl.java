/*
 * Runs a document-extraction node in a flow: it reads the attachment id from the node's input
 * parameters, builds a VisionMessage, sends the file to the remote "cvp" OCR service through
 * DispatchServiceHelper, and writes a structured result map into the node's "output" parameter.
 * onApplicationInvoke drives the path buildVisionMessage, executeVisionService, getOcrResult,
 * transferResultToNode, then setOutputParameter. Preset and custom templates are recognised in one
 * synchronous call, while "ie" templates create a remote task that is then polled until it
 * finishes. In backfill mode a new business object id is generated and save permission is checked
 * before any OCR call, and a denied check skips recognition entirely. Progress is pushed to the
 * chat and saved to chat history as status messages, but only when the node's showStatus flag is
 * set.
 */
package kd.ai.gai.core.flow.biz.application;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.domain.dto.ChatItem;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.VisionAction;
import kd.ai.gai.core.engine.message.VisionMessage;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.enuz.ResultActionType;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.flow.TemplateTypeCodeEnum;
import kd.ai.gai.core.flow.chat.FlowMessageSystem;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.flow.vision.CustomTempTransformServiceImpl;
import kd.ai.gai.core.flow.vision.IeTransformServiceImpl;
import kd.ai.gai.core.flow.vision.PresetTransformServiceImpl;
import kd.ai.gai.core.flow.vision.TransformService;
import kd.ai.gai.core.service.ChatHistoryService;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.core.service.agent.MessageService;
import kd.ai.gai.flow.flow.core.Execution;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.DB;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentDto;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 文档提取节点应用实现
 */
public class VisionNodeApplicationImpl extends AbstractNodeApplication<VisionAction> {

    private static final Log log = LogFactory.getLog(kd.ai.gai.core.flow.biz.application.VisionNodeApplicationImpl.class);

    private final static String LOG_PREFIX = "vision-VisionNodeApplicationImpl";
    /**
     * Method names called on the remote OcrService: URL recognition serves preset and custom
     * templates, and the task creation and task result query pair serves ie templates.
     */
    private static final String DiSTINGUISH_OCR_IMAGE = "distinguishOcrByUrl";
    private static final String OCR_SERVICE = "OcrService";
    private static final String CREATE_TIE_TASK = "createTieTask";
    private static final String QUERY_TIE_TASK_RESULT = "queryTieTaskResult";
    /**
     * One shared mapper parses every remote response into plain maps and lists; it is never
     * reconfigured after creation.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    public VisionNodeApplicationImpl(Context context, Flow gaiFlow, VisionAction action) {
        super(context, gaiFlow, action);
    }

    @Override
    protected void onApplicationInvoke(Execution e) {
        log.info(LOG_PREFIX + "vision node application invoke");
        // The message is built and logged as node input before any remote call, so the execution
        // log holds it even when recognition later fails.
        VisionMessage visionMessage = buildVisionMessage(context, gaiFlow, action, e);
        getLog(e).logInput("message", visionMessage);
        executeVisionService(e, visionMessage);
    }

    /**
     * Copies the node's template, business object and display settings from the action, and takes
     * the attachment id from the node's "attachments" input parameter; a null parameter value
     * makes toString throw a NullPointerException.
     */
    private VisionMessage buildVisionMessage(Context context, Flow flow, VisionAction action, Execution e) {
        VisionMessage message = new VisionMessage();
        message.setChatSessionId(context.getChatSessionId());
        message.setFlowId(gaiFlow.getId());
        message.setNodeId(action.getId());
        message.setBusinessObjectNumber(action.getBusinessObjectNumber());
        message.setTemplateName(action.getTemplateName());
        message.setTemplateNumber(action.getTemplateNumber());
        message.setTemplateType(action.getTemplateType());
        message.setTemplateId(action.getTemplateId());
        message.setBackFill(action.isBackFill());
        message.setBusinessObjectId(action.getBusinessObjectId());
        message.setShowStatus(action.isShowStatus());
        Object attachments = this
                .getParamManager()
                .getParamValue(e, action.getId(), "attachments", ParamDirection.INPUT);
        message.setAttachmentId(attachments.toString());

        //Generate a task ID
        message.setFileTaskId(UUID.randomUUID().toString());
        // Backfill replaces the configured businessObjectId with a newly generated id for the
        // business entity; the created object itself is discarded, and only its id and the appId
        // and mapId reach the later steps.
        if (message.isBackFill()) {
            message.setAppId(action.getAppId());
            DynamicObject businessObject = BusinessDataServiceHelper.newDynamicObject(message.getBusinessObjectNumber());
            businessObject.set("id", DB.genLongId(message.getBusinessObjectNumber()));
            message.setBusinessObjectId(businessObject.getLong("id"));
            message.setMapId(action.getMapId());
        }
        return message;
    }

    /**
     * Checks that the attachment exists, announces processing, runs OCR and result transformation,
     * writes the output parameter and, only when that write reports success, announces success.
     */
    private void executeVisionService(Execution e, VisionMessage message) {

        //The upload file must not be empty
        try {
            // The filename lookup acts as a presence check: any exception from looking up the
            // attachment or reading its name becomes the localized "please upload the file" error,
            // and the value is not kept.
            String filename = this.getAttachmentDto(message.getAttachmentId()).getFilename();
        } catch (Exception ex) {
            throw new RuntimeException(ResManager.loadKDString("请上传您要提取的文件", "VisionNodeApplicationImpl_0", "ai-gai-core"));

        }

        // The attachment is looked up again for every status push, since only its id is held in
        // the message.
        sendMsg(
                message.isShowStatus(),
                FileStatus.processing,
                this.getAttachmentDto(message.getAttachmentId()).getFilename(),
                message.getFileTaskId()
        );

        // do the ocr first to get the data
        boolean backFill = message.isBackFill();
        String result = "";
        // Starts as true so that non-backfill runs pass the permission gate in setOutputParameter
        // without any check being made.
        boolean savePermission = true;
        String setValueResult = "";
        // With backfill on, the permission check comes first; when it is denied, result and
        // setValueResult stay empty strings and setOutputParameter writes only the permission
        // failure.
        if (backFill) {
            //Interface permission verification
            savePermission = validSaveApiPermission(message.getAppId(), message.getBusinessObjectNumber());
            if (savePermission) {
                //Perform OCR recognition
                result = getOcrResult(message, message.getTemplateType(), message.getTemplateNumber(),
                    message.getBusinessObjectNumber(), message.getBusinessObjectId());
                log.info("get ocr result end,backFilldata: {}", result);
                // The business object number is passed here so that the fetched template structure
                // includes the business field mappings; the non-backfill branch passes null for it
                // instead.
                setValueResult = transferResultToNode(result, String.valueOf(message.getTemplateId()),
                    message.getTemplateType(), message.getTemplateNumber(), message.getBusinessObjectNumber(), message.getMapId());
            }
        } else {
            //Perform OCR recognition
            result = getOcrResult(message, message.getTemplateType(), message.getTemplateNumber(),
                message.getBusinessObjectNumber(), message.getBusinessObjectId());
            log.info("get ocr result end, data: {}", result);
            setValueResult = transferResultToNode(result, String.valueOf(message.getTemplateId()),
                message.getTemplateType(), message.getTemplateNumber(),null, message.getMapId());
        }

        log.info("transferResultToNode result: {}", setValueResult);
        // set the parameter of the node
        boolean isSuccess = setOutputParameter(e, setValueResult, message, savePermission);
        if (isSuccess) {
            sendMsg(
                    message.isShowStatus(),
                    FileStatus.success,
                    this.getAttachmentDto(message.getAttachmentId()).getFilename(),
                    message.getFileTaskId()
            );
        }
    }

    /**
     * set the parameters of the node
     * @param result result
     * @param e Execution
     * @param message VisionMessage
     */
    private boolean setOutputParameter(Execution e, String result, VisionMessage message, boolean savePermission) {

        // The node must define a parameter named "output" in its output group; without it the run
        // stops before anything is written.
        ParamDefinition outputParam = this.action.getParamByName(this.action.getOutputParamGroup(), "output")
                .orElseThrow(() -> new RuntimeException("setOutputParameter error, can't find result"));
        Map<String, Object> output = new HashMap<>(4);
        Map<String, Object> data = new HashMap<>(4);

        //If the interface does not have permission, only fill in the status of whether the interface has permission and the reason, but not the OCR recognition data
        if (message.isBackFill() && !savePermission) {
            output.put("status", false);
            output.put("message", "not authorized to save the documen");
            output.put("savePermission", false);
            output.put("isBackFill", message.isBackFill());
        } else {
            Map<String, Object> ocrData;
            try {
                // setValueResult is the JSON string built by transferResultToNode; a parse failure
                // pushes a fail message and is rethrown as a KDException.
                ocrData = objectMapper.readValue(result, Map.class);
            } catch (JsonProcessingException ex) {
                sendMsg(
                        message.isShowStatus(),
                        FileStatus.fail,
                        this.getAttachmentDto(message.getAttachmentId()).getFilename(),
                        message.getFileTaskId()
                );
                throw new KDException(BosErrorCode.canNotCast, ex);
            }

            // The code must be present and equal to integer 0; a missing or non-zero code pushes a
            // fail message and returns false without writing the output parameter.
            if (ocrData.get("code") == null || (int) ocrData.get("code") != 0) {
                sendMsg(
                        message.isShowStatus(),
                        FileStatus.fail,
                        this.getAttachmentDto(message.getAttachmentId()).getFilename(),
                        message.getFileTaskId()
                );
                return false;
            }
            // A missing or empty "data" leaves the data map empty, yet status is still written as
            // true with message "success".
            Map<String, Object> resultMap = (Map<String, Object>) ocrData.get("data");
            if (resultMap != null && !resultMap.isEmpty()) {
                Map<String, Object> templateOutput = (Map<String, Object>) resultMap.get("templateOutput");
                data.put("templateOutput", templateOutput);
            }

            // bizOutput is copied only in backfill mode. For example,
            // {"code":0,"data":{"templateOutput":{…},"bizOutput":{…}}} with backfill gives output
            // {"isBackFill":true,"data":{"templateOutput":…,"bizOutput":…},"status":true,"message":"success","savePermission":true}.
            if (message.isBackFill()) {
                if (resultMap != null && !resultMap.isEmpty()) {
                    Map<String, Object> bizOutput = (Map<String, Object>) resultMap.get("bizOutput");
                    data.put("bizOutput", bizOutput);
                }
            }


            output.put("isBackFill", message.isBackFill());

            output.put("data", data);
            output.put("status", true);
            output.put("message", "success");
            output.put("savePermission", savePermission);
        }

        //Populate the output parameters
        this.getParamManager().setParamValue(e, action, outputParam, output);

        // The value is read back after it is set, only so that it can be logged.
        Object paramValue = this.getParamManager().getParamValue(e, action, outputParam);

        //log output
        log.info(paramValue.toString());
        return true;
    }

    /**
     * Obtain OCR recognition results for the attached file
     * @param message VisionMessage
     * @param templateType Template type
     * @param templateNumber Template Number
     * @param businessObjectNumber Business object number
     * @param businessObjectId Business object id
     * @return OCR result
     */
    private String getOcrResult(final VisionMessage message, String templateType, String templateNumber, String businessObjectNumber, long businessObjectId) {
        // Chooses how to call the remote OCR service from the template type and returns the raw
        // JSON text that transferResultToNode later transforms.
        log.info("start getOcrResult:  templateType:{}, templateNumber:{}, businessObjectNumber:{},businessObjectId:{}",
                templateType, templateNumber, businessObjectNumber, businessObjectId);

        String result;
        // A null templateType throws a NullPointerException here, because equals is called on it.
        if (templateType.equals("preset") || templateType.equals("custom")) {
            // Passes the business object number, the template number and the attachment path with
            // a leading slash, and reads the reply back as a String.
            result = (String) DispatchServiceHelper.invokeBizService("ai", "cvp", OCR_SERVICE, DiSTINGUISH_OCR_IMAGE,
                    new Object[]{businessObjectNumber, templateNumber, this.getFileUrl(message.getAttachmentId())});
            log.info("distinguishOcrByUrl result:{}", result);
            // Custom template replies are reshaped by customTemplateTransTool into the same code,
            // data and templateOutput layout the rest of the node expects.
            if (templateType.equals("custom")) {
                //process custom template result
                return customTemplateTransTool(result, message.getTemplateNumber());
            }
            return result;
        } else if (templateType.equals("ie")) {
            // Requests recognition of every page of the document.
            String pageListStr = "all";
            //Create taskId with asynchronous calls
            String resultStr = (String) DispatchServiceHelper.invokeBizService("ai", "cvp", OCR_SERVICE, CREATE_TIE_TASK,
                    new Object[]{this.getFileUrl(message.getAttachmentId()), pageListStr, templateNumber, businessObjectNumber, String.valueOf(businessObjectId)});

            try {
                //Invoke successfully to obtain taskId. If the parsing result is abnormal, the user will be prompted.
                Map<String, Object> responseMap = objectMapper.readValue(resultStr, Map.class);
                // The task creation reply must carry an integer errorCode; a non-zero code pushes
                // a fail message and raises the service's own description text as a business
                // error.
                int code = (int) responseMap.get("errorCode");
                if (code != 0) {
                    sendMsg(
                            message.isShowStatus(),
                            FileStatus.fail,
                            this.getAttachmentDto(message.getAttachmentId()).getFilename(),
                            message.getFileTaskId()
                    );
                    String errorMsg = (String) responseMap.get("description");
                    throw new KDBizException(errorMsg);
                }
                // The task id is read from data.taskId as text and parsed as a long, then polled
                // until the task ends.
                Map<String, Object> dataMap = objectMapper.convertValue(responseMap.get("data"), Map.class);

                return getTaskResult(Long.parseLong(dataMap.get("taskId").toString()));
            } catch (JsonProcessingException e) {
                sendMsg(
                        message.isShowStatus(),
                        FileStatus.fail,
                        this.getAttachmentDto(message.getAttachmentId()).getFilename(),
                        message.getFileTaskId()
                );
            }

        }
        // Template types other than preset, custom and ie also end here with an empty string;
        // transferResultToNode rejects that empty result with a parameter error.
        return "";
    }

    /**
     * Loop Query Task Results
     * @param taskId long
     */
    private String getTaskResult(long taskId) {
        // Polls for at most 10 * 60 * 1000 = 600000 ms at 2000 ms intervals, which is about 300
        // queries; the limit is checked at the top of each loop, so the last query can start just
        // before it runs out.
        long timeout = 10 * 60 * 1000;
        long interval = 2 * 1000;
        long startTime = System.currentTimeMillis();

        while (true) {
            if (System.currentTimeMillis() - startTime > timeout) {
                throw new RuntimeException("Task timeout");
            }

            String resultStr = (String) DispatchServiceHelper.invokeBizService("ai", "cvp", OCR_SERVICE, QUERY_TIE_TASK_RESULT, new Object[]{String.valueOf(taskId)});
            log.info("queryTieTaskResult data: {}", resultStr);
            Map<String, Object> result = new HashMap<>();
            try {
                result = objectMapper.readValue(resultStr, Map.class);
            } catch (JsonProcessingException e) {
                throw new RuntimeException(e);
            }
            // An empty or null parsed reply stops polling at once with a KDException.
            if (result == null || result.isEmpty()) {
                throw new KDException(BosErrorCode.nullError, "ocr result is null");
            }
            int errCode = (int) result.get("errorCode");

            // A non-zero errorCode, a missing status, or any status other than success, cancel or
            // error is not treated as final, so polling goes on until success, failure or timeout.
            if (errCode == 0) {
                Map<String, Object> datamap = (Map<String, Object>) result.get("data");
                if (datamap.get("status") != null) {
                    switch (datamap.get("status").toString()) {
                        case "success":
                            // Returns the whole raw reply text, not only its data part, so the ie
                            // transform receives the complete envelope.
                            return resultStr;
                        case "cancel":
                        case "error":
                            // A cancelled or failed task is reported with the task's "progress"
                            // value as the error message.
                            throw new KDException(new ErrorCode("", datamap.get("progress").toString()));
                    }
                }
            }

            try {
                // An interrupt during the wait ends polling with a RuntimeException that wraps it.
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }


    /**
     * Obtain the URL of the file
     * @param fileId String
     * @return Url
     */
    private String getFileUrl(String fileId) {
        // Turns an attachment id into its resource path with a leading slash, for example
        // "files/a.pdf" becomes "/files/a.pdf", while "/files/a.pdf" is left unchanged.
        AttachmentDto attachmentDto = AttachmentServiceHelper.getAttachmentInfoByAttPk(fileId);
        String resourcePath = attachmentDto.getResourcePath();
        if (!resourcePath.startsWith("/")) {
            resourcePath = "/" + resourcePath;
        }
        return resourcePath;
    }

    /**
     * Obtain the AttachmentDto
     * @param fileId String
     * @return AttachmentDto
     */
    private AttachmentDto getAttachmentDto(String fileId) {
        return AttachmentServiceHelper.getAttachmentInfoByAttPk(fileId);
    }

    /**
     *
     * @param wsMsg Map
     */
    private void sendMsg(final Map<String, Object> wsMsg) {
        // Every status push passes the current time in milliseconds as the taskId argument, along
        // with end set to true and index 0.
        this.pushMessage(context, wsMsg, String.valueOf(System.currentTimeMillis()), true, 0);
    }

    /**
     *
     * @param showStatus boolean
     * @param fileStatus FileStatus
     * @param fileName filename
     * @param taskId String
     */
    private void sendMsg(boolean showStatus, FileStatus fileStatus, String fileName, final String taskId) {
        // With showStatus off nothing is pushed and nothing is saved to chat history, so status
        // messages depend entirely on this flag.
        if (!showStatus)
            return;
        Map<String, Object> wsMsg = new HashMap<>(4);
        // Builds a single localized line from the filename and the status text, sent as a
        // one-element list under "msgList".
        List<Map<String, String>> msgList = Collections.singletonList(Collections.singletonMap("msg",
                ResManager.loadKDString("%1$s文件：%2$s", "VisionNodeApplicationImpl_1", "ai-gai-core", fileName, fileStatus.getMsg()))
        );
        // The pushed map looks like {"status":"0","msgList":[{"msg":…}],"taskId":<run
        // UUID>,"model":"docParse"}, with status taken from FileStatus.
        wsMsg.put("status", fileStatus.getStatus());
        wsMsg.put("msgList", msgList);
        wsMsg.put("taskId", taskId);
        wsMsg.put("model", "docParse");
        this.sendMsg(wsMsg);
    }


    /**
     * Message push
     * @param context Conetxt
     * @param messageMap Map
     * @param taskId String
     * @param end boolean
     * @param index int
     */
    private void pushMessage(final Context context, final Map<String, Object> messageMap, final String taskId, final boolean end, int index) {
        // The work is handed to the flow's message pusher as a callback: it pushes the map to the
        // client as a vision result, then stores its JSON text both in chat history and as a
        // VISION-type message for the current skill and trace.
        FlowMessageSystem.getFlowMessagePusher(this).pushNormalMessage(() -> {
            PushMsgService.pushResult(context, ResultActionType.vision.toString(), messageMap);

            String message = JSONObject.toJSONString(messageMap);
            ChatHistoryService.save(context.getChatSessionId(), 0, Collections.singletonList(new ChatItem(1, message, null)));
            MessageService.insertMessage(context.getChatSessionId(), message, null, null, context.getCurrentSkill(), ChatMessageTypeEnum.VISION, EnableEnum.YES, context.getTraceId());
        });
    }

    /**
     * Interface Storage Permission Verification
     * @param keyAppId app id
     * @param entityNum Business Object Number
     * @return is has permission for save interface
     */
    private boolean validSaveApiPermission(String keyAppId, String entityNum) {
        log.info("接口保存权限验证,appId:{} ,entityNum:{}", keyAppId, entityNum);
        // Takes the user from the current request, resolves the node's app key to an app id
        // through the app metadata cache, and checks one fixed permission item on the business
        // entity.
        long currUserId = RequestContext.get().getCurrUserId();
        String appId = AppMetadataCache.getAppInfo(keyAppId).getAppId();
        return PermissionServiceHelper.checkPermission(currUserId, appId, entityNum, "47156aff000000ac");
    }


    /**
     * Status codes sent in pushed messages: "0" while extraction runs, "1" on success and "-1" on
     * failure, each paired with a localized text.
     */
    private enum FileStatus {

        success(new MultiLangEnumBridge("抽取成功", "VisionNodeApplicationImpl_2", "ai-gai-core"), "1"),
        fail(new MultiLangEnumBridge("抽取失败", "VisionNodeApplicationImpl_3", "ai-gai-core"), "-1"),
        processing(new MultiLangEnumBridge("文档提取中", "VisionNodeApplicationImpl_4", "ai-gai-core"), "0");

        private final String status;

        private final MultiLangEnumBridge bridge;

        FileStatus(MultiLangEnumBridge bridge, String status) {
            this.bridge = bridge;
            this.status = status;
        }

        public String getMsg() {
            // The text is loaded on every call, so it follows the language of the current request
            // rather than the one in use when the enum was created.
            return bridge.loadKDString();
        }

        public String getStatus() {
            return status;
        }
    }


    /**
     *
     * @param result json
     * @param templateId Template id
     * @param templateType Template type, preset ocr, ie, custom
     * @param templateNumber Template Number
     * @param bizFormId Business object number
     *
     * @return
     */
    private String transferResultToNode(String result, String templateId, String templateType, String templateNumber, String bizFormId, long mapId){
        // Result, template id and template type must all be non-empty, or a parameter error is
        // raised before any remote call is made.
        if (StringUtils.isEmpty(result) || StringUtils.isEmpty(templateId) || StringUtils.isEmpty(templateType)) {
            throw new KDBizException(GaiExceptionUtil.buildErr(GaiErrorCode.VISION_FLOW_PARAM_ERROR));
        }
        //Operate the recognized data and return it as a map
        Map<String, Object> resultMap = getExtractKeyValuePair(result, templateId, templateNumber, templateType, mapId);

        //Call the cvp backend method to obtain the complete structure of the template
        String nodeStr = (String) DispatchServiceHelper.invokeBizService("ai", "cvp", "AgentFlowService",
                "getTemplateAndMappingFields",
                new Object[]{templateId, templateType, bizFormId, String.valueOf(mapId)});
        log.info("getTemplateAndMappingFields: {}", nodeStr);
        if (StringUtils.isNotEmpty(nodeStr)) {
            JSONObject jsonObject = JSON.parseObject(nodeStr);
            if (jsonObject != null) {
                // Only code 0 fills the recognised values into the returned structure; any other
                // code is raised with the service's "message" text.
                int code = jsonObject.getInteger("code"); // Get the value of the code property
                log.info("code:{}",code);
                if(code == 0){
                    // Populate the recognized data into the nodes
                    CvpFlowUtils.fillData(jsonObject, resultMap);
                    return jsonObject.toJSONString();
                }else{
                    String errorMsg = jsonObject.getString("message");
                    throw new KDBizException(errorMsg);
                }

            } else {
                log.error("jsonObject is null");
            }
        }
        // Reached only when the reply is empty or parses to null; the method then returns null
        // rather than a JSON string.
        log.error("node str is null");

        return null;

    }

    /**
     * Parsing result fields
     * @param result json
     * @param templateId Template id
     * @param templateType Template type, preset ocr, ie, custom
     * @param mapId Business object entries ID, which can be empty
     * @return
     */
    private Map<String, Object> getExtractKeyValuePair(String result, String templateId, String templateNumber,
                                                       String templateType, long mapId){

        // The template type must match a known TemplateTypeCodeEnum code, or a parameter error is
        // raised.
        TemplateTypeCodeEnum enumByCode = TemplateTypeCodeEnum.getEnumByCode(templateType);
        if (enumByCode == null) {
            throw new KDBizException(GaiExceptionUtil.buildErr(GaiErrorCode.VISION_FLOW_PARAM_ERROR));
        }
        String relateFormId = enumByCode.getRelateFormid();
        String properties = "";
        String config = "";

        // Only OCR templates and ie plans choose the fields to load and the config column to read;
        // any other known type keeps both empty.
        if (enumByCode == TemplateTypeCodeEnum.OCR_TEMPLATE) {
            properties = "id,number,templateconfig";
            config = "templateconfig";
        } else if (enumByCode == TemplateTypeCodeEnum.IE_PLAN) {
            properties = "id,billno,relateconfig";
            config = "relateconfig";
        }
        // With mapId 0 no record is loaded and the transform receives a null configuration.
        DynamicObject bizObj = getBizRelateObj(properties, mapId, relateFormId);
        JSONObject bizJSONObj = null;
        if (bizObj != null) {
            bizJSONObj = getBizConfigJsonObject(bizObj, config, templateId);
        }
        TransformService transformService = null;
        // The transform is chosen from the raw type string, so a type the enum accepts but that is
        // not preset, custom or ie is rejected here as unsupported.
        switch (templateType) {
            case "preset":
                transformService = new PresetTransformServiceImpl();
                break;
            case "custom":
                transformService = new CustomTempTransformServiceImpl();
                break;
            case "ie":
                transformService = new IeTransformServiceImpl();
                break;
            default:
                throw new KDBizException(GaiExceptionUtil.buildErr(GaiErrorCode.VISION_FLOW_NOT_SUPPORT_TEMPLATE));
        }
        return transformService.transform(result, bizJSONObj, templateNumber);
    }

    /**
     *
     * @param bizObj DynamicObject
     * @param config config field
     * @param templateId Template id
     * @return JSONOBject
     */
    private JSONObject getBizConfigJsonObject(DynamicObject bizObj, String config, String templateId) {
        // The config column holds a JSON object keyed by template id; for example, {"123":{…}}
        // with templateId "123" returns the inner object, while a blank column or a missing key
        // gives null.
        String configStr = bizObj.getString(config);
        if (StringUtils.isNotEmpty(configStr)) {
            JSONObject jsonObject = JSON.parseObject(configStr);
            if (jsonObject.containsKey(templateId)) {
                return jsonObject.getJSONObject(templateId);
            }
        }
        return null;
    }


    /**
     *
     * @param properties fileds
     * @param mapId id
     * @param relateFormId relateFormId
     * @return DynamicObject
     */
    private DynamicObject getBizRelateObj(String properties, long mapId, String relateFormId) {
        // A mapId of 0 means no mapping record, so no load is attempted.
        if (mapId == 0) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(mapId, relateFormId, properties);
    }

    /**
     * Custom template result tool conversion
     * */
    private static String customTemplateTransTool(String jsonInput, String templateNumber) {
        Map<String, Object> result = new HashMap<>(2);
        result.put("code", -1);
        try {
            ObjectMapper mapper = new ObjectMapper();
            Map<String, Object> resultData = new HashMap<>(8);
            List<String> outerList = mapper.readValue(jsonInput, List.class);
            String jsonStr = outerList.get(0);
            Map<String, Object> parsedJson = mapper.readValue(jsonStr, Map.class);
            int errorCode = (int) parsedJson.get("errorCode");
            result.put("code", errorCode);
            // A non-zero errorCode returns the inner JSON text unchanged rather than the rebuilt
            // wrapper.
            if (errorCode != 0) {
                return jsonStr;
            }
            Map<String, Object> data = ((Map<String, Object>) parsedJson.get("data"));
            Map<String, String> recognitionArea = ((Map<String, String>) data.get("recognitionArea"));
            Map<String, Object> table = ((Map<String, Object>) data.get("table"));
            // Recognised area fields are copied flat into the template's data map, keyed by field
            // name.
            resultData.putAll(recognitionArea);
            result.put("data", Collections.singletonMap("templateOutput",
                    Collections.singletonMap(templateNumber, Collections.singletonMap("data", resultData))));
            // Each table's first row is taken as headers and each later row is mapped by header,
            // with short rows padded with "". For example, [["name","qty"],["pen"]] becomes
            // [{"name":"pen","qty":""}] under the table's key.
            table.forEach((k,v)->{
                List<List<String>> tableAll = (List<List<String>>) v;
                List<String> headers = tableAll.get(0);
                List<Map<String, String>> tableData = new ArrayList<>(1);
                for (int i = 1; i < tableAll.size(); i++) {
                    List<String> row = tableAll.get(i);
                    Map<String, String> rowMap = new LinkedHashMap<>();
                    for (int j = 0; j < headers.size(); j++) {
                        rowMap.put(headers.get(j), j < row.size() ? row.get(j) : "");
                    }
                    tableData.add(rowMap);
                }
                resultData.put(k,tableData);
                Map<String, Object> template = new HashMap<>(4);
                template.put("data", resultData);
                Map<String, Map<String, Object>> templates = Collections.singletonMap(templateNumber, template);
                Map<String, Map<String, Map<String, Object>>> templateOutput = Collections.singletonMap("templateOutput", templates);
                // The result data is rebuilt on each table and always wraps the same resultData,
                // so after the loop it holds every table. With no tables at all, the data set
                // before the loop still carries the recognised fields.
                result.put("data", templateOutput);
            });
        } catch (Exception e) {
            // Any exception, including a missing recognitionArea or table, returns whatever has
            // been set so far: code -1 if the failure came before errorCode was read, otherwise
            // errorCode plus any data already built.
            log.error("ClassCastException");
            return JSON.toJSONString(result);
        }
        return JSON.toJSONString(result);
    }

}
