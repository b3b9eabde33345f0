/*
 * Converts Markdown text into a .docx file with Aspose.Words. The text is split into lines: pipe
 * tables are collected row by row and emitted as Word tables, and every other line goes through
 * processLine, which maps headings, bullet items, images and plain paragraphs onto one shared
 * DocumentBuilder. Inline **bold** and <sup> spans are written by insertFormattedText and
 * insertBoldText, which switch the builder's font flags on and off around each span, so the
 * builder's current formatting is state that all these methods share. Once the body is built, a
 * style string resizes and emboldens the heading and Normal styles. A primary header, footer and
 * text watermark are then added to each section before the file is saved.
 */
package kd.ai.gai.core.aicreator.utils;

import com.aspose.words.AutoFitBehavior;
import com.aspose.words.Document;
import com.aspose.words.DocumentBuilder;
import com.aspose.words.HeaderFooter;
import com.aspose.words.HeaderFooterType;
import com.aspose.words.HorizontalAlignment;
import com.aspose.words.NodeType;
import com.aspose.words.Paragraph;
import com.aspose.words.ParagraphAlignment;
import com.aspose.words.RelativeHorizontalPosition;
import com.aspose.words.RelativeVerticalPosition;
import com.aspose.words.Run;
import com.aspose.words.Section;
import com.aspose.words.Shape;
import com.aspose.words.ShapeType;
import com.aspose.words.Style;
import com.aspose.words.StyleIdentifier;
import com.aspose.words.StyleType;
import com.aspose.words.Table;
import com.aspose.words.VerticalAlignment;
import com.aspose.words.WrapType;

import java.awt.Color;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.ai.gai.core.util.NetUtils;
import kd.bos.dataentity.resource.ResManager;

/**
 * Holds only static methods and no fields; each conversion creates its own Document and builder,
 * so separate calls share no state.
 */
public class MarkdownToWordUtils {

    /**
     * 将Markdown转换为Word文档并保存到指定路径
     *
     * @param markdownText Markdown文本内容
     * @param style 样式定义字符串，格式为："Heading1=20, bold; Heading2=16, bold, italic; Heading3=14, italic; Normal=12, italic"
     * @param fileName 文件名，同时将作为Word文档名称保存
     * @param headerImagePath 页眉图片路径
     * @param headerText 页眉文本
     * @param footerText 页脚文本
     * @param waterMark 水印文本
     * @return 生成的Word文档路径
     * @throws Exception 如果转换过程中发生错误
     */
    public static String convertMarkdownToWord(String markdownText, String style, String fileName, 
                                              String headerImagePath, String headerText, 
                                              String footerText, String waterMark) throws Exception {
        // Passes null for both image sizes, so a header image keeps the size that insertImage
        // gives it.
        return convertMarkdownToWord(markdownText, style, fileName, headerImagePath, 
                                    headerText, footerText, waterMark, null, null);
    }
    
