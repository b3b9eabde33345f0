/*
 * Converts a PowerPoint slideshow, read from a local file or from a URL, into a PDF in which each
 * slide becomes one full-page raster image. Both public entry points validate their input and
 * resolve the output path through getOutputPDFPath. They then hand an input stream to
 * convertPPTXToPDF, which loads the deck with POI, creates one PDF page per slide at the deck's
 * page size, renders each slide to an image at twice that size and draws it onto its page. A
 * custom AIGC entry is written into the document information before saving. Exceptions caught by
 * the entry points come back to the caller as a failed PDFStatus rather than being thrown.
 */
package kd.ai.gai.core.aicreator.utils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import kd.ai.gai.core.util.NetUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFTextParagraph;
import org.apache.poi.xslf.usermodel.XSLFTextRun;
import org.apache.poi.xslf.usermodel.XSLFTextShape;

/**
 * PPT转PDF工具类
 * 功能：将PPT文件的每一页渲染为图像并写入PDF文件
 *
 */
public class PPTToPDFUtils {

    private static final Log log = LogFactory.getLog(PPTToPDFUtils.class);

    /**
     * Result object returned by both entry points: the success flag and path are fixed at
     * construction, while the error message and page count can still be changed through the
     * setters.
     */
    public static class PDFStatus {
        private boolean success;
        private String pdfPath;
        private String errorMessage;
        private int pageCount;

        public PDFStatus(boolean success, String pdfPath) {
            this.success = success;
            this.pdfPath = pdfPath;
            // A failed status built without an explicit message gets a localized generic "unknown
            // error" text, and a successful one keeps a null message.
            this.errorMessage = success ? null : ResManager.loadKDString("未知错误", "PPTToPDFUtils_auto_1", "ai-gai-core");
        }

        public PDFStatus(boolean success, String pdfPath, String errorMessage) {
            // Chains to the two-argument constructor first, so the given message, even null,
            // replaces the default failure text.
            this(success, pdfPath);
            this.errorMessage = errorMessage;
        }

        /**
         * Used for success results. pageCount otherwise stays 0, and a failure built this way
         * keeps the default error text.
         */
        public PDFStatus(boolean success, String pdfPath, int pageCount) {
            this(success, pdfPath);
            this.pageCount = pageCount;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getPdfPath() {
            return pdfPath;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public int getPageCount() {
            return pageCount;
        }

        public void setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        public void setPageCount(int pageCount) {
            this.pageCount = pageCount;
        }

        @Override
        public String toString() {
            // The format depends only on the success flag, so a success status never shows its
            // error message and a failure never shows its path.
            if (success) {
                return ResManager.loadKDString("PDF转换成功, 路径=%1$s, 页数=%2$s", "PPTToPDFUtils_auto_2", "ai-gai-core" , pdfPath, pageCount);
            } else {
                return ResManager.loadKDString("PDF转换失败, 错误信息=%1$s", "PPTToPDFUtils_auto_4", "ai-gai-core" , errorMessage);
            }
        }
    }

    public static PDFStatus doPPTtoPDF(File file, String outputDir, String fileName, String aigcMetadata) {
        // A null or nonexistent file, or one whose name does not end in .ppt or .pptx, is rejected
        // before any directory is created or stream opened. For a null file, the message shows the
        // text null.
        if (!checkFile(file)) {
            String errorMsg = ResManager.loadKDString("不支持的文件类型或文件不存在: %1$s", "PPTToPDFUtils_auto_5", "ai-gai-core", file != null ? file.getAbsolutePath() : "null");
            log.info(errorMsg);
            return new PDFStatus(false, null, errorMsg);
        }

        // Exceptions from creating the output directory, opening the file or converting it all
        // become a failure status, and try-with-resources closes the stream on both paths.
        try {
            String outputPath = getOutputPDFPath(fileName, outputDir);
            try (FileInputStream is = new FileInputStream(file)) {
                return convertPPTXToPDF(is, outputPath, aigcMetadata);
            }
        } catch (Exception e) {
            String errorMsg = ResManager.loadKDString("转换过程中发生错误: %1$s", "PPTToPDFUtils_auto_6", "ai-gai-core", e.getMessage());
            log.error(errorMsg, e);
            return new PDFStatus(false, null, errorMsg);
        }
    }

    /**
     * 执行网络PPT文件到PDF的转换
     *
     * @param urlString   PPT文件的URL地址
     * @param outputDir   PDF输出目录
     * @param fileName    文件名基础部分（不包含扩展名）
     * @param aigcMetadata AIGC元数据字符串
     * @return PDFStatus 包含转换结果的信息对象
     */
    public static PDFStatus doPPTtoPDF(String urlString, String outputDir, String fileName, String aigcMetadata) {
        // 检查URL是否有效
        if (urlString == null || urlString.trim().isEmpty()) {
            String errorMsg = ResManager.loadKDString("URL不能为空", "PPTToPDFUtils_auto_7", "ai-gai-core");
            log.info(errorMsg);
            return new PDFStatus(false, null, errorMsg);
        }

        try {
            // SSRF防护：校验URL安全性
            NetUtils.checkUrlAccess(urlString);
            // 从URL获取输入流
            URL url = new URL(urlString);
            URLConnection connection = url.openConnection();
            // Redirects are not followed, so only the address that passed the access check is fetched.
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).setInstanceFollowRedirects(false);
            }
            // The connect attempt gives up after 10 seconds and each read after 30 seconds. Such a
            // timeout lands in the general catch and is returned as a failure.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            
            // The output path is resolved only after the stream is open, so an unreachable URL
            // never creates the output directory.
            try (InputStream is = connection.getInputStream()) {
                // 构建输出PDF路径
                String outputPath = getOutputPDFPath(fileName, outputDir);
                
                // 执行转换
                return convertPPTXToPDF(is, outputPath, aigcMetadata);
            }
        } catch (SecurityException e) {
            // SecurityException is caught ahead of the general Exception handler, so refused
            // access gets its own message prefix instead of the localized network-error text.
            String errorMsg = "PPT URL access denied: " + e.getMessage();
            log.error(errorMsg, e);
            return new PDFStatus(false, null, errorMsg);
        } catch (Exception e) {
            String errorMsg = ResManager.loadKDString("网络文件转换过程中发生错误: %1$s", "PPTToPDFUtils_auto_8", "ai-gai-core" ,e.getMessage());
            log.error(errorMsg, e);
            return new PDFStatus(false, null, errorMsg);
        }
    }

