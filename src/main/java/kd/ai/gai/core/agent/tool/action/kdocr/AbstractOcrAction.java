/*
 * Base class for OCR actions, where each subclass supplies only its template number. invokeAction
 * first normalizes the parameter map in place, applying a default business object and resolving a
 * numeric fileUrl to a file path. It then calls the remote OcrService.distinguishOcrByUrl through
 * DispatchServiceHelper with the business object, template number and file URL. It rejects a
 * nonzero errorCode and returns the response's "data" field as a string under "data".
 */
package kd.ai.gai.core.agent.tool.action.kdocr;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.agent.tool.util.GaiFileUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

public abstract class AbstractOcrAction implements IGPTAction {

    private static final Log logger = LogFactory.getLog(AbstractOcrAction.class);

    public abstract String getOcrTemplateNumber();

    /**
     * The incoming map must be mutable, because validation writes the normalized values back into
     * it before they are read.
     */
    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> paramMap) {
        logger.info("开始调用OCR服务，OCR模板编码：{}, 当前预置操作：{}, 请求参数：{}", getOcrTemplateNumber(), action, paramMap);
        // 校验入参
        paramMapValidator(paramMap);
        // 构造传入参数
        String businessObject = paramMap.get("businessObject");
        String templateNumber = getOcrTemplateNumber();
        String fileUrl = paramMap.get("fileUrl");

        // 业务操作办理 - 调用OCR服务
        String resultStr = (String)DispatchServiceHelper.invokeBizService("ai", "cvp",
                        "OcrService", "distinguishOcrByUrl",
                        new Object[] { businessObject, templateNumber, fileUrl });


        // 结果解析
        JSONObject jsonObject = JSONObject.parseObject(resultStr);
        // A response without errorCode reads as 0 through getIntValue and is treated as success.
        resultValidator(jsonObject);
        String data = jsonObject.getString("data");
        Map<String, String> resultMap = new HashMap<>();
        resultMap.put("data", data);
        return resultMap;
    }

    private void paramMapValidator(Map<String, String> paramMap) {
        // 业务对象参数处理
        String businessObject = paramMap.get("businessObject");
        // A blank or missing business object is replaced with "cvp_template".
        if (StringUtils.isBlank(businessObject)) {
            // 默认值：cvp_template
            paramMap.put("businessObject", "cvp_template");
        }
        // fileUrl参数处理
        String fileUrl = paramMap.get("fileUrl");
        paramMap.put("fileUrl", fileUrlParser(fileUrl));
    }

    private String fileUrlParser(String fileUrl) {
        // 非空
        if (StringUtils.isBlank(fileUrl)) {
            throw new KDBizException(
                    ResManager.loadKDString("fileUrl参数不存在，请检查后重试。", "AbstractOcrAction_0",
                            "ai-gai-core", new Object[0]));
        }
        // fileId补充
        if (StringUtils.isNumeric(fileUrl)) {
            // An all-digit value such as "1024" is taken as a file id and replaced by the path
            // GaiFileUtils returns for it; any other value passes through unchanged.
            logger.info("OCR服务 fileId：{}", fileUrl);
            fileUrl = GaiFileUtils.getGaiFilePath(Long.valueOf(fileUrl));
            logger.info("OCR服务 fileUrl：{}", fileUrl);
        }
        return fileUrl;
    }

    private void resultValidator(JSONObject jsonObject) {
        int errorCode = jsonObject.getIntValue("errorCode");
        // On failure the requestId, error code and description are placed into the localized
        // message in that order.
        if (errorCode != 0) {
            String message = jsonObject.getString("description");
            String requestId = jsonObject.getString("requestId");
            throw new KDBizException(ResManager.loadKDString(
                    "调用OCR服务失败，请检查后重试。requestId：%1$s,，错误码：%2$s，错误信息：%3$s",
                    "AbstractOcrAction_1", "ai-gai-core", new Object[] {
                            requestId, errorCode, message}));
        }
    }
}
