/*
 * Turns .doc and .docx attachments into stored chunks, and also converts Markdown into Word files.
 * Every public entry point first calls initLicense, which reads, decodes and registers a bundled
 * Aspose licence resource, so no Aspose work starts before it. opreate loads the attachment into
 * an Aspose Document with a local font folder and an Arial fallback, takes its whole text, and
 * hands it to a splitter chosen by the repository's chunk strategy. That splitter then merges the
 * sentences into the database as a single page. The two Markdown methods write a .docx through
 * converter utilities and upload the result to the temporary file cache.
 */
package kd.ai.gai.core.rag.parser;

import com.aspose.words.Document;
import com.aspose.words.FontSettings;
import com.aspose.words.License;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import kd.ai.gai.core.aicreator.utils.MarkdownToWordConverter;
import kd.ai.gai.core.aicreator.utils.MarkdownToWordUtils;
import kd.ai.gai.core.enuz.repo.RepoChunkStrategy;
import kd.ai.gai.core.rag.MergeConfig;
import kd.ai.gai.core.rag.RepoChunkOperateConfig;
import kd.ai.gai.core.rag.Sentence;
import kd.ai.gai.core.rag.chunk.ChunkInput;
import kd.ai.gai.core.rag.split.AbstractSplitter;
import kd.ai.gai.core.service.AIFileService;
import kd.ai.gai.core.util.GaiFileUtils;
import kd.ai.gai.core.util.StrUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.KDDateUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * doc、docx 文档解析类
 */
public class DocParser extends AbstractParser {

    private static Log LOGGER = LogFactory.getLog(DocParser.class);

    /**
     *
     * @param file
     * @return 是否处理成功
     * @throws IOException
     */
    @Override
    public boolean opreate(ChunkInput file) throws IOException {
        // 先初始化 aspose 的授权
        initLicense();
        // The chunk settings drive both the splitter choice and the maximum chunk length used at
        // merge time.
        RepoChunkOperateConfig repoChunkOperateConfig = file.getRepoConfig().getRepoChunkOperateConfig();
        RepoChunkStrategy repoChunkStrategy = repoChunkOperateConfig.getRepoChunkStrategy();
        // chooseSplitter is inherited from AbstractParser; the same splitter instance both splits
        // and merges below.
        AbstractSplitter splitter = chooseSplitter(repoChunkStrategy);
        String content = "";
        // 首先获取文档的文本内容
        try (InputStream in = AIFileService.getAttachmentFileInputStream(file.getFilePath());) {
            // Any failure from opening the stream through getText, including a corrupt or
            // unsupported file, lands in the catch below and is logged, then replaced by a generic
            // KDBizException.
            Document wordDoc = new Document(in);
            //设置1个警告回调函数，效果可以打印出警告信息
            AsposeFontWarningCallback callback = new AsposeFontWarningCallback();
            // Font warnings raised while processing this document go to the callback.
            wordDoc.setWarningCallback(callback);

            //设置字体
            FontSettings fontSettings = new FontSettings();
            // 设置字体目录
            fontSettings.setFontsFolder("/usr/share/fonts/", true);
            // 设置默认字体
            fontSettings.getSubstitutionSettings().getDefaultFontSubstitution().setDefaultFontName("Arial");
            // 设置其他字体替代规则
            fontSettings.getSubstitutionSettings().getFontConfigSubstitution().setEnabled(true);
            // 应用字体设置
            wordDoc.setFontSettings(fontSettings);
            // getText returns the text of the whole document as one string, so the document's own
            // page breaks are not used for splitting.
            content = wordDoc.getText();

        } catch (Exception e){
            LOGGER.error("获取word文本异常" , e);
            throw new KDBizException(ResManager.loadKDString("获取word文本异常，请联系管理员处理。",
                    "DocParser_0", "ai-gai-core", new Object[0]));
        }
        // Reached only after a successful read; empty text marks the file row with status D and
        // the log message before failing, while read errors above throw without this update.
        if (StringUtils.isEmpty(content)) {
            long fileId = file.getFileId();
            String logMsg = ResManager.loadKDString("word文档text文本区域内容为空",
                    "DocParser_1", "ai-gai-core", new Object[0]) + "";
            LOGGER.error(logMsg + ", fileId: " + fileId);
            DB.update(DBRoute.of("aidb"),
                    "update t_gai_repo_doc_manage set ffilestatus=? ,flog=? where fentryid=?",
                    new Object[]{"D", logMsg, fileId});
            throw new KDBizException(ResManager.loadKDString("word文档text文本区域内容为空，请联系管理员处理。",
                    "DocParser_2", "ai-gai-core", new Object[0]));
        }
        // All text is passed as page 1, and chunk numbering for this file starts at 1.
        int page = 1;
        ArrayList<Sentence> sentences = splitter.split(page, content, repoChunkOperateConfig);
        //确定文件的起始索引
        int startChunkCount = 1;
        //确定文件最大的切块长度
        int maxChunkLen = repoChunkOperateConfig.getChunkMaxLength();
        MergeConfig splitConfig = new MergeConfig(file.getRepositoryId(), file.getFileId(), startChunkCount, maxChunkLen);
        // Returns whatever the splitter's merge reports; this method itself fails only by
        // exception.
        return splitter.mergeToDB(splitConfig, sentences);
    }