    /**
     * 将Markdown转换为Word文档并保存到指定路径（支持自定义图片尺寸）
     *
     * @param markdownText Markdown文本内容
     * @param style 样式定义字符串，格式为："Heading1=20, bold; Heading2=16, bold, italic; Heading3=14, italic; Normal=12, italic"
     * @param fileName 文件名，同时将作为Word文档名称保存
     * @param headerImagePath 页眉图片路径
     * @param headerText 页眉文本
     * @param footerText 页脚文本
     * @param waterMark 水印文本
     * @param headerImageWidth 页眉图片宽度，null表示使用原始宽度
     * @param headerImageHeight 页眉图片高度，null表示使用原始高度
     * @return 生成的Word文档路径
     * @throws Exception 如果转换过程中发生错误
     */
    public static String convertMarkdownToWord(String markdownText, String style, String fileName, 
                                              String headerImagePath, String headerText, 
                                              String footerText, String waterMark,
                                              Integer headerImageWidth, Integer headerImageHeight) throws Exception {
        // Checked before any document work, so a missing name fails with a localized message
        // rather than at save time; an empty string passes this check and the file is saved as
        // ".docx".
        if (fileName == null) {
            throw new IllegalArgumentException(ResManager.loadKDString("文件名不能为空", "MarkdownToWordUtils_auto_1", "ai-gai-core"));
        }

        // A new Document starts with one section; all body content is written through this single
        // builder, whose position and formatting are shared by processLine, createWordTable and
        // the text helpers.
        Document doc = new Document();
        DocumentBuilder builder = new DocumentBuilder(doc);

        // Failures inside this block are logged and rethrown; a null markdownText fails at the
        // split call below.
        try {
            // 分割Markdown文本为行
            String[] lines = markdownText.split("\n");
            
            // 表格处理标志
            boolean inTable = false;
            // Set together with inTable whenever a table starts, because a table is only
            // recognised from a header row followed by a separator row.
            boolean foundTableHeader = false;
            // Cells of the pending table, header row first; cleared after each table is written so
            // the next table starts empty.
            List<String[]> tableRows = new ArrayList<>();

            // Each line is either consumed as a table row or passed to processLine; only "\n" is
            // split on, so a "\r" from Windows line endings stays at the end of the line.
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i];
                
                // 处理表格
                if (inTable) {
                    // A blank line or a line with no pipe closes the table; this branch has no
                    // continue, so the closing line is then handled by processLine like any other
                    // line.
                    if (line.trim().isEmpty() || !line.trim().contains("|")) {
                        // 表格结束
                        createWordTable(builder, tableRows, foundTableHeader);
                        inTable = false;
                        foundTableHeader = false;
                        tableRows.clear();
                    } else {
                        // 检查是否是表头分隔行
                        boolean isHeaderSeparator = line.trim().contains("|") && 
                                                   line.trim().replaceAll("[\\s|:-]", "").isEmpty() && 
                                                   line.trim().replaceAll("[^-]", "").length() >= 3;
                        
                        // 如果不是表头分隔行，则添加到表格数据
                        if (!isHeaderSeparator) {
                            // Data rows may have any number of cells; createWordTable pads short
                            // rows to the width of the widest row.
                            String[] rowData = parseTableRow(line);
                            tableRows.add(rowData);
                        }
                        continue;
                    }
                } else if (line.trim().contains("|") && i < lines.length - 1) {
                    // 检查下一行是否是分隔行
                    String nextLine = lines[i + 1].trim();
                    // A separator row must contain a pipe, consist only of whitespace, pipes,
                    // colons and dashes, and have at least three dashes: "|---|:--|" qualifies
                    // with five dashes, while "| - | - |" has only two and does not. The same test
                    // in the in-table branch drops the separator line when it comes round as the
                    // current line.
                    boolean isHeaderSeparator = nextLine.contains("|") && 
                                               nextLine.replaceAll("[\\s|:-]", "").isEmpty() &&
                                               nextLine.replaceAll("[^-]", "").length() >= 3;
                    
                    if (isHeaderSeparator) {
                        // 开始一个新表格
                        inTable = true;
                        foundTableHeader = true;
                        // Only the header row is stored here; the separator, being the next line,
                        // is skipped by the in-table branch on the following pass.
                        String[] rowData = parseTableRow(line);
                        tableRows.add(rowData);
                        continue;
                    }
                }

                // 处理普通行（标题、列表、段落等）
                String nextLineForProcess = (i < lines.length - 1) ? lines[i + 1] : null;
                // nextLine lets processLine end a bullet list after its last item; the final line
                // gets null, which also ends any open list.
                processLine(builder, line, nextLineForProcess);
            }
            
            // 确保最后一个表格被处理
            if (inTable && !tableRows.isEmpty()) {
                // Flushes a table that runs to the last line, since no blank or pipe-free line
                // came along to close it.
                createWordTable(builder, tableRows, foundTableHeader);
            }

            // 应用样式
            applyStyles(doc, style);

            // 如果提供了页眉内容（图片或文本），则设置页眉
            if ((headerText != null && !headerText.trim().isEmpty()) || 
                (headerImagePath != null && !headerImagePath.trim().isEmpty())) {
                
                // Runs only when the header text or the image path is non-blank; each section's
                // primary header is emptied first, so earlier header content is replaced, not
                // appended to.
                for (Section section : doc.getSections()) {
                    HeaderFooter header = section.getHeadersFooters().getByHeaderFooterType(HeaderFooterType.HEADER_PRIMARY);
                    if (header == null) {
                        header = new HeaderFooter(doc, HeaderFooterType.HEADER_PRIMARY);
                        section.getHeadersFooters().add(header);
                    }
                    header.removeAllChildren();
                    
                    // 创建一个段落来包含页眉内容
                    Paragraph imagePara = new Paragraph(doc);
                    // 设置段落为居中对齐
                    imagePara.getParagraphFormat().setAlignment(ParagraphAlignment.CENTER);
                    // This centred paragraph always opens the header; the image, if any, is placed
                    // inside it, and the text goes into a second paragraph below it.
                    header.appendChild(imagePara);
                    
                    // 如果提供了图片路径，添加图片
                    if (headerImagePath != null && !headerImagePath.trim().isEmpty()) {
                        try {
                            // 检查是本地文件还是URL
                            File imageFile = new File(headerImagePath);
                            // An existing local path is used first; anything else is tried as a
                            // URL, and a malformed one throws from the URL constructor into the
                            // inner catch.
                            if (imageFile.exists()) {
                                // 本地文件
                                DocumentBuilder headerBuilder = new DocumentBuilder(doc);
                                headerBuilder.moveToHeaderFooter(HeaderFooterType.HEADER_PRIMARY);
                                // A separate builder is moved into the header and then onto
                                // imagePara, so the image lands in that paragraph rather than in
                                // the body, where the main builder stands.
                                headerBuilder.moveTo(imagePara);
                                Shape imageShape = headerBuilder.insertImage(headerImagePath);
                                
                                // 设置图片尺寸（如果指定）
                                if (headerImageWidth != null) {
                                    // Each dimension is applied only when given; a null width or
                                    // height is left as insertImage set it.
                                    imageShape.setWidth(headerImageWidth.intValue());
                                }
                                if (headerImageHeight != null) {
                                    imageShape.setHeight(headerImageHeight.intValue());
                                }
                            } else {
                                // 尝试作为URL加载
                                try {
                                    URL url = new URL(headerImagePath);
                                    // try-with-resources closes the URL stream after insertImage
                                    // has read it; load errors are only logged, so the header text
                                    // and the rest of the document are still written.
                                    try (InputStream inputStream = url.openStream()) {
                                        DocumentBuilder headerBuilder = new DocumentBuilder(doc);
                                        headerBuilder.moveToHeaderFooter(HeaderFooterType.HEADER_PRIMARY);
                                        headerBuilder.moveTo(imagePara);
                                        Shape imageShape = headerBuilder.insertImage(inputStream);
                                        
                                        // 设置图片尺寸（如果指定）
                                        if (headerImageWidth != null) {
                                            imageShape.setWidth(headerImageWidth.intValue());
                                        }
                                        if (headerImageHeight != null) {
                                            imageShape.setHeight(headerImageHeight.intValue());
                                        }
                                    }
                                } catch (Exception e) {
                                    System.err.println(ResManager.loadKDString("无法加载页眉图片: %1$s", "MarkdownToWordUtils_auto_2", "ai-gai-core", e.getMessage()));
                                }
                            }
                        } catch (Exception e) {
                            // Catches failures of the local-file branch; like the URL branch, it
                            // logs them and carries on.
                            System.err.println(ResManager.loadKDString("添加页眉图片失败: %1$s", "MarkdownToWordUtils_auto_3", "ai-gai-core", e.getMessage()));
                        }
                    }
                    
                    // 如果提供了文本，添加文本
                    if (headerText != null && !headerText.trim().isEmpty()) {
                        // The text gets its own centred paragraph after the image paragraph, so
                        // image and text sit on separate lines; with no image, the empty first
                        // paragraph still comes before the text.
                        Paragraph textPara = new Paragraph(doc);
                        Run headerRun = new Run(doc, headerText);
                        textPara.appendChild(headerRun);
                        textPara.getParagraphFormat().setAlignment(ParagraphAlignment.CENTER);
                        header.appendChild(textPara);
                    }
                }
            }