    /**
     * 获取输出PDF文件路径
     *
     * @param sourceFilename 源文件名
     * @param outputDir PDF输出目录
     * @return 输出PDF文件的完整路径
     * @throws IOException 如果发生IO错误
     */
    private static String getOutputPDFPath(String sourceFilename, String outputDir) throws IOException {
        // 提取文件名
        String baseFilename = sourceFilename;
        // Only a dot after the first character counts as an extension: "report.pptx" gives
        // "report" and "a.b.pptx" gives "a.b", while ".hidden" stays whole. A null sourceFilename
        // throws here, and the callers turn that into a failure status.
        int extensionIndex = sourceFilename.lastIndexOf('.');
        if (extensionIndex > 0) {
            baseFilename = sourceFilename.substring(0, extensionIndex);
        }

        // 构建输出路径
        String targetDir = ((outputDir != null && !outputDir.trim().isEmpty())
                ? Paths.get(outputDir).toString()
                : "");
        // An empty target means no directory handling at all, and the PDF is later written
        // relative to the working directory.
        if (!"".equalsIgnoreCase(targetDir)) {
            File dir = new File(targetDir);
            if (!dir.exists()) {
                // mkdirs also creates missing parent directories. If it fails, the IOException
                // propagates to the caller's catch and no conversion starts.
                if (!dir.mkdirs()) {
                    throw new IOException(ResManager.loadKDString("无法创建输出目录: %1$s", "PPTToPDFUtils_auto_9", "ai-gai-core", targetDir));
                }
                log.info("已创建输出目录: " + targetDir);
            }
        }
        // Example: name "report.pptx" with dir "out" gives "out/report.pdf" (platform separator),
        // and with a blank dir it gives "report.pdf".
        return "".equalsIgnoreCase(targetDir) ? String.format("%s.pdf", baseFilename)
                : Paths.get(targetDir, baseFilename + ".pdf").toString();
    }

