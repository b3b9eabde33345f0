/*
 * Extracts the content of a document for an AI tool call: invokeAction accepts only
 * "complexDocExtract", reads credentials from the tool configuration and builds an LkeClient.
 * validateRequestParams checks the string parameters and builds a ComplexDocExtractRequest.
 * downloadFile then replaces the file reference with the file bytes in base64, looking them up by
 * numeric file id, in the attachment file service, or in the temporary file cache.
 * handlerComplexDocResult turns the JSON reply into a flat string map, either the error code and
 * message or the recognized data with the markdown decoded. Validation must run before the timeout
 * is parsed, because only validation rejects non-digit timeouts.
 */
package kd.ai.gai.core.agent.tool.action;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.agent.tool.tms.LkeClient;
import kd.ai.gai.core.agent.tool.tms.entity.ComplexDocExtractRequest;
import kd.ai.gai.core.agent.tool.tms.entity.ReconstructDocumentConfig;
import kd.ai.gai.core.agent.tool.util.GaiFileUtils;
import kd.ai.gai.core.agent.tool.util.ToolUtils;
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

/**
 * 腾讯复杂文档解析
 */
public class TencentComplexDocExtractAction implements IGPTAction {

    private static final Log logger = LogFactory.getLog(TencentComplexDocExtractAction.class);
    /**
     * Compared case-insensitively with the incoming action; any other action throws.
     */
    private static final String ComplexDocExtractAction = "complexDocExtract";
    /**
     * 1000 * 60 * 10 = 600000 ms, the ten-minute read timeout used when no timeout parameter is
     * given.
     */
    private static final int DEFAULT_READ_TIMEOUT = 1000 * 60 * 10;
    /**
     * Passed to ToolUtils to select the tool configuration that holds the credentials.
     */
    private static final Long DEFAULT_TOOL_ID = 2050001278003600384L;

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> param) {
        logger.info("complexDocExtract,当前预置操作：{},请求参数:{}", action, param);
        Map<String, String> result = new HashMap<>(0);
        if (ComplexDocExtractAction.equalsIgnoreCase(action)) {
            //获取当前认证信息
            JSONObject authInfo = new JSONObject();
            ToolUtils.handlerCosmicToolAuthInfo(DEFAULT_TOOL_ID, authInfo);
            if (authInfo.get("configParams") == null || !(authInfo.get("configParams") instanceof JSONArray)) {
                throw new KDBizException(ResManager.loadKDString("从工具配置参数中获取的secretId或者secretKey为空，请检查后重试。", "TencentAiSearchAction_0",
                        "ai-gai-core", new Object[0]));
            }
            JSONArray configParams = authInfo.getJSONArray("configParams");
            // Lifts each configName/configValue pair to a top-level key of authInfo, so secretId
            // and secretKey can be read directly; a repeated name keeps its last value.
            configParams.forEach(x -> {
                JSONObject jsonObject = (JSONObject) x;
                authInfo.put(jsonObject.getString("configName"), jsonObject.getString("configValue"));
            });
            String secretId = authInfo.getString("secretId");
            String secretKey = authInfo.getString("secretKey");
            authInfo.remove("secretId");
            authInfo.remove("secretKey");
            authInfo.remove("configParams");
            if (StringUtils.isEmpty(secretId) || StringUtils.isEmpty(secretKey)) {
                throw new KDBizException(ResManager.loadKDString("从工具配置参数中获取的secretId或者secretKey为空，请检查后重试。", "TencentComplexDocExtractAction_0",
                        "ai-gai-core", new Object[0]));
            }
            LkeClient client = new LkeClient(secretId, secretKey);
            //校验请求参数
            ComplexDocExtractRequest validate = validateRequestParams(param);
            logger.info("腾讯文档解析参数校验结果:{}", JSONObject.toJSONString(validate));
            String timeout = param.get("timeout");
            Integer time = 0;
            if (!StringUtils.isEmpty(timeout)) {
                // The parameter is in seconds and is converted to milliseconds; for example "30"
                // gives a 30000 ms read timeout.
                time = Integer.parseInt(timeout) * 1000;
            } else {
                time = DEFAULT_READ_TIMEOUT;
            }
            logger.info("腾讯文档解析超时时间：{}", time);
            // Returns the same request object, now carrying the file as base64 with fileUrl set to
            // null.
            ComplexDocExtractRequest request = downloadFile(validate);

            //连接超时时间 10秒钟
            String content = client.complexDocExtract(request, 10000, time);
            logger.info("腾讯文档解析接口调用结果:{}", content);
            // The raw reply string is parsed here; an empty reply or one with no Response object
            // yields an empty map.
            Map<String, String> resData = handlerComplexDocResult(content);
            logger.info("腾讯文档解析返回结果:{}", JSONObject.toJSONString(resData));
            result.putAll(resData);
        } else {
            logger.error("操作action错误，请检查后重试。");
            throw new KDBizException(ResManager.loadKDString("操作action错误，请检查后重试。", "TencentComplexDocExtractAction_1",
                    "ai-gai-core", new Object[0]));
        }
        return result;
    }

    /**
     * On an Error object only Code and Message are returned. Otherwise the map holds
     * DocumentRecognizeInfo as a JSON string, InsetImagePackage, the decoded markdown under the
     * key MarkdownBase64, and RequestId.
     */
    private Map<String, String> handlerComplexDocResult(String data) {
        Map<String, String> result = new HashMap<>(0);
        if (!StringUtils.isEmpty(data)) {
            JSONObject ocrRes = JSONObject.parseObject(data);
            JSONObject response = ocrRes.getJSONObject("Response");
            if (response != null) {
                if (response.containsKey("Error")) {
                    JSONObject error = response.getJSONObject("Error");
                    String code = error.getString("Code");
                    String message = error.getString("Message");
                    result.put("Code", code);
                    result.put("Message", message);
                } else {
                    JSONArray documentRecognizeInfo = response.getJSONArray("DocumentRecognizeInfo");
                    result.put("DocumentRecognizeInfo", JSONArray.toJSONString(documentRecognizeInfo));
                    result.put("InsetImagePackage", response.getString("InsetImagePackage"));
                    String markdownBase64 = response.getString("MarkdownBase64");
                    String content = "";
                    if (!StringUtils.isEmpty(markdownBase64)) {
                        // The markdown arrives base64-encoded; new String(bData) decodes the bytes
                        // with the platform default charset.
                        byte[] bData = Base64.getDecoder().decode(markdownBase64);
                        content = new String(bData);
                    } else {
                        // An empty or missing value is passed on as it is, null or empty, without
                        // decoding.
                        content = markdownBase64;
                    }
                    result.put("MarkdownBase64", content);
                    result.put("RequestId", response.getString("RequestId"));
                }
            }
        }
        return result;
    }

    private ComplexDocExtractRequest downloadFile(ComplexDocExtractRequest request) {
        String fileUrl = request.getFileUrl();
        byte[] bytes = null;
        // A digit-only fileUrl such as "123456" is taken as a file id and fetched through
        // GaiFileUtils; any other value is treated as a path or a cache key.
        if (StringUtils.isNumeric(fileUrl)) {
            logger.info("腾讯文档解析 fileUrl:{} is long file id", fileUrl);
            bytes = GaiFileUtils.downloadFile(Long.parseLong(fileUrl));
        } else {
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            // The attachment service is checked first, and the temporary file cache is consulted
            // only when the attachment does not exist.
            boolean attaExist = fileService.exists(fileUrl);
            boolean tempExist = false;
            try {
                if (!attaExist) {
                    tempExist = tempFileCache.exists(fileUrl);
                }
            } catch (KDException e) {
                // These two codes are only logged, so tempExist stays false and the request then
                // fails with the "file does not exist" message. Other KDException codes become a
                // generic check-failure error at once.
                ErrorCode errorCode = e.getErrorCode();
                if (errorCode == BosErrorCode.downloadFailed || errorCode == BosErrorCode.fileIsExistFailed) {
                    logger.error("传递的文件url无法校验通过临时文件", e);
                } else {
                    throw new KDBizException(ResManager.loadKDString("校验文件异常，请联系管理员处理。", "TencentComplexDocExtractAction_2",
                            "ai-gai-core", new Object[0]));
                }
            } catch (Exception ex) {
                logger.error("传递的文件url无法校验通过临时文件", ex);
                throw new KDBizException(ResManager.loadKDString("校验文件异常，请联系管理员处理。", "TencentComplexDocExtractAction_2",
                        "ai-gai-core", new Object[0]));

            }

            InputStream is = null;
            try {
                if (attaExist || tempExist) {
                    //下载本地文件
                    if (attaExist) {
                        // The real path is resolved before reading; the file name after the last
                        // "/" is used only in the log line.
                        String realPath = fileService.getFileServiceExt().getRealPath(fileUrl);
                        String fileName = realPath.substring(realPath.lastIndexOf("/") + 1);
                        logger.info(ResManager.loadKDString("腾讯复杂文档解析获取的文件 realPath:{},fileName:{}", "TencentComplexDocExtractAction_4",
                                "ai-gai-core", new Object[0]), realPath, fileName);
                        is = fileService.getInputStream(realPath);
                        bytes = IOUtils.toByteArray(is);
                    } else {
                        is = tempFileCache.getInputStream(fileUrl);
                        bytes = IOUtils.toByteArray(is);
                    }
                } else {
                    // Reached when neither source has the file; a KDBizException is not an
                    // IOException, so it passes through the catch below unchanged.
                    throw new KDBizException(ResManager.loadKDString("待提取文件不存在或不支持，请重新尝试或者联系管理员处理。", "TencentComplexDocExtractAction_3",
                            "ai-gai-core", new Object[0]));
                }
            } catch (IOException e) {
                // Read failures from either stream become one download-failure message, and the
                // IOException itself is not attached.
                throw new KDBizException(ResManager.loadKDString("下载文件失败，请重新尝试或者联系管理员处理。", "TencentComplexDocExtractAction_5",
                        "ai-gai-core", new Object[0]));
            } finally {
                // The stream is closed on every path; an error during close is swallowed so that
                // it does not replace the outcome of the read.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        is = null;
                    }
                }
            }
        }
        String base64Str = Base64.getEncoder().encodeToString(bytes);
        request.setFileBase64(base64Str);
        // Clearing fileUrl leaves the base64 content as the only way the request refers to the
        // file.
        request.setFileUrl(null);

        return request;
    }

    private ComplexDocExtractRequest validateRequestParams(Map<String, String> param) {
        ComplexDocExtractRequest request = new ComplexDocExtractRequest();
        String fileUrl = param.get("fileUrl");
        if (StringUtils.isEmpty(fileUrl)) {
            String message = ResManager.loadKDString("fileUrl参数不存在，请检查后重试。","TencentComplexDocExtractAction_6",
                    "ai-gai-core", new Object[0]);
            logger.error(message);
            throw new KDBizException(message);
        }
        request.setFileUrl(fileUrl);
        String fileStartPageNumber = param.get("fileStartPageNumber");
        if (!StringUtils.isEmpty(fileStartPageNumber)) {
            // Page numbers must be digit strings, so "3" is sent as 3 and "-1" or "2.0" is
            // rejected.
            if (!StringUtils.isNumeric(fileStartPageNumber)) {
                throw new KDBizException(ResManager.loadKDString("fileStartPageNumber参数不是有效的数字，请检查后重试。", "TencentComplexDocExtractAction_7",
                        "ai-gai-core", new Object[0]));
            }
            request.setFileStartPageNumber(Integer.parseInt(fileStartPageNumber));
        }
        String fileEndPageNumber = param.get("fileEndPageNumber");
        if (!StringUtils.isEmpty(fileEndPageNumber)) {
            if (!StringUtils.isNumeric(fileEndPageNumber)) {
                throw new KDBizException(ResManager.loadKDString("fileEndPageNumber参数不是有效的数字，请检查后重试。", "TencentComplexDocExtractAction_8",
                        "ai-gai-core", new Object[0]));
            }
            request.setFileEndPageNumber(Integer.parseInt(fileEndPageNumber));
        }

        //默认是600秒钟
        String timeout = param.get("timeout");
        // The timeout is only checked here and not stored; invokeAction reads it again from the
        // map and converts it to milliseconds.
        if (!StringUtils.isEmpty(timeout) && !StringUtils.isNumeric(timeout)) {
            throw new KDBizException(ResManager.loadKDString("timeout参数不是有效的数字，请检查后重试。", "TencentComplexDocExtractAction_9",
                    "ai-gai-core", new Object[0]));
        }

        // Boolean.parseBoolean returns true only for "true" in any letter case, so "yes" or "1"
        // leave inset images disabled, as does a missing parameter.
        String enableInsetImage = param.getOrDefault("enableInsetImage", "false");
        ReconstructDocumentConfig config = new ReconstructDocumentConfig();
        //是否返回图片
        config.setEnableInsetImage(Boolean.parseBoolean(enableInsetImage));
        request.setConfig(config);

        return request;
    }
}