            // 如果提供了文本，则设置页脚
            if (footerText != null && !footerText.trim().isEmpty()) {
                // The footer is not cleared first, so the text paragraph is appended after
                // whatever the primary footer already holds.
                for (Section section : doc.getSections()) {
                    HeaderFooter footer = section.getHeadersFooters().getByHeaderFooterType(HeaderFooterType.FOOTER_PRIMARY);
                    if (footer == null) {
                        footer = new HeaderFooter(doc, HeaderFooterType.FOOTER_PRIMARY);
                        section.getHeadersFooters().add(footer);
                    }
                    Paragraph footerPara = new Paragraph(doc);
                    Run footerRun = new Run(doc, footerText);
                    footerPara.appendChild(footerRun);
                    footerPara.getParagraphFormat().setAlignment(ParagraphAlignment.CENTER);
                    footer.appendChild(footerPara);
                }
            }

            // 如果提供了文本，则设置水印
            if (waterMark != null && !waterMark.trim().isEmpty()) {
                // Each section gets its own watermark shape; an error in one section is logged,
                // and the loop goes on to the next section.
                for (Section section : doc.getSections()) {
                    try {
                        // 创建和设置形状
                        Shape watermark = new Shape(doc, ShapeType.TEXT_PLAIN_TEXT);
                        
                        // 设置水印内容
                        watermark.getTextPath().setText(waterMark);
                        watermark.getTextPath().setFontFamily("Arial");
                        // The shape is 400 by 95 and is turned by -40 degrees; the fill and the
                        // stroke share the same light grey.
                        watermark.setWidth(400);
                        watermark.setHeight(95);
                        watermark.setRotation(-40);
                        java.awt.Color lightGrayColor = new java.awt.Color(220, 220, 220);
                        watermark.setStrokeColor(lightGrayColor);
                        watermark.setFillColor(lightGrayColor);
                        
                        // 设置相对于页面的位置
                        watermark.setRelativeHorizontalPosition(RelativeHorizontalPosition.PAGE);
                        watermark.setRelativeVerticalPosition(RelativeVerticalPosition.PAGE);
                        // Page-relative positioning with centre alignment places the shape in the
                        // middle of each page, and no wrapping keeps the body text from flowing
                        // around it.
                        watermark.setWrapType(WrapType.NONE);
                        
                        // 设置垂直和水平对齐方式
                        watermark.setVerticalAlignment(VerticalAlignment.CENTER);
                        watermark.setHorizontalAlignment(HorizontalAlignment.CENTER);
                        watermark.setBehindText(false);

                        // 将水印添加到节的页眉中
                        Paragraph watermarkPara = new Paragraph(doc);
                        // The shape is wrapped in a paragraph because header content is made of
                        // block nodes such as paragraphs.
                        watermarkPara.appendChild(watermark);
                        watermarkPara.getParagraphFormat().setAlignment(ParagraphAlignment.CENTER);
                        
                        // 查找现有页眉或创建新页眉
                        HeaderFooter header = section.getHeadersFooters().getByHeaderFooterType(HeaderFooterType.HEADER_PRIMARY);
                        // When no header text or image was given, the primary header may not exist
                        // yet and is created here; otherwise the watermark paragraph follows the
                        // header content added above.
                        if (header == null) {
                            header = new HeaderFooter(doc, HeaderFooterType.HEADER_PRIMARY);
                            section.getHeadersFooters().add(header);
                        }
                        header.appendChild(watermarkPara);
                    } catch (Exception e) {
                        System.err.println(ResManager.loadKDString("为节添加水印时出错: %1$s", "MarkdownToWordUtils_auto_4", "ai-gai-core", e.getMessage()));
                        // 继续处理其他节，不抛出异常
                    }
                }
            }

