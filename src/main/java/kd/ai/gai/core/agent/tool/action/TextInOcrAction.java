/*
 * Converts a document into text by posting its bytes to an external endpoint whose URL comes from
 * PropertiesUtil, and returns the raw response body under the key "data". invokeAction accepts
 * only the "textInOcr" action. It reads appId and secretCode from the JSON in the "configParams"
 * parameter and resolves the read timeout. It then loads the file bytes through downloadFile and
 * posts them as an octet stream with the credentials in headers. downloadFile treats an all-digit
 * fileUrl as a file id; otherwise it looks in the attachment file service first and then the temp
 * file cache. Failures are reported as KDBizException.
 */
package kd.ai.gai.core.agent.tool.action;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.agent.tool.util.GaiFileUtils;
import kd.ai.gai.core.agent.tool.util.HttpXmlUtils;
import kd.ai.gai.core.util.PropertiesUtil;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class TextInOcrAction implements IGPTAction {
    private static final Log logger = LogFactory.getLog(TextInOcrAction.class);
    private static final String TextInOcrAction = "textInOcr";
    /**
     * Ten minutes in milliseconds (600000), used as the read timeout when "timeout" is absent or
     * not all digits; the connection timeout below is a fixed 10 seconds.
     */
    private static final int DEFAULT_READ_TIMEOUT = 10 * 60 * 1000;
    private static final int DEFAULT_CONNECTION_TIMEOUT = 10 * 1000;

    public TextInOcrAction() {
    }

    public Map<String, String> invokeAction(String action, Map<String, String> param) {

        // The endpoint URL is looked up on every call, so a changed property takes effect on the
        // next invocation.
        String textInOcrPdf2MarkdownUrl = PropertiesUtil.getValue(TextInOcrAction.class,
                PropertiesUtil.ProjectName.AI_GAI_CORE.getName(), "TextInOcrAction.TextInOcrPdf2MarkdownUrl");
        // Holds at most one entry, "data", filled only on the success path.
        Map<String, String> result = new HashMap<>(1);
        // only the parameter names are logged, configParams carries the secret code
        logger.info("textInOcr,当前预置操作：{},请求参数:{}", action, param == null ? null : param.keySet());

        // The match ignores case, so "TEXTINOCR" is accepted; any other action, including null,
        // reaches the else branch and throws.
        if(TextInOcrAction.equalsIgnoreCase(action)) {
            String configParams = param.get("configParams");
            JSONObject cp = JSONObject.parseObject(configParams);
            String appId = cp.getString("appId");
            String secretCode = cp.getString("secretCode");
            // isEmpty rejects only null and "", so credentials made of spaces pass this check and
            // are sent as they are.
            if (StringUtils.isEmpty(appId) || StringUtils.isEmpty(secretCode) ) {
                if (StringUtils.isEmpty(appId) || StringUtils.isEmpty(secretCode)) {
                    throw new KDBizException(ResManager.loadKDString("从工具配置参数中获取的appId或者secretCode为空，请检查后重试。",
                            "TextInOcrAction_0", "ai-gai-core", new Object[0]));
                }
            }
            String timeout = param.get("timeout");
            int[] numTimeOuts = new int[1];
            // Trace: "30000" gives a 30000 ms read timeout, while "-5", "1.5" or "abc" are not all
            // digits and fall back to 600000.
            if (!StringUtils.isEmpty(timeout)) {
                if (StringUtils.isNumeric(timeout)) {
                    numTimeOuts[0] = Integer.parseInt(timeout);
                } else {
                    numTimeOuts[0] = DEFAULT_READ_TIMEOUT;
                }
            } else {
                numTimeOuts[0] = DEFAULT_READ_TIMEOUT;
            }
            String fileUrl = param.get("fileUrl");
            // The file is fetched before any HTTP call, so a missing file throws here and no
            // request is made.
            byte[] data = downloadFile(fileUrl);
            Map<String, String> headers = new HashMap<>();
            headers.put("x-ti-app-id", appId);
            headers.put("x-ti-secret-code", secretCode);
            headers.put("Content-Type", "application/octet-stream");
            String content = null;
            try {
                content = HttpXmlUtils.postOctStreamRequest(textInOcrPdf2MarkdownUrl,
                        headers, data, DEFAULT_CONNECTION_TIMEOUT, numTimeOuts[0]);
                logger.info("合合复杂文档解析调用结果:{}", content);
                // code and message are parsed only for logging; a nonzero code does not throw, and
                // the body is still returned as "data".
                if (!StringUtils.isEmpty(content)) {
                    JSONObject obj = JSONObject.parseObject(content);
                    int code = obj.getIntValue("code");
                    String message = obj.getString("message");
                    logger.info("合合复杂文档解析调用code:{},message:{}", code, message);
                }
            } catch (IOException e) {
                logger.error("调用合合复杂文档解析失败，错误信息：{}", e.getMessage());
                throw new KDBizException(e.getMessage());
            }
            result.put("data", content);
        } else {
            logger.error("操作action错误，请检查后重试。");
            throw new KDBizException(ResManager.loadKDString("操作action错误，请检查后重试。",
                    "TextInOcrAction_1", "ai-gai-core", new Object[0]));
        }
        return result;
    }

    /**
     * Returns the whole file in memory, throwing KDBizException when the file cannot be found or
     * read.
     */
    private byte[] downloadFile(String fileUrl) {
        byte[] bytes = new byte[0];
        // isNumeric is false for null and "", so those go to the path-lookup branch; "123" is
        // downloaded as file id 123.
        if (StringUtils.isNumeric(fileUrl)) {
            logger.info("合合复杂文档解析 fileUrl:{} is long file id", fileUrl);
            bytes = GaiFileUtils.downloadFile(Long.parseLong(fileUrl));
        } else {
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            // The temp cache is queried only when the attachment service reports no file, so an
            // attachment wins when both exist.
            boolean attaExist = fileService.exists(fileUrl);
            boolean tempExist = false;
            try {
                if (!attaExist) {
                    tempExist = tempFileCache.exists(fileUrl);
                }
            } catch (KDException e) {
                ErrorCode errorCode = e.getErrorCode();
                // downloadFailed and fileIsExistFailed are only logged and leave tempExist false,
                // so the check below then throws the "file not found" error; any other error code
                // throws a generic validation error at once.
                if (errorCode != BosErrorCode.downloadFailed && errorCode != BosErrorCode.fileIsExistFailed) {
                    throw new KDBizException(ResManager.loadKDString("校验文件异常，请联系管理员处理。",
                            "TextInOcrAction_6", "ai-gai-core", new Object[0]));
                } else {
                    logger.error("传递的文件url无法校验通过临时文件", e);
                }
            } catch (Exception ex) {
                logger.error("传递的文件url无法校验通过临时文件", ex);
                throw new KDBizException(ResManager.loadKDString("校验文件异常，请联系管理员处理。",
                        "TextInOcrAction_6", "ai-gai-core", new Object[0]));
            }
            InputStream is = null;
            try {
                // Reached after the existence checks: at least one store must hold the file,
                // otherwise the caller sees the not-found message.
                if (!attaExist && !tempExist) {
                    throw new KDBizException(ResManager.loadKDString("待提取文件不存在或不支持，请重新尝试或者联系管理员处理。",
                            "TextInOcrAction_3", "ai-gai-core", new Object[0]));
                } else {
                    if (attaExist) {
                        String realPath = fileService.getFileServiceExt().getRealPath(fileUrl);
                        // The file name is used only in the log: the text after the last "/", e.g.
                        // "a/b/doc.pdf" gives "doc.pdf".
                        String fileName = realPath.substring(realPath.lastIndexOf("/") + 1);
                        logger.info("文档解析获取的文件 realPath:{},fileName:{}", realPath, fileName);
                        is = fileService.getInputStream(realPath);
                        bytes = IOUtils.toByteArray(is);
                    } else {
                        is = tempFileCache.getInputStream(fileUrl);
                        bytes = IOUtils.toByteArray(is);

                    }
                }
            } catch (IOException e) {
                throw new KDBizException(ResManager.loadKDString("下载文件失败，请重新尝试或者联系管理员处理。",
                        "TextInOcrAction_5", "ai-gai-core", new Object[0]));
            } finally {
                // The stream from either store is closed here, and a failure while closing is
                // ignored so it cannot hide the result or an earlier exception.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        is = null;
                    }
                }
            }
        }
        return bytes;
    }
}
