/*
 * Extracts a PDF's text page by page with PDFBox, splits each page with the repo's splitter and
 * stores it through the splitter's mergeToDB. Sentence counts are summed over the pages to detect
 * a file with no text. The page results are combined with AND into the return value.
 */
package kd.ai.gai.core.rag.parser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.rag.MergeConfig;
import kd.ai.gai.core.rag.RepoChunkOperateConfig;
import kd.ai.gai.core.rag.Sentence;
import kd.ai.gai.core.rag.chunk.ChunkInput;
import kd.ai.gai.core.rag.split.AbstractSplitter;
import kd.ai.gai.core.service.AIFileService;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * PDF 基础分块 格式处理类
 * PDF files with a text layer: the text of each page is cut by the repo's chunk strategy and the
 * chunks keep their page number. A PDF without any text (scanned images) is refused.
 */
public class PdfBaseParser extends AbstractParser {

    private static final Log LOGGER = LogFactory.getLog(PdfBaseParser.class);

    @Override
    public boolean opreate(ChunkInput file) throws IOException {
        RepoChunkOperateConfig config = file.getRepoConfig().getRepoChunkOperateConfig();
        AbstractSplitter splitter = chooseSplitter(config.getRepoChunkStrategy());
        int sentences = 0;
        boolean merged = true;
        int pages;
        // Both the stream and the document are closed by try-with-resources, also when a later
        // step throws.
        try (InputStream in = AIFileService.getAttachmentFileInputStream(file.getFilePath())) {
            if (in == null) {
                throw new KDBizException(GaiExceptionUtil.buildErr(GaiErrorCode.ATT_FILE_ERR));
            }
            try (PDDocument document = PDDocument.load(in)) {
                pages = document.getNumberOfPages();
                PDFTextStripper stripper = new PDFTextStripper();
                // Orders the text by where it sits on the page rather than by content-stream
                // order.
                stripper.setSortByPosition(true);
                for (int page = 1; page <= pages; page++) {
                    stripper.setStartPage(page);
                    stripper.setEndPage(page);
                    String text = stripper.getText(document);
                    // Each page is merged on its own, so its chunks carry its page; numbering goes on
                    // over the file.
                    ArrayList<Sentence> pageSentences = splitter.split(page, text, config);
                    sentences += pageSentences.size();
                    // The start number is this file's stored chunk count plus one. If 3 chunks of
                    // the file are stored when page 2 is reached, page 2 starts at 4; chunks of
                    // the file that were stored before this parse also shift the start.
                    int startChunk = QueryServiceHelper.query("gai_text_chunk", "id",
                            new QFilter[]{new QFilter("fileid", "=", file.getFileId())}).size() + 1;
                    // &= keeps going after a failed page. The result is false if any page's merge
                    // returned false.
                    merged &= splitter.mergeToDB(new MergeConfig(file.getRepositoryId(), file.getFileId(), startChunk,
                            config.getChunkMaxLength()), pageSentences);
                }
            }
        }
        LOGGER.info("【知识库-文档处理】repoId:{}，fileId:{} ,PDF页数:{} ,句子数:{}", file.getRepositoryId(), file.getFileId(), pages, sentences);
        // Checked only after all pages, so a PDF with no pages or only image pages fails after the
        // whole file was processed.
        if (sentences == 0) {
            throw new KDBizException(ResManager.loadKDString("PDF文档中没有可解析的文本内容。", "PdfBaseParser_0", "ai-gai-core"));
        }
        return merged;
    }
}