            // 保存文档
            String outputPath = fileName;
            // The suffix check is case-sensitive: "report" becomes "report.docx", while
            // "report.DOCX" becomes "report.DOCX.docx". A relative name is resolved against the
            // working directory.
            if (!fileName.endsWith(".docx")) {
                outputPath += ".docx";
            }
            // Aspose picks the save format from the extension, which the step above guarantees is
            // .docx.
            doc.save(outputPath);
            return outputPath;
        } catch (Exception e) {
            System.err.println(ResManager.loadKDString("转换Markdown到Word时出错: %1$s", "MarkdownToWordUtils_auto_5", "ai-gai-core", e.getMessage()));
            e.printStackTrace();
            // The same exception is rethrown after logging, so callers see the real cause.
            throw e;
        }
    }

    /**
     * 应用样式设置
     *
     * @param doc Word文档
     * @param style 样式定义字符串
     * @throws Exception 如果应用样式过程中发生错误
     */
    private static void applyStyles(Document doc, String style) throws Exception {
        // 获取现有样式引用
        Style heading1Style = doc.getStyles().getByStyleIdentifier(StyleIdentifier.HEADING_1);
        Style heading2Style = doc.getStyles().getByStyleIdentifier(StyleIdentifier.HEADING_2);
        Style heading3Style = doc.getStyles().getByStyleIdentifier(StyleIdentifier.HEADING_3);
        Style normalStyle = doc.getStyles().getByStyleIdentifier(StyleIdentifier.NORMAL);
        
        // 首先重置所有标题样式的斜体属性
        if (heading1Style != null) heading1Style.getFont().setItalic(false);
        // Italic is cleared on all three heading styles before the early return below, so headings
        // are upright even when no style string is given.
        if (heading2Style != null) heading2Style.getFont().setItalic(false);
        if (heading3Style != null) heading3Style.getFont().setItalic(false);
        
        if (style == null || style.trim().isEmpty()) {
            return;
        }

        // Parsing example: "Heading1=20, bold; Normal=12, italic" splits into "Heading1=20, bold"
        // and "Normal=12, italic"; each part splits on '=' into a name and a property list, and
        // the list splits on ',' into "20" and "bold". Spaces are removed only after separators,
        // so a property with trailing blanks, such as "20 " or "bold ", matches nothing.
        String[] styleParts = style.split(";\\s*");
        for (String part : styleParts) {
            String[] styleDef = part.split("=\\s*");
            // Parts without exactly one '=' are skipped, for example "Normal" or "Normal=12=bold".
            if (styleDef.length == 2) {
                String styleName = styleDef[0].trim();
                String[] props = styleDef[1].split(",\\s*");

                // 尝试获取或创建样式
                Style documentStyle = null;
                // Marks heading styles so that italic is never applied to them, whatever the style
                // string says.
                boolean isHeadingStyle = false;
                
                // 使用英文样式名匹配
                if (styleName.equalsIgnoreCase("Heading1")) {
                    documentStyle = heading1Style;
                    isHeadingStyle = true;
                } else if (styleName.equalsIgnoreCase("Heading2")) {
                    documentStyle = heading2Style;
                    isHeadingStyle = true;
                } else if (styleName.equalsIgnoreCase("Heading3")) {
                    documentStyle = heading3Style;
                    isHeadingStyle = true;
                } else if (styleName.equalsIgnoreCase("Normal")) {
                    documentStyle = normalStyle;
                }
                
                // 如果文档中不存在该样式，则创建
                if (documentStyle == null) {
                    // Creation is only a fallback for a built-in style the lookup did not return;
                    // names other than the four recognised ones match no branch here either, keep
                    // a null style and are ignored.
                    String displayName = styleName;
                    if (styleName.equalsIgnoreCase("Heading1")) {
                        displayName = "Heading 1";
                        documentStyle = doc.getStyles().add(StyleType.PARAGRAPH, displayName);
                        isHeadingStyle = true;
                    } else if (styleName.equalsIgnoreCase("Heading2")) {
                        displayName = "Heading 2";
                        documentStyle = doc.getStyles().add(StyleType.PARAGRAPH, displayName);
                        isHeadingStyle = true;
                    } else if (styleName.equalsIgnoreCase("Heading3")) {
                        displayName = "Heading 3";
                        documentStyle = doc.getStyles().add(StyleType.PARAGRAPH, displayName);
                        isHeadingStyle = true;
                    } else if (styleName.equalsIgnoreCase("Normal")) {
                        // 对于正文样式，使用英文名
                        displayName = "Normal";
                        documentStyle = doc.getStyles().add(StyleType.PARAGRAPH, displayName);
                    }
                }
                
                if (documentStyle != null) {
                    for (String prop : props) {
                        // Only plain non-negative numbers count as a size: "14" and "10.5" match,
                        // and so does "12.", which parses to 12.0; "-2" and "14pt" are ignored.
                        if (prop.matches("\\d+\\.?\\d*")) {
                            // 如果是数字，设置字号
                            double fontSize = Double.parseDouble(prop);
                            documentStyle.getFont().setSize(fontSize);
                            System.out.println("应用样式 " + styleName + " 的字体大小: " + fontSize);
                        } else if (prop.equalsIgnoreCase("bold")) {
                            // Bold can only be switched on here; no property in the string turns
                            // it off.
                            documentStyle.getFont().setBold(true);
                            System.out.println("应用样式 " + styleName + " 的粗体设置");
                        } else if (prop.equalsIgnoreCase("italic") && !isHeadingStyle) {
                            // 标题样式中忽略斜体设置
                            documentStyle.getFont().setItalic(true);
                        }
                        
                        // 确保标题样式不是斜体
                        if (isHeadingStyle) {
                            // Repeated after every property, so a heading stays upright even if
                            // its style had italic set before.
                            documentStyle.getFont().setItalic(false);
                        }
                    }
                }
            }
        }
        
        // 输出文档中的样式名
        ensureStyleNamesMatch(doc);
    }

    /**
     * 输出文档中的所有样式名
     * 
     * @param doc Word文档
     */
    private static void ensureStyleNamesMatch(Document doc) {
        // Only prints each style name; the document is not changed.
        for (Style style : doc.getStyles()) {
            // 输出当前样式信息，便于调试
            System.out.println("文档中的样式: " + style.getName());
        }
    }

    /**
     * Replaces each section's primary header with an optional image, followed by optional text on
     * the next line, then centres every header paragraph; an image that fails to load is ignored
     * silently, so the text is still written.
     */
    private static void setHeader(Document doc, String headerText, String headerImagePath) throws Exception {
        for (Section section : doc.getSections()) {
            HeaderFooter header = section.getHeadersFooters().getByHeaderFooterType(HeaderFooterType.HEADER_PRIMARY);
            if (header == null) {
                header = new HeaderFooter(doc, HeaderFooterType.HEADER_PRIMARY);
                section.getHeadersFooters().add(header);
            }
            header.removeAllChildren();

            // 使用 DocumentBuilder 来添加图片和文本
            DocumentBuilder builder = new DocumentBuilder(doc);
            builder.moveToHeaderFooter(HeaderFooterType.HEADER_PRIMARY);

            // 如果有图片URL，添加图片
            if (headerImagePath != null && !headerImagePath.trim().isEmpty()) {
                try {
                    // 检查是本地文件还是URL
                    File imageFile = new File(headerImagePath);
                    if (imageFile.exists()) {
                        // 本地文件
                        builder.insertImage(headerImagePath);
                    } else {
                        // 尝试作为URL加载
                        try (InputStream inputStream = new URL(headerImagePath).openStream()) {
                            builder.insertImage(inputStream);
                        }
                    }
                } catch (Exception e) {
                    // 图片加载失败时静默处理，继续添加文本
                }
            }

            // 如果有文本，添加文本
            if (headerText != null && !headerText.trim().isEmpty()) {
                // 如果之前添加了图片，换行
                if (headerImagePath != null && !headerImagePath.trim().isEmpty()) {
                    // The line break is written whenever an image path was given, even when the
                    // image itself failed to load.
                    builder.writeln();
                }
                builder.write(headerText);
            }

            // 设置整个页眉内容的对齐方式
            for (Paragraph para : (Iterable<Paragraph>) header.getChildNodes(NodeType.PARAGRAPH, true)) {
                para.getParagraphFormat().setAlignment(ParagraphAlignment.CENTER);
            }
        }
    }

    /**
     * Clears each section's primary footer, writes footerText through a builder and centres every
     * footer paragraph.
     */
    private static void setFooter(Document doc, String footerText) throws Exception {
        for (Section section : doc.getSections()) {
            HeaderFooter footer = section.getHeadersFooters().getByHeaderFooterType(HeaderFooterType.FOOTER_PRIMARY);
            if (footer == null) {
                footer = new HeaderFooter(doc, HeaderFooterType.FOOTER_PRIMARY);
                section.getHeadersFooters().add(footer);
            }
            footer.removeAllChildren();

            DocumentBuilder builder = new DocumentBuilder(doc);
            builder.moveToHeaderFooter(HeaderFooterType.FOOTER_PRIMARY);
            builder.write(footerText);

            // 设置整个页脚内容的对齐方式
            for (Paragraph para : (Iterable<Paragraph>) footer.getChildNodes(NodeType.PARAGRAPH, true)) {
                para.getParagraphFormat().setAlignment(ParagraphAlignment.CENTER);
            }
        }
    }

    /**
     * 处理Markdown文本行
     *
     * @param builder Word文档构建器
     * @param line 当前行文本
     * @param nextLine 下一行文本，用于判断列表项是否结束
     * @throws Exception 如果处理过程中发生错误
     */
    private static void processLine(DocumentBuilder builder, String line, String nextLine) throws Exception {
        // Heading markers must start the line and be followed by a space: "## Title" becomes
        // Heading 2 with the text "Title", while "##Title" or "  # x" fall through to a normal
        // paragraph. Four or more hashes are not treated as a heading.
        if (line.startsWith("# ")) {
            // Left alignment is set explicitly because the builder's paragraph formatting carries
            // over from whatever was written before.
            builder.getParagraphFormat().setStyleName("Heading 1");
            builder.getParagraphFormat().setAlignment(ParagraphAlignment.LEFT);
            builder.writeln(line.substring(2));
        } else if (line.startsWith("## ")) {
            builder.getParagraphFormat().setStyleName("Heading 2");
            builder.getParagraphFormat().setAlignment(ParagraphAlignment.LEFT);
            builder.writeln(line.substring(3));
        } else if (line.startsWith("### ")) {
            builder.getParagraphFormat().setStyleName("Heading 3");
            builder.getParagraphFormat().setAlignment(ParagraphAlignment.LEFT);
            builder.writeln(line.substring(4));
        } else if (line.trim().startsWith("- ")) {
            builder.getParagraphFormat().setStyleName("Normal");
            // 计算缩进级别（每4个空格增加一级缩进）
            int indentLevel = 0;
            String trimmedLine = line.trim();
            int originalIndent = line.indexOf(trimmedLine);
            // The indent level is the count of leading whitespace characters divided by four: "
            // - x" with six spaces gives level 1, and a tab counts as a single character. Levels
            // are capped at 8, the deepest Word list level.
            indentLevel = originalIndent / 4;

            // 应用列表格式
            if (!builder.getListFormat().isListItem()) {
                // The default bullet list is applied only to the first item, so consecutive items
                // stay in one list.
                builder.getListFormat().applyBulletDefault();
            }
            builder.getListFormat().setListLevelNumber(Math.min(indentLevel, 8));

            // 处理列表文本，并支持上标格式
            String listContent = trimmedLine.substring(2);

            // 处理列表项中的上标和粗体
            insertFormattedText(builder, listContent);

            // writeln closes the item paragraph; the next paragraph inherits the list format until
            // the check at the end of this method removes it.
            builder.writeln();
        } else if (line.trim().isEmpty()) {
            // 处理空行
            builder.getParagraphFormat().setStyleName("Normal");
            // Blank lines become empty Normal paragraphs, so each blank Markdown line shows up as
            // vertical space, including a blank line that closed a table.
            builder.writeln();
        } else {
            // 处理普通段落
            builder.getParagraphFormat().setStyleName("Normal");
            // Only lines with bold markers or an image opening take this branch; a line starting
            // with '!' is tried as an image, and everything else is written as formatted text.
            // <sup> spans in other lines reach insertFormattedText through the final else.
            if (line.contains("**") || line.contains("![")) {
                // 检查是否是图片行
                if (line.trim().startsWith("!")) {
                    // 处理图片
                    Pattern imagePattern = Pattern.compile("!\\[(.*?)\\]\\((.*?)\\)");
                    Matcher imageMatcher = imagePattern.matcher(line);
                    // Only the first ![alt](url) on the line is used; the alt text and any other
                    // text on the line are not written.
                    if (imageMatcher.find()) {
                        String imageUrl = imageMatcher.group(2);
                        try {
                            // 尝试从URL加载图片
                            NetUtils.checkUrlAccess(imageUrl);
                            URL url = new URL(imageUrl);
                            try (InputStream inputStream = NetUtils.openWithoutRedirects(url)) {
                                builder.insertImage(inputStream);
                                // 设置图片居中
                                builder.getParagraphFormat().setAlignment(ParagraphAlignment.CENTER);
                                System.out.println("成功插入图片: " + imageUrl);
                                // 重置对齐方式
                                builder.getParagraphFormat().setAlignment(ParagraphAlignment.LEFT);
                            }
                        } catch (Exception e) {
                            // 如果URL加载失败，尝试作为本地文件加载
                            try {
                                // The else branch logs the first exception e, so the logged error
                                // is the URL failure and not a missing-file message.
                                File imageFile = new File(imageUrl);
                                if (imageFile.exists()) {
                                    builder.insertImage(imageFile.getAbsolutePath());
                                    // 设置图片居中
                                    builder.getParagraphFormat().setAlignment(ParagraphAlignment.CENTER);
                                    System.out.println("成功插入本地图片: " + imageUrl);
                                    // 重置对齐方式
                                    builder.getParagraphFormat().setAlignment(ParagraphAlignment.LEFT);
                                } else {
                                    // 图片无法加载时只输出错误信息
                                    builder.write(ResManager.loadKDString("[无法加载图片: %1$s]", "MarkdownToWordUtils_auto_6", "ai-gai-core", imageUrl));
                                    // A visible placeholder is also written into the document, so
                                    // the missing image shows in the output and not only in the
                                    // log.
                                    System.err.println(ResManager.loadKDString("无法加载图片: %1$s, 错误: %2$s", "MarkdownToWordUtils_auto_7", "ai-gai-core", imageUrl, e.getMessage()));
                                }
                            } catch (Exception ex) {
                                builder.write(ResManager.loadKDString("[无法加载图片: %1$s]", "MarkdownToWordUtils_auto_9", "ai-gai-core", imageUrl));
                                System.err.println(ResManager.loadKDString("加载图片失败: %1$s, 错误: %2$s", "MarkdownToWordUtils_auto_10", "ai-gai-core", imageUrl, ex.getMessage()));
                            }
                        }
                        // Ends the image paragraph whether the image was inserted or replaced by
                        // the placeholder.
                        builder.writeln();
                    } else {
                        // 处理普通文本中的格式（包括粗体）
                        insertFormattedText(builder, line);
                        builder.writeln();
                    }
                } else {
                    // 处理普通文本中的格式（包括粗体）
                    insertFormattedText(builder, line);
                    builder.writeln();
                }
            } else {
                // 处理普通文本中的格式
                insertFormattedText(builder, line);
                builder.writeln();
            }
        }

        // 检查是否在列表项内
        if (builder.getListFormat().isListItem()) {
            // 判断当前行和下一行，决定是否结束列表
            if (nextLine == null || !nextLine.trim().startsWith("- ")) {
                // Runs after every kind of line: while the builder is in a list and the next line
                // is not a "- " item, numbering is removed so that the following paragraphs are
                // plain. A blank line between items therefore ends the list, and the next item
                // starts a new one.
                builder.getListFormat().removeNumbers();
            }
        }
    }

    /**
     * 解析表格行
     *
     * @param line 表格行文本
     * @return 单元格文本数组
     */
    private static String[] parseTableRow(String line) {
        // Example: "| a | b |" is trimmed, loses one outer pipe at each end to give " a | b ",
        // splits into " a " and " b " and returns ["a", "b"]. A row without outer pipes, such as
        // "a | b", gives the same result.
        String trimmedLine = line.trim();

        // 删除开头和结尾的 |
        if (trimmedLine.startsWith("|")) {
            trimmedLine = trimmedLine.substring(1);
        }
        if (trimmedLine.endsWith("|")) {
            trimmedLine = trimmedLine.substring(0, trimmedLine.length() - 1);
        }

        // 分割单元格
        String[] cells = trimmedLine.split("\\|");
        // String.split drops trailing empty strings, so "|a||" yields just ["a"], while an empty
        // middle cell, as in "a||b", stays as "".
        for (int i = 0; i < cells.length; i++) {
            cells[i] = cells[i].trim();
        }

        return cells;
    }

    /**
     * 创建 Word 表格
     *
     * @param builder 文档构建器
     * @param rows 表格行数据
     * @param hasHeader 是否有表头
     */
    private static void createWordTable(DocumentBuilder builder, List<String[]> rows, boolean hasHeader) throws Exception {
        if (rows.isEmpty()) {
            return;
        }

        // 确保表格前有空行
        builder.writeln();

        int rowCount = rows.size();
        int colCount = 0;

        // 计算最大列数
        for (String[] row : rows) {
            // colCount is taken over all rows before filtering, so every output row has the same
            // width: rows of 3, 2 and 3 cells give a 3-column table whose second row gets one
            // empty cell.
            colCount = Math.max(colCount, row.length);
        }

        // 检查并过滤掉表头分隔行（|----------|-------|------------| 这样的行）
        List<String[]> actualRows = new ArrayList<>();
        for (String[] row : rows) {
            boolean isHeaderSeparator = true;
            for (String cell : row) {
                // A row counts as a separator when every cell is empty after whitespace and dashes
                // are removed, so a row of blank cells or of lone '-' cells is dropped too; colons
                // are not removed, so ":--" counts as content here.
                if (!cell.trim().replaceAll("[\\s-]", "").isEmpty()) {
                    isHeaderSeparator = false;
                    break;
                }
            }

            // 如果不是分隔行，添加到实际行列表
            if (!isHeaderSeparator) {
                actualRows.add(row);
            }
        }

        // 如果过滤后没有数据行，直接返回
        if (actualRows.isEmpty()) {
            // When every row was filtered out, no table and no trailing blank line are written,
            // but the blank paragraph written above remains.
            return;
        }

        // 开始插入表格
        builder.startTable();

        // 设置单元格宽度
        builder.getCellFormat().setWidth(0);

        // 先插入表头（如果有）
        if (!actualRows.isEmpty()) {
            // The first remaining row is always styled as the header: bold, shaded and centred.
            String[] headerRow = actualRows.get(0);
            for (int j = 0; j < colCount; j++) {
                // Cells past the end of a short row are filled with "" so every row has colCount
                // cells.
                String cellText = (j < headerRow.length) ? headerRow[j] : "";
                builder.insertCell();
                // 加粗表头文字
                builder.getFont().setBold(true);
                // 设置灰色背景
                java.awt.Color headerBgColor = new java.awt.Color(248, 249, 250);
                // The shading is set on the builder's cell format, which carries over to the cells
                // inserted after it; the data rows clear it for that reason.
                builder.getCellFormat().getShading().setBackgroundPatternColor(headerBgColor);
                // 设置文本对齐方式为水平居中
                builder.getParagraphFormat().setAlignment(ParagraphAlignment.CENTER);
                // 处理表头文本（可能包含格式）
                insertFormattedText(builder, cellText);
                // 重置字体加粗
                builder.getFont().setBold(false);
            }
            // 结束行
            builder.endRow();
        }

        // 插入数据行（跳过表头）
        for (int i = 1; i < actualRows.size(); i++) {
            String[] rowData = actualRows.get(i);
            for (int j = 0; j < colCount; j++) {
                String cellText = (j < rowData.length) ? rowData[j] : "";
                // Data rows start at index 1 because index 0 was written as the header; each cell
                // clears the shading inherited from the header cells and is centred like them.
                builder.insertCell();
                // 设置普通单元格居中对齐
                builder.getParagraphFormat().setAlignment(ParagraphAlignment.CENTER);
                // 清除单元格底纹
                builder.getCellFormat().getShading().clearFormatting();
                // 处理单元格文本（可能包含格式）
                insertFormattedText(builder, cellText);
            }
            // 结束行
            builder.endRow();
        }

        // 结束表格
        builder.endTable();

        // 获取刚创建的表格并设置自动调整
        Table table = (Table)builder.getCurrentParagraph().getPreviousSibling();
        // After endTable, the builder stands in the paragraph just after the table, so that
        // paragraph's previous sibling is the new table; autofit then sizes the columns to their
        // content.
        if (table != null) {
            // 设置表格自动调整为适应内容
            table.autoFit(AutoFitBehavior.AUTO_FIT_TO_CONTENTS);
        }

        // 表格后添加空行
        builder.writeln();
    }

    /**
     * 处理文本中的格式，包括粗体和上标
     * 
     * @param builder Word文档构建器
     * @param text 需要处理的文本
     */
    private static void insertFormattedText(DocumentBuilder builder, String text) throws Exception {
        // 检查是否包含上标标记
        if (text.contains("<sup>")) {
            // 使用正则表达式查找上标标记
            Pattern supPattern = Pattern.compile("<sup>(.*?)</sup>");
            // The non-greedy match pairs each <sup> with the nearest </sup>: "E=mc<sup>2</sup>
            // **x**" writes "E=mc", then "2" as superscript, then hands " **x**" to
            // insertBoldText. An unmatched <sup> finds nothing, so the whole text is written as
            // remaining text with the tag left literal.
            Matcher matcher = supPattern.matcher(text);

            int lastEnd = 0;
            while (matcher.find()) {
                // 添加上标前的文本
                if (matcher.start() > lastEnd) {
                    // Each plain segment between matches is checked for ** on its own, so a bold
                    // span cannot reach across a <sup> tag.
                    String beforeSup = text.substring(lastEnd, matcher.start());
                    // 处理上标前文本中的粗体
                    if (beforeSup.contains("**")) {
                        insertBoldText(builder, beforeSup);
                    } else {
                        builder.write(beforeSup);
                    }
                }

                // 设置上标格式
                builder.getFont().setSuperscript(true);

                // 处理上标内容（可能包含粗体）
                String supText = matcher.group(1);
                if (supText.contains("**")) {
                    // insertBoldText resets bold but not superscript, so bold text inside <sup>
                    // stays superscript until the flag is cleared below.
                    insertBoldText(builder, supText);
                } else {
                    builder.write(supText);
                }

                // 重置上标格式
                builder.getFont().setSuperscript(false);

                lastEnd = matcher.end();
            }

            // 添加剩余的文本
            if (lastEnd < text.length()) {
                // Text after the last </sup> is handled the same way as the text before each tag.
                String remainingText = text.substring(lastEnd);
                if (remainingText.contains("**")) {
                    insertBoldText(builder, remainingText);
                } else {
                    builder.write(remainingText);
                }
            }
        } else if (text.contains("**")) {
            // 直接处理粗体
            insertBoldText(builder, text);
        } else {
            // 普通文本
            builder.write(text);
        }
    }

    /**
     * 插入带有粗体格式的文本
     * 
     * @param builder Word文档构建器
     * @param text 需要处理粗体的文本
     */
    private static void insertBoldText(DocumentBuilder builder, String text) throws Exception {
        // 使用正则表达式查找粗体标记
        Pattern boldPattern = Pattern.compile("\\*\\*([^*]+)\\*\\*");
        // Bold content may not contain '*', so "a **b** c" writes "a ", then a bold "b", then "
        // c", while "**a*b**" and an unclosed "**x" are written as literal text.
        Matcher matcher = boldPattern.matcher(text);

        int lastEnd = 0;
        // Bold is switched off after every span, which also clears any bold the caller set
        // beforehand, such as for a table header cell, so text after the first span in that cell
        // is written plain.
        while (matcher.find()) {
            // 添加粗体前的文本
            if (matcher.start() > lastEnd) {
                builder.write(text.substring(lastEnd, matcher.start()));
            }

            // 设置粗体格式
            builder.getFont().setBold(true);

            // 添加粗体内容
            builder.write(matcher.group(1));

            // 重置粗体格式
            builder.getFont().setBold(false);

            lastEnd = matcher.end();
        }

        // 添加剩余的文本
        if (lastEnd < text.length()) {
            // Text after the last span, or the whole text when nothing matched, is written with
            // the builder's current formatting.
            builder.write(text.substring(lastEnd));
        }
    }
}