    /**
     * 将PPTX文件转换为PDF
     * @param is PPT文件输入流
     * @param outputPath 输出PDF文件路径
     * @param aigcMetadata AIGC元数据字符串
     * @return PDFStatus 包含转换结果的信息对象
     * @throws IOException 如果发生IO错误
     */
    private static PDFStatus convertPPTXToPDF(InputStream is, String outputPath, String aigcMetadata) throws IOException {
        // 使用POI加载PPT文件
        try (XMLSlideShow ppt = new XMLSlideShow(is)) {
            // 创建PDF文档
            try (PDDocument document = new PDDocument()) {

                // 获取PPT的页面大小
                Dimension pgsize = ppt.getPageSize();
                // Pages are created up front so that page i always belongs to slide i. A slide
                // whose rendering throws keeps an empty page, and the PDF's page count still
                // equals the slide count.
                List<XSLFSlide> slides = ppt.getSlides();
                List<PDPage> pages = new ArrayList<>(slides.size());

                for (int i = 0; i < slides.size(); i++) {
                    // The deck's page size is used unchanged as PDF points, so the PDF page
                    // matches the slide's aspect ratio.
                    PDPage page = new PDPage(new PDRectangle(pgsize.width, pgsize.height));
                    document.addPage(page);
                    pages.add(page);
                }

                // 获取可用处理器数量并记录日志
                int processors = Runtime.getRuntime().availableProcessors();
                log.info("可用处理器数量: {}，使用{}个并行线程", processors, processors/2);

                // 处理每一页
                slides.stream().forEach(slide -> {
                    // 获取当前幻灯片索引
                    int slideIndex = slides.indexOf(slide);
                    log.info("处理第{}页...", slideIndex + 1);

                    try {
                        // 处理幻灯片上的文本框，设置默认字体
                        for (XSLFShape shape : slide.getShapes()) {
                            if(shape instanceof XSLFTextShape){
                                XSLFTextShape textShape = (XSLFTextShape) shape;
                                for(XSLFTextParagraph paragraph : textShape.getTextParagraphs()){
                                    for(XSLFTextRun run : paragraph.getTextRuns()){
                                        // Only the in-memory slideshow is changed, so the source
                                        // file or URL content is untouched. Only text shapes
                                        // placed directly on the slide are visited.
                                        run.setFontFamily("微软雅黑");
                                    }
                                }
                            }
                        }

                        // 创建图像，提高分辨率
                        int zoom = 2; // 调整缩放系数以提高分辨率
                        // Example: a 960 x 540 slide renders into a 1920 x 1080 image.
                        int width = pgsize.width * zoom;
                        int height = pgsize.height * zoom;

                        // 使用RGB图像，无需透明度
                        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                        Graphics2D graphics = img.createGraphics();

                        // 设置渲染参数，速度优先
                        setupFastRendering(graphics);

                        // 填充白色背景
                        graphics.setPaint(Color.WHITE);
                        // A TYPE_INT_RGB buffer starts black, so this fill gives slides without
                        // their own background a white page. The fill runs before the scale call,
                        // so it uses pixel units and covers the whole image. After scale(zoom,
                        // zoom), slide coordinates are drawn at twice their size.
                        graphics.fill(new Rectangle2D.Float(0, 0, width, height));

                        // 缩放绘图以匹配图像大小
                        graphics.scale(zoom, zoom);

                        // 绘制幻灯片
                        safeDrawSlide(slide, graphics);

                        // 释放图形资源
                        graphics.dispose();

                        // 获取当前页面引用
                        PDPage page = pages.get(slideIndex);

                        // 将图像转换为PDF格式 - 使用独立对象
                        PDImageXObject pdImage;
                        // The image is first encoded to PNG bytes and loaded from those. If that
                        // throws, LosslessFactory builds the XObject straight from the
                        // BufferedImage.
                        try {
                            // 尝试直接从图像字节数组创建PDImageXObject
                            pdImage = PDImageXObject.createFromByteArray(document,
                                    imageToByteArray(img, "PNG"),
                                    "slide_image_" + slideIndex);
                        } catch (Exception e) {
                            // 备选方案：使用无损工厂
                            pdImage = LosslessFactory.createFromImage(document, img);
                        }

                        // 同步写入PDF文档
                        synchronized (document) {
                            // 创建独立的内容流
                            try (PDPageContentStream contentStream = new PDPageContentStream(document, page)) {
                                // 绘制图像到PDF页面
                                float pageWidth = page.getMediaBox().getWidth();
                                // The image is stretched over the whole media box, so the doubled
                                // bitmap lands at two pixels per PDF point. Example: 1920 x 1080
                                // pixels drawn on a 960 x 540 page.
                                float pageHeight = page.getMediaBox().getHeight();
                                // 使用(0,0)定位，铺满整个页面
                                float imgWidth = pageWidth;
                                float imgHeight = pageHeight;
                                contentStream.drawImage(pdImage, 0, 0, imgWidth, imgHeight);
                            }
                        }
                    } catch (Exception e) {
                        // The failure stays within this slide: the loop moves on, and the page for
                        // this slide keeps whatever content was already written, which may be
                        // none.
                        log.error("处理第{}页时出错: {}", slideIndex + 1, e.getMessage(), e);
                    }
                });

                // 添加AIGC元数据字典
                addAIGCMetadata(document, aigcMetadata);

                // 保存PDF文档
                document.save(outputPath);

                // 输出成功信息
                log.info("PDF转换完成！输出路径: " + outputPath);

                // The reported page count is the number of slides, including any whose rendering
                // failed.
                return new PDFStatus(true, outputPath, slides.size());
            }
        }
    }