    /**
     * 读取并解码 /dict/aspose.lic，初始化 aspose 授权
     */
    private void initLicense() {
        // Declared outside the try so the finally block can close it; it stays null when reading
        // or decoding fails.
        ByteArrayInputStream is = null;
        // The resource is read line by line and the lines are joined without separators, so line
        // breaks never reach the decoder.
        try (InputStream fileIs = DocParser.class.getResourceAsStream("/dict/aspose.lic");) {
            try (InputStreamReader streamReader = new InputStreamReader(fileIs);
                 BufferedReader bufferedReader = new BufferedReader(streamReader)) {
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    sb.append(line);
                }
                // 解码授权内容
                String licStr = AsposeLic.decodeDefault(sb.toString());
                // A null or empty decode result is rejected; the exception thrown here is caught
                // just below, logged, and rethrown with the same message key.
                if (!StringUtils.isNotEmpty(licStr)) {
                    throw new KDBizException(ResManager.loadKDString("doc、docx文档处理出错，请联系管理员处理。",
                            "DocParser_3", "ai-gai-core", new Object[0]));
                }
                is = new ByteArrayInputStream(licStr.getBytes(StandardCharsets.UTF_8));
                License license = new License();
                // Runs on every parse and every conversion, so the licence is registered again on
                // each call.
                license.setLicense(is);
            }
        } catch (Exception e) {
            LOGGER.error("aspose 许可加载异常", e);
            throw new KDBizException(ResManager.loadKDString("doc、docx文档处理出错，请联系管理员处理。",
                    "DocParser_3", "ai-gai-core", new Object[0]));
        } finally {
            closeResource(is);
        }
    }

    /**
     * Closes the stream when present and ignores any IOException from close.
     */
    private void closeResource(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                closeable = null;
            }
        }
    }


    public String markdown2Word(String markdownText, String style, String fileTitle, String headerImagePath, String headerText, String footerText, String waterMark, Integer headerImageWidth, Integer headerImageHeight) {
        // 先初始化 aspose 的授权
        initLicense();
        // The temporary name joins the title, today's date as yyyyMMdd and a six-character short
        // id with underscores, then adds .docx, so exports of one title on one day differ by the
        // short id.
        String fileTempPath = String.format("%s_%s_%s.docx" , fileTitle , DateFormatUtils.format(KDDateUtils.now(), "yyyyMMdd"), StrUtils.generateShortUUID(6));
        try {
            // The converter returns the path it actually wrote, and that returned path is the one
            // uploaded.
            fileTempPath = MarkdownToWordUtils.convertMarkdownToWord(markdownText, style, fileTempPath, headerImagePath, headerText, footerText, waterMark, headerImageWidth, headerImageHeight);
        } catch (Exception e) {
            // Any failure during conversion is rethrown unchecked, so callers need no throws
            // clause.
            throw new RuntimeException(e);
        }
        return GaiFileUtils.uploadFileToTempFileCache(fileTempPath);
    }

    /**
     * Unlike markdown2Word, the output path and styling come from the caller, and conversion
     * errors propagate as checked exceptions.
     */
    public String convertMarkdown2Word(String markdownText, String outputPath, MarkdownToWordConverter.DocConfig docConfig) throws Exception {
        // 先初始化 aspose 的授权
        initLicense();
        String fileTempPath = MarkdownToWordConverter.convertMarkdownToWord(markdownText, outputPath, docConfig);
        return GaiFileUtils.uploadFileToTempFileCache(fileTempPath);
    }

}
