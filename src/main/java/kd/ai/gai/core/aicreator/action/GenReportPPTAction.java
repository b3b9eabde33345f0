/*
 * Builds a report PowerPoint deck from the caller's pptConfig, stores it through FileService and
 * returns a preview-form URL together with the stored file ids. invokeAction writes the deck to a
 * local file, uploads it, looks up its URL and then deletes the local copy. When enablePreview is
 * set, it converts the stored deck to PDF, uploads the PDF the same way and removes that local
 * file with deleteTempFile. Any exception is logged and the output map is returned as it stands,
 * which is empty unless every step reached the final puts.
 */
package kd.ai.gai.core.aicreator.action;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.aicreator.dto.AIGCMetadata;
import kd.ai.gai.core.aicreator.utils.PPTToPDFUtils;
import kd.ai.gai.core.aicreator.utils.ReportPPTUtils;
import kd.ai.gai.core.domain.dto.agent.FileInfo;
import kd.ai.gai.core.domain.dto.agent.FileMetadata;
import kd.ai.gai.core.service.agent.FileService;
import kd.ai.gai.core.service.agent.PictureAvatarService;
import kd.ai.gai.core.util.StrUtils;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.KDDateUtils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * 生成报告PPT
 *
 */
public class GenReportPPTAction implements IGPTAction {

    private static final Log logger = LogFactory.getLog(GenReportPPTAction.class);

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> map) {
        logger.info("map : {}", JSONObject.toJSONString(map));
        Map<String, String> mapOutput = new HashMap<>(1);
        String enablePreview = map.get("enablePreview");
        // When the key is absent, a default AIGCMetadata serialised to JSON is passed on, so the
        // PPT and PDF utilities receive metadata text rather than nothing.
        String aigcMetadata = map.getOrDefault("aigcMetadata", new AIGCMetadata().toJSONString());
        String pptConfig = map.get("pptConfig");
        try {
            long pptSt = System.currentTimeMillis();
            // The name has the form 8DReport_<yyyyMMdd>_<6-char short id>.pptx and is a relative
            // path, so the deck is written in the process working directory; the random suffix
            // keeps two reports made on the same day apart.
            String pptFilePath = String.format("8DReport_%s_%s.pptx",
                    DateFormatUtils.format(KDDateUtils.now(), "yyyyMMdd"),
                    StrUtils.generateShortUUID(6));
            ReportPPTUtils.generatePPT(pptConfig, pptFilePath, aigcMetadata);
            FileInfo fileInfo = new FileInfo();
            fileInfo.setName(pptFilePath);
            fileInfo.setFileSize(0L);
            fileInfo.setFileType(FilenameUtils.getExtension(pptFilePath));
            fileInfo.setInputStream(Files.newInputStream(Paths.get(pptFilePath)));
            fileInfo = FileService.save(fileInfo);
            // The object returned by save is replaced by the result of the URL lookup on its id,
            // so getFileUrl is populated for the PDF conversion and getId is available for the
            // output.
            fileInfo = FileService.queryFileUrl(fileInfo.getId());
            // The local deck is removed only after it has been stored and its URL resolved; later
            // steps work from the stored copy.
            FileUtils.delete(new File(pptFilePath));
            logger.info("{} PPT生成耗时：{}ms", pptFilePath, System.currentTimeMillis() - pptSt);
            // This stays empty when preview is off, so the URL and the output then carry an empty
            // previewFileId.
            String previewFileId = "";
            // parseBoolean is true only for "true" in any letter case; null or any other text
            // skips the PDF step.
            if (Boolean.parseBoolean(enablePreview)) {
                long st = System.currentTimeMillis();
                // Conversion reads the stored deck through its URL, because the local file was
                // already deleted above.
                PPTToPDFUtils.PDFStatus pdfStatus = PPTToPDFUtils.doPPTtoPDF(fileInfo.getFileUrl(), "", fileInfo.getName(), aigcMetadata);
                FileMetadata fileMetadata = new FileMetadata();
                fileMetadata.setName(pdfStatus.getPdfPath());
                fileMetadata.setFileSize(0L);
                fileMetadata.setFileType(FilenameUtils.getExtension(pdfStatus.getPdfPath()));
                FileInfo pdfFileInfo = new FileInfo();
                pdfFileInfo.setName(fileMetadata.getName());
                pdfFileInfo.setFileSize(fileMetadata.getFileSize());
                pdfFileInfo.setFileType(fileMetadata.getFileType());
                pdfFileInfo.setInputStream(Files.newInputStream(Paths.get(pdfStatus.getPdfPath())));
                pdfFileInfo = FileService.save(pdfFileInfo);
                previewFileId = String.valueOf(pdfFileInfo.getId());
                // The PDF is deleted only after it has been stored, so the id already placed in
                // previewFileId refers to the stored copy.
                deleteTempFile(pdfStatus.getPdfPath());
                logger.info("{} PPT转PDF耗时：{}ms", pptFilePath, System.currentTimeMillis() - st);
            }
            String url = String.format("%s?formId=gai_ppt_preview&gaiIframeSize={\"height\":100}&fileId=%s&previewFileId=%s",PictureAvatarService.getDomainContextUrl(), fileInfo.getId(), previewFileId);
            mapOutput.put("url", url);
            mapOutput.put("fileId", String.valueOf(fileInfo.getId()));
            mapOutput.put("previewFileId", previewFileId);
        } catch (Exception e) {
            logger.info("generatePPT error,",e);
        }
        return mapOutput;
    }

    /**
     * 删除临时文件
     * @param filePath
     * @throws IOException
     */
    private static void deleteTempFile(String filePath) throws IOException {
        // A path that does not exist is ignored; forceDelete throws IOException when deletion
        // fails, and that exception reaches the catch in invokeAction.
        File file = new File(filePath);
        if (file.exists()) {
            FileUtils.forceDelete(file);
        }
    }

}