    /**
     * 将BufferedImage转换为字节数组
     *
     * @param image 要转换的图像
     * @param format 图像格式 (如"PNG")
     * @return 图像的字节数组表示
     */
    private static byte[] imageToByteArray(BufferedImage image, String format) throws IOException {
        // Encodes in memory only. The bytes are handed straight to PDFBox, and no temporary file
        // is written.
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            ImageIO.write(image, format, baos);
            baos.flush();
            return baos.toByteArray();
        }
    }

    /**
     * 设置快速渲染参数
     *
     * @param graphics 要设置的Graphics2D对象
     */
    private static void setupFastRendering(Graphics2D graphics) {
        // 开启抗锯齿，提高图形质量
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);

        // 保持文本抗锯齿关闭
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);

        // 渲染速度优先
        graphics.setRenderingHint(RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_SPEED);

        // 使用最近邻图像插值方式
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);

        // 颜色渲染速度优先
        graphics.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,
                RenderingHints.VALUE_COLOR_RENDER_SPEED);

        // 禁用抖动
        graphics.setRenderingHint(RenderingHints.KEY_DITHERING,
                RenderingHints.VALUE_DITHER_DISABLE);

        // 优化线条绘制
        graphics.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
                RenderingHints.VALUE_STROKE_NORMALIZE);

        // 禁用分数度量，提高速度
        graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
    }

    /**
     * 安全地绘制幻灯片，捕获绘制过程中出现的异常
     *
     * @param slide 幻灯片对象
     * @param graphics 绘图上下文
     */
    private static void safeDrawSlide(XSLFSlide slide, Graphics2D graphics) {
        // Drawing errors are absorbed so that one bad shape does not fail the page. Anything
        // painted before the exception stays in the image, and the caller still embeds it.
        try {
            // 直接调用draw方法
            slide.draw(graphics);
        } catch (Exception e) {
            // 如果发生异常，重置图形状态到一个稳定的状态
            AffineTransform originalTransform = graphics.getTransform();
            // The transform is reset while handling the error and restored at the end, so the
            // caller's graphics leaves with its zoom scaling intact.
            graphics.setTransform(new AffineTransform());

            String errorMessage = e.getMessage();
            if (errorMessage == null) {
                // Some exceptions carry no message, so the class name is logged in its place.
                errorMessage = ResManager.loadKDString("%1$s (无详细错误信息)", "PPTToPDFUtils_auto_11", "ai-gai-core", e.getClass().getName());
            }

            // 记录错误但继续执行
            log.info("绘制幻灯片失败: " + errorMessage);

            // 恢复图形状态，避免后续渲染问题
            graphics.setColor(Color.LIGHT_GRAY);
            graphics.drawString("", 100, 100);
            graphics.setTransform(originalTransform);
        }
    }

    /**
     * 检查文件是否为支持的PPT格式并存在
     * @param file 要检查的文件
     * @return 是否为支持的PPT格式并存在
     */
    public static boolean checkFile(File file) {
        if(file == null || !file.exists()){
            return false;
        }
        // Lowercasing makes the extension check case-insensitive, so "Deck.PPTX" passes. Only the
        // name is checked, and the file content is not inspected.
        String filename = file.getName().toLowerCase();
        return filename.endsWith(".ppt") || filename.endsWith(".pptx");
    }

    /**
     * 添加AIGC元数据字典到PDF文档
     */
    private static void addAIGCMetadata(PDDocument document, String aigcMetadata) {
        // 获取文档信息字典
        PDDocumentInformation info = document.getDocumentInformation();

        // 将AIGC元数据字符串添加到文档信息字典中
        info.setCustomMetadataValue("AIGC", aigcMetadata);

        // The value is stored under the custom key AIGC in the document information dictionary. It
        // reaches the file because convertPPTXToPDF calls this before save.
        log.info("已添加AIGC元数据到PDF文档信息字典");
    }
}
