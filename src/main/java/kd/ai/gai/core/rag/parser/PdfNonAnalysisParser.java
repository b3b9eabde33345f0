/*
 * Hands a PDF that cannot be parsed directly to a remote OCR service for table and image
 * extraction, passing the file id as task id and naming the ai/gai callback service and method to
 * notify. The dispatch result is only logged, and the method returns true once the call returns,
 * without chunking anything itself.
 */
package kd.ai.gai.core.rag.parser;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.rag.chunk.ChunkInput;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 不可解析 PDF 解析类
 *
 */
public class PdfNonAnalysisParser extends AbstractParser {
    private static Log LOGGER = LogFactory.getLog(PdfNonAnalysisParser.class);


    @Override
    public boolean opreate(ChunkInput file) {
        long repositoryId = file.getRepositoryId();
        long fileId = file.getFileId();
        LOGGER.info("【知识库-文档处理】repoId:{}，fileId:{} ,path:{} ,OCR异步处理非可解析PDF，开始",
                repositoryId, fileId, file.getFilePath());
        // The OCR task id is the file id as text.
        String bizTaskId = file.getFileId() + "";
        String fileUrl = file.getFilePath();
        boolean extractTable = true;
        boolean extractImageInDoc = true;
        Map<String, String> bizCallBackInfo = new HashMap<>();
        bizCallBackInfo.put("bizCloudId", "ai");
        bizCallBackInfo.put("bizAppId", "gai");
        bizCallBackInfo.put("bizCallBackService", "GaiRagCallBackService");
        bizCallBackInfo.put("bizCallBackMethod", "ragOcrRagNotify");

        Object[] params = new Object[]{bizTaskId, fileUrl, extractTable, extractImageInDoc, bizCallBackInfo};
        // Calls OcrService.complexDocExtract in app cvp of cloud ai; the parameter order must
        // match that service's signature.
        Object ocrResult = DispatchServiceHelper.invokeBizService("ai", "cvp", "OcrService", "complexDocExtract", params);
        LOGGER.info("【知识库-文档处理】repoId:{}，fileId:{} ,OCR 异步接口返回结果:{}", repositoryId, fileId, JsonUtil.toJson(ocrResult));
        return true;
    }

}
