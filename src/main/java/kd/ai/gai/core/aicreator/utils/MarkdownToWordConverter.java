/*
 * Converts Markdown text into a saved .docx document with Aspose.Words, styled from a DocConfig
 * built from JSON. DocConfig.parseFromJson fills the nested config holders. convertMarkdownToWord
 * then applies heading, body and TOC styles and builds the header and footer. It streams the
 * Markdown line by line through parseMarkdownContent and processLine into one shared
 * DocumentBuilder, updates fields so a table of contents gets its entries, adds the watermark and
 * saves. Table rows are buffered across lines and written as a whole, while list, bold, italic and
 * alignment state lives on the builder, so each writer resets what it turns on.
 */
package kd.ai.gai.core.aicreator.utils;

import com.alibaba.fastjson.JSONObject;
import com.aspose.words.AutoFitBehavior;
import com.aspose.words.BreakType;
import com.aspose.words.ControlChar;
import com.aspose.words.Document;
import com.aspose.words.DocumentBuilder;
import com.aspose.words.Font;
import com.aspose.words.HeaderFooter;
import com.aspose.words.HeaderFooterType;
import com.aspose.words.LineSpacingRule;
import com.aspose.words.Paragraph;
import com.aspose.words.ParagraphAlignment;
import com.aspose.words.Run;
import com.aspose.words.Section;
import com.aspose.words.Shape;
import com.aspose.words.Style;
import com.aspose.words.StyleIdentifier;
import com.aspose.words.StyleType;
import com.aspose.words.Table;
import com.aspose.words.TextWatermarkOptions;

import java.awt.Color;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.ai.gai.core.enuz.agent.ParamConfigEnum;
import kd.ai.gai.core.service.config.GaiParamConfigService;
import kd.ai.gai.core.util.NetUtils;
import kd.bos.dataentity.resource.ResManager;

/**
 * Markdown到Word转换器类
 *
 * 负责：
 * 1. Markdown到Word的转换
 * 2. 解析Markdown内容并应用格式
 * 3. 转换标题、段落、表格和图片
 * 4. 管理Word文档加载和格式化
 */
public class MarkdownToWordConverter {

  // AI模型在某些场景下会生成目录占位符，解析时按段落 TOC 域渲染
  private static final String TOC_PLACEHOLDER = "[gaitoc]";
  /** AI 生成的手动分页符占位，解析时渲染为分页符 */
  private static final String PAGE_BREAK_PLACEHOLDER = "[gaipagebreak]";

  /**
   * 页眉/页脚配置类
   */
  public static class HeaderFooterConfig {
    /**
     * May hold \r\n, \r or \n line breaks; insertFormattedTextWithNewlines writes each line as its
     * own run, with a line break between runs, all inside one paragraph.
     */
    private String text;
    /**
     * Null leaves the runs with the font they inherit, because the name is only set when non-null.
     */
    private String fontFamily;
    /**
     * Size in points, passed unchanged to each run's font.
     */
    private float fontSize = 12.0f;
    private Color color = Color.BLACK;
    private boolean bold = false;
    /**
     * Holds a ParagraphAlignment constant; setAlign and setAlignment both write this one field,
     * and the JSON parser maps only "left" and "right", so anything else stays centered.
     */
    private int align = ParagraphAlignment.CENTER;
    /**
     * Used only when imageInputStream is null; setHeader and setFooter strip one leading and one
     * trailing backtick and run NetUtils.checkUrlAccess before opening it.
     */
    private String imageUrl;
    /**
     * Takes precedence over imageUrl and is handed straight to insertImage; nothing in this class
     * closes it.
     */
    private java.io.InputStream imageInputStream;
    /**
     * Width and height are applied to the inserted shape only when non-null, so a null value keeps
     * the image's own size on that axis.
     */
    private Integer imageWidth;
    private Integer imageHeight;
    // 是否显示页码
    private boolean showPage = false;

    // Getters and Setters
    public String getText()             {return text;}
    public void setText(String text)    {this.text = text;}
    public String getFontFamily()       {return fontFamily;}
    public void setFontFamily(String f) {this.fontFamily = f;}
    public float getFontSize()          {return fontSize;}
    public void setFontSize(float s)    {this.fontSize = s;}
    public Color getColor()             {return color;}
    public void setColor(Color c)       {this.color = c;}
    public boolean isBold()             {return bold;}
    public void setBold(boolean b)      {this.bold = b;}
    public boolean isShowPage()         {return showPage;}
    public void setShowPage(boolean s)  {this.showPage = s;}

    // 对齐方式
    public void setAlign(int align) {this.align = align;}
    public int getAlign()           {return align;}
    public int getAlignment()       {return align;}
    public void setAlignment(int a) {this.align = a;}

    // 图片
    public String getImageUrl()                    {return imageUrl;}
    public void setImageUrl(String u)              {this.imageUrl = u;}
    public java.io.InputStream getImageInputStream() {return imageInputStream;}
    public void setImageInputStream(java.io.InputStream i) {this.imageInputStream = i;}
    public Integer getImageWidth()                 {return imageWidth;}
    public void setImageWidth(Integer w)           {this.imageWidth = w;}
    public Integer getImageHeight()                {return imageHeight;}
    public void setImageHeight(Integer h)          {this.imageHeight = h;}
  }

  /**
   * 水印配置类
   */
  public static class WatermarkConfig {
    private String text;
    /**
     * Defaults give a large light-grey text watermark when the JSON supplies only the text.
     */
    private String fontFamily = "微软雅黑";
    private float fontSize = 40.0f;
    /**
     * Light grey with all three channels at 220.
     */
    private Color color = new Color(220, 220, 220);
    private boolean bold = false;
    private float opacity = 0.2f;
    private float rotation = -40.0f;

    // Getters and Setters
    public String getText()            {return text;}
    public void setText(String t)      {this.text = t;}
    public String getFontFamily()      {return fontFamily;}
    public void setFontFamily(String f){this.fontFamily = f;}
    public float getFontSize()         {return fontSize;}
    public void setFontSize(float s)   {this.fontSize = s;}
    public Color getColor()            {return color;}
    public void setColor(Color c)      {this.color = c;}
    public boolean isBold()            {return bold;}
    public void setBold(boolean b)     {this.bold = b;}
    public float getOpacity()          {return opacity;}
    public void setOpacity(float o)    {this.opacity = o;}
    public float getRotation()         {return rotation;}
    public void setRotation(float r)   {this.rotation = r;}
  }

  /**
   * 样式项配置类
   */
  public static class StyleItemConfig {
    private String fontFamily;
    /**
     * applyStyle always writes size and color, so a style entry that omits them still resets the
     * style to 12 pt black.
     */
    private float fontSize = 12.0f;
    private Color color = Color.BLACK;
    private boolean bold = false;
    private boolean italic = false;
    /**
     * A multiple of a single line; applyStyle and the TOC loop leave the style's spacing untouched
     * when this is zero or negative.
     */
    private float lineSpacing = 1.0f;

    // Getters and Setters
    public String getFontFamily()       {return fontFamily;}
    public void setFontFamily(String f) {this.fontFamily = f;}
    public float getFontSize()          {return fontSize;}
    public void setFontSize(float s)    {this.fontSize = s;}
    public Color getColor()             {return color;}
    public void setColor(Color c)       {this.color = c;}
    public boolean isBold()             {return bold;}
    public void setBold(boolean b)      {this.bold = b;}
    public boolean isItalic()           {return italic;}
    public void setItalic(boolean i)    {this.italic = i;}
    public float getLineSpacing()       {return lineSpacing;}
    public void setLineSpacing(float l) {this.lineSpacing = l;}
  }

  /**
   * 文档配置类，包含所有样式项和页眉页脚配置
   */
  public static class DocConfig {
    /**
     * Each entry stays null when its JSON key is absent or null, and applyStyle then leaves that
     * Word style as Aspose defines it.
     */
    private StyleItemConfig heading1;
    private StyleItemConfig heading2;
    private StyleItemConfig heading3;
    private StyleItemConfig heading4;
    private StyleItemConfig heading5;
    private StyleItemConfig heading6;
    private StyleItemConfig paragraph;
    /**
     * A null header or footer means setHeader or setFooter is never called, so the document keeps
     * an empty one.
     */
    private HeaderFooterConfig header;
    private HeaderFooterConfig footer;
    private WatermarkConfig watermark;
    /**
     * When set, it is copied onto the built-in TOC 1 to TOC 6 styles that the TOC field uses for
     * its entries.
     */
    private StyleItemConfig toc;

    // Getters and Setters
    public StyleItemConfig getHeading1() {return heading1;}
    public void setHeading1(StyleItemConfig h) {this.heading1 = h;}
    public StyleItemConfig getHeading2() {return heading2;}
    public void setHeading2(StyleItemConfig h) {this.heading2 = h;}
    public StyleItemConfig getHeading3() {return heading3;}
    public void setHeading3(StyleItemConfig h) {this.heading3 = h;}
    public StyleItemConfig getHeading4() {return heading4;}
    public void setHeading4(StyleItemConfig h) {this.heading4 = h;}
    public StyleItemConfig getHeading5() {return heading5;}
    public void setHeading5(StyleItemConfig h) {this.heading5 = h;}
    public StyleItemConfig getHeading6() {return heading6;}
    public void setHeading6(StyleItemConfig h) {this.heading6 = h;}
    public StyleItemConfig getParagraph() {return paragraph;}
    public void setParagraph(StyleItemConfig p) {this.paragraph = p;}
    public HeaderFooterConfig getHeader() {return header;}
    public void setHeader(HeaderFooterConfig h) {this.header = h;}
    public HeaderFooterConfig getFooter() {return footer;}
    public void setFooter(HeaderFooterConfig f) {this.footer = f;}
    public WatermarkConfig getWatermark() {return watermark;}
    public void setWatermark(WatermarkConfig w) {this.watermark = w;}
    public StyleItemConfig getToc() {return toc;}
    public void setToc(StyleItemConfig toc) {this.toc = toc;}

    /**
     * 从JSON字符串解析DocConfig
     */
    public static DocConfig parseFromJson(String json) {
      DocConfig config = new DocConfig();

      // Null or blank input gives a config whose every member is null, so only the default Word
      // styles and no header, footer or watermark are used.
      if (json == null || json.trim().isEmpty()) {
        // 返回默认配置
        return config;
      }

      try {
        // Any exception below is caught, so a failure midway returns the members already parsed
        // plus nulls for the rest.
        JSONObject jsonObj = JSONObject.parseObject(json);

        // 解析各级标题配置
        config.heading1 = parseStyleItemConfig(jsonObj, "heading1");
        config.heading2 = parseStyleItemConfig(jsonObj, "heading2");
        config.heading3 = parseStyleItemConfig(jsonObj, "heading3");
        config.heading4 = parseStyleItemConfig(jsonObj, "heading4");
        config.heading5 = parseStyleItemConfig(jsonObj, "heading5");
        config.heading6 = parseStyleItemConfig(jsonObj, "heading6");

        // 解析正文段落配置
        config.paragraph = parseStyleItemConfig(jsonObj, "paragraph");

        // 解析页眉页脚配置
        if (jsonObj.containsKey("header")) {
          config.header = parseHeaderFooterConfig(jsonObj.getJSONObject("header"));
        }
        if (jsonObj.containsKey("footer")) {
          config.footer = parseHeaderFooterConfig(jsonObj.getJSONObject("footer"));
        }

        // 解析水印配置
        if (jsonObj.containsKey("watermark")) {
          config.watermark = parseWatermarkConfig(jsonObj.getJSONObject("watermark"));
        }

        config.toc = parseStyleItemConfig(jsonObj, "toc");
      } catch (Exception e) {
        // 解析失败时使用默认配置
        System.err.println(ResManager.loadKDString("解析JSON文档配置失败: %1$s", "MarkdownToWordConverter_16",
                "ai-gai-core", e.getMessage()));
      }

      return config;
    }

    /**
     * Builds one StyleItemConfig from the object under jsonKey, returning null when the key is
     * missing or maps to JSON null so applyStyle can skip it.
     */
    private static StyleItemConfig parseStyleItemConfig(JSONObject jsonObj, String jsonKey) {
      if (!jsonObj.containsKey(jsonKey)) {
        return null;
      }

      JSONObject styleObj = jsonObj.getJSONObject(jsonKey);
      if (styleObj == null) {
        return null;
      }

      StyleItemConfig config = new StyleItemConfig();

      // 字体族
      if (styleObj.containsKey("fontFamily")) {
        config.setFontFamily(styleObj.getString("fontFamily"));
      }

      // 字体大小
      if (styleObj.containsKey("fontSize")) {
        try {
          if (styleObj.containsKey("fontSize")) {
            Object fontSizeObj = styleObj.get("fontSize");
            // A non-numeric value such as the string "14" is not converted and yields 12.
            float fontSize = 12.0f;
            if (fontSizeObj instanceof Number) {
              fontSize = ((Number) fontSizeObj).floatValue();
            }
            config.setFontSize(fontSize);
          }
        } catch (NumberFormatException e) {
          // 无法解析时保持默认值
        }
      }

      // 字体颜色
      if (styleObj.containsKey("color")) {
        String colorStr = styleObj.getString("color");
        if (colorStr != null && !colorStr.isEmpty()) {
          // An empty color string keeps the default black instead of calling parseColor.
          config.setColor(parseColor(colorStr));
        }
      }

      // 加粗
      if (styleObj.containsKey("bold")) {
        // fastjson's getBooleanValue returns false for a null value.
        config.setBold(styleObj.getBooleanValue("bold"));
      }

      // 斜体
      if (styleObj.containsKey("italic")) {
        config.setItalic(styleObj.getBooleanValue("italic"));
      }

      // 行距
      if (styleObj.containsKey("lineSpacing")) {
        try {
          Object lsObj = styleObj.get("lineSpacing");
          if (lsObj instanceof Number) {
            config.setLineSpacing(((Number) lsObj).floatValue());
          }
        } catch (NumberFormatException e) {
          // 无法解析时保持默认值
        }
      }

      return config;
    }

    /**
     * Accepts "#rrggbb" through Color.decode and "rgb(r, g, b)"; any other form returns black.
     */
    private static Color parseColor(String colorValue) {
      try {
        // 支持多种颜色格式
        if (colorValue.startsWith("#")) {
          return Color.decode(colorValue);
        } else if (colorValue.startsWith("rgb")) {
          // 解析rgb(r,g,b)格式
          Pattern rgbPattern = Pattern.compile("rgb\\((\\d+),\\s*(\\d+),\\s*(\\d+)\\)");
          Matcher matcher = rgbPattern.matcher(colorValue);
          // For "rgb(255, 128, 0)" the groups are 255, 128 and 0; whitespace is allowed only after
          // the commas, and a channel above 255 makes the Color constructor throw, which the catch
          // turns into black.
          if (matcher.find()) {
            int r = Integer.parseInt(matcher.group(1));
            int g = Integer.parseInt(matcher.group(2));
            int b = Integer.parseInt(matcher.group(3));
            return new Color(r, g, b);
          }
        }
      } catch (Exception e) {
        // 颜色解析失败时返回默认黑色
      }

      // Reached for unmatched formats and after any exception, including a null input, which fails
      // inside the try.
      return Color.BLACK;
    }

    /**
     * Builds a HeaderFooterConfig from an already extracted object; fields absent from the JSON
     * keep the class defaults (12 pt, black, centered, no page number).
     */
    private static HeaderFooterConfig parseHeaderFooterConfig(JSONObject jsonObj) {
      if (jsonObj == null) {
        return null;
      }

      HeaderFooterConfig config = new HeaderFooterConfig();

      // 文本内容（支持\n换行符）
      if (jsonObj.containsKey("text")) {
        config.setText(jsonObj.getString("text"));
      }

      // 字体族
      if (jsonObj.containsKey("fontFamily")) {
        config.setFontFamily(jsonObj.getString("fontFamily"));
      }

      // 字体大小
      if (jsonObj.containsKey("fontSize")) {
        try {
          Object fontSizeObj = jsonObj.get("fontSize");
          float fontSize = 12.0f;
          if (fontSizeObj instanceof Number) {
            fontSize = ((Number) fontSizeObj).floatValue();
          }
          config.setFontSize(fontSize);
        } catch (NumberFormatException e) {
          // 无法解析时保持默认值
        }
      }

      // 字体颜色
      if (jsonObj.containsKey("color")) {
        // Unlike parseStyleItemConfig there is no empty-string check here; parseColor returns
        // black for empty or null.
        config.setColor(parseColor(jsonObj.getString("color")));
      }

      // 加粗
      if (jsonObj.containsKey("bold")) {
        config.setBold(jsonObj.getBooleanValue("bold"));
      }

      // 对齐方式（left, center, right）
      if (jsonObj.containsKey("align")) {
        String alignStr = jsonObj.getString("align");
        // Starts from center so any value other than "left" or "right", compared without case,
        // yields center.
        int align = ParagraphAlignment.CENTER;
        if ("left".equalsIgnoreCase(alignStr)) {
          align = ParagraphAlignment.LEFT;
        } else if ("right".equalsIgnoreCase(alignStr)) {
          align = ParagraphAlignment.RIGHT;
        }
        config.setAlign(align);
      }

      // 图片URL
      if (jsonObj.containsKey("imageUrl")) {
        config.setImageUrl(jsonObj.getString("imageUrl"));
      }

      // 图片宽度
      if (jsonObj.containsKey("imageWidth")) {
        config.setImageWidth(jsonObj.getInteger("imageWidth"));
      }

      // 图片高度
      if (jsonObj.containsKey("imageHeight")) {
        config.setImageHeight(jsonObj.getInteger("imageHeight"));
      }

      // 是否显示页码
      if (jsonObj.containsKey("showPage")) {
        // Read as a Boolean object and unboxed by the setter.
        config.setShowPage(jsonObj.getBoolean("showPage"));
      }

      return config;
    }

    /**
     * Builds a WatermarkConfig; keys that are present override the defaults declared on the class.
     */
    private static WatermarkConfig parseWatermarkConfig(JSONObject jsonObj) {
      if (jsonObj == null) {
        return null;
      }

      WatermarkConfig config = new WatermarkConfig();

      // 水印文本
      if (jsonObj.containsKey("text")) {
        config.setText(jsonObj.getString("text"));
      }

      // 字体族
      if (jsonObj.containsKey("fontFamily")) {
        config.setFontFamily(jsonObj.getString("fontFamily"));
      }

      // 字体大小
      if (jsonObj.containsKey("fontSize")) {
        try {
          Object fontSizeObj = jsonObj.get("fontSize");
          // The fallback here is the watermark default of 40, not 12.
          float fontSize = 40.0f;
          if (fontSizeObj instanceof Number) {
            fontSize = ((Number) fontSizeObj).floatValue();
          }
          config.setFontSize(fontSize);
        } catch (NumberFormatException e) {
          // 无法解析时保持默认值
        }
      }

      // 颜色
      if (jsonObj.containsKey("color")) {
        config.setColor(parseColor(jsonObj.getString("color")));
      }

      // 加粗
      if (jsonObj.containsKey("bold")) {
        config.setBold(jsonObj.getBooleanValue("bold"));
      }

      // 透明度
      if (jsonObj.containsKey("opacity")) {
        config.setOpacity(jsonObj.getFloat("opacity"));
      }

      // 旋转角度
      if (jsonObj.containsKey("rotation")) {
        config.setRotation(jsonObj.getFloat("rotation"));
      }

      return config;
    }
  }

  /**
   * 将Markdown文本转换为Word文档。
   *
   * @param markdownText Markdown内容
   * @param outputPath   保存Word文档的输出路径
   * @param docConfig    文档配置（样式、页眉页脚、水印等）
   * @return 生成的Word文档路径
   * @throws Exception 如果在转换或文件保存过程中发生错误
   */
  public static String convertMarkdownToWord(String markdownText, String outputPath, DocConfig docConfig) throws Exception {
    // The path is checked before any Aspose objects are created, so a blank path fails without
    // doing any work.
    if (outputPath == null || outputPath.trim().isEmpty()) {
      throw new IllegalArgumentException(ResManager.loadKDString("输出路径不能为空", "MarkdownToWordConverter_2", "ai-gai-core"));
    }

    // A new Document has one section, and the builder's cursor starts at the end of its body.
    Document doc = new Document();
    DocumentBuilder builder = new DocumentBuilder(doc);

    try {
      // 应用文档样式（标题、正文）
      applyStyles(doc, docConfig);

      // 设置页眉
      if (docConfig.getHeader() != null) {
        // docConfig must be non-null here, because applyStyles accepts null but this lookup
        // dereferences it. The header is built over the sections that exist now, before any
        // content is written.
        setHeader(doc, docConfig.getHeader());
      }

      // 设置页脚
      if (docConfig.getFooter() != null) {
        // The footer's own showPage flag decides whether a PAGE field is added.
        boolean showPageNumbers = docConfig.getFooter().isShowPage();
        setFooter(doc, docConfig.getFooter(), showPageNumbers);
      }

      // Content goes through the main builder; header and footer use builders of their own, so the
      // main cursor stays in the body.
      parseMarkdownContent(builder, markdownText, docConfig);

      // 文档内容全部生成完成后再刷新域字段，
      // 这样 TOC 才能基于已创建的 Heading 段落自动收集目录条目
      doc.updateFields();

      // 应用水印
      WatermarkConfig watermarkConfig = docConfig.getWatermark();
      // Runs after updateFields and only for non-blank text, so a whitespace-only watermark text
      // adds nothing.
      if (watermarkConfig != null && watermarkConfig.getText() != null && !watermarkConfig.getText().trim().isEmpty()) {
        setWatermark(doc, watermarkConfig);
      }

      // The suffix check is case-sensitive: "report" becomes "report.docx", and "a.DOCX" becomes
      // "a.DOCX.docx".
      String finalOutputPath = outputPath.endsWith(".docx") ? outputPath : outputPath + ".docx";

      // 保存文档
      doc.save(finalOutputPath);
      return finalOutputPath;
    } catch (Exception e) {
      // The error is logged and rethrown unchanged, so callers still see the original exception.
      System.err.println(ResManager.loadKDString("转换Markdown到Word时出错: %1$s", "MarkdownToWordConverter_17", "ai-gai-core", e.getMessage()));
      e.printStackTrace();
      throw e;
    }
  }

  /**
   * 解析Markdown内容并用格式化文本填充DocumentBuilder。
   *
   * @param builder      用于操作文档的DocumentBuilder
   * @param markdownText 要解析的Markdown内容
   * @throws Exception 如果解析失败
   */
  private static void parseMarkdownContent(DocumentBuilder builder, String markdownText) throws Exception {
    // Passes a null config; the centering flag is still read from the parameter service.
    parseMarkdownContent(builder, markdownText, null);
  }

  /**
   * 解析Markdown内容并用格式化文本填充DocumentBuilder（带文档配置）。
   *
   * @param builder      用于操作文档的DocumentBuilder
   * @param markdownText 要解析的Markdown内容
   * @param docConfig    文档配置（标题样式等），可为null
   * @throws Exception 如果解析失败
   */
  private static void parseMarkdownContent(DocumentBuilder builder, String markdownText, DocConfig docConfig) throws Exception {
    // Null or blank Markdown leaves the document body empty, yet header, footer and watermark are
    // still applied.
    if (markdownText == null || markdownText.trim().isEmpty()) {
      return;
    }

    // Splits on \n or \r\n; a lone \r stays inside a line.
    String[] lines = markdownText.split("\r?\n");
    boolean inTable = false;
    // Rows of the table being collected; index 0 is always the header row, added when the table
    // starts.
    List<String[]> tableRows = new ArrayList<>();

    // 文章第一个#标题居中：默认不启用，由参数配置项控制（true 时才启用）
    String h1CenterEnable = GaiParamConfigService.getConfigValue(
            ParamConfigEnum.MD_FIRST_H1_CENTER_ENABLE.getId(), "false");
    // Only the value "true", in any case and with surrounding spaces trimmed, turns centering on.
    boolean h1CenterEnabled = "true".equalsIgnoreCase(h1CenterEnable.trim());
    // A one-element array so processLine can flip it across calls; it starts true when centering
    // is off, so no heading is ever centered.
    boolean[] firstH1Done = {!h1CenterEnabled};

    for (int i = 0; i < lines.length; i++) {
      String line = lines[i];
      // One-line lookahead used to detect both the start and the end of a table.
      String nextLine = (i < lines.length - 1) ? lines[i + 1] : null;

      // Inside a table, every line that is not a separator becomes a row until a line without a
      // pipe is reached.
      if (inTable) {
        // 表格内确保列表状态被重置
        if (builder.getListFormat().isListItem()) {
          // Numbering left from a list just before the table would otherwise carry into the cells.
          builder.getListFormat().removeNumbers(); // 退出列表状态
        }
        // 检查当前行是否是Markdown表格的分隔符（如 | --- | --- | 或 |-----|-----|）
        // 确保只包含 |、-、: 和空白，并且至少有3个横线
        boolean isHeaderSeparator = line.trim().replaceAll("[\\s|:\\-]", "").isEmpty() && // 主要是 | 和 -
                line.trim().replaceAll("[^\\-]", "").length() >= 3; // 至少3个横线

        // 跳过识别出的表头分隔符行，不将其作为实际数据行插入
        if (!isHeaderSeparator) {
          // Cells are kept as raw Markdown; bold and italic inside them are parsed later in
          // createWordTable.
          String[] rowData = parseTableRow(line);
          tableRows.add(rowData);
        }

        // 判断表格是否结束：当前行或下一行不含 |
        boolean isEndOfTable = !line.trim().contains("|") || (nextLine != null && !nextLine.trim().contains("|"));

        // A table ends when this line has no pipe or the next one has none; for "|a|b|",
        // "|---|---|", "|1|2|", "text", the row "1|2" is added and the table is written before
        // "text" is read.
        if (isEndOfTable) {
          createWordTable(builder, tableRows);
          inTable = false;
          tableRows.clear();

          // 当前行不是表格行时按普通行处理
          if (!line.trim().contains("|")) {
            // The line that ends a table by lacking a pipe is still rendered normally instead of
            // being dropped.
            processLine(builder, line, nextLine, docConfig, firstH1Done);
          }
          continue;
        }
      } else {
        // 不在表格中
        if (line.trim().contains("|") && nextLine != null && nextLine.trim().contains("|")) {
          // 下一行为分隔符时开始表格
          boolean isHeaderSeparator = nextLine.trim().replaceAll("[\\s|:\\-]", "").isEmpty() && nextLine.trim().replaceAll("[^\\-]", "").length() >= 3;
          // A table starts only when the next line is a separator: after removing spaces, pipes,
          // colons and dashes nothing may remain, and at least three dashes are needed, so
          // "|---|---|" qualifies and "| - | - |" does not.
          if (isHeaderSeparator) {
            inTable = true;
            // The separator line itself is skipped on the next pass by the isHeaderSeparator
            // check.
            tableRows.add(parseTableRow(line)); // 添加表头行
            continue;
          }
        }
        // 非表格行按普通行处理
        processLine(builder, line, nextLine, docConfig, firstH1Done);
      }
    }

    // 如果文档在表格中结束，确保表格被创建
    if (inTable && !tableRows.isEmpty()) {
      // Covers a table whose last row is the final line, where nextLine is null and the
      // end-of-table check above never fires.
      createWordTable(builder, tableRows);
    }
  }

  /**
   * 处理单个Markdown行并应用适当的格式。
   *
   * @param builder  用于操作文档的DocumentBuilder
   * @param line     要处理的当前行
   * @param nextLine 下一行（用于上下文）
   * @throws Exception 如果无法处理行
   */
  private static void processLine(DocumentBuilder builder, String line, String nextLine) throws Exception {
    // Each call gets a fresh false flag, so a first-level heading passed through this overload is
    // always centered.
    processLine(builder, line, nextLine, null, new boolean[]{false});
  }

  /**
   * 处理单个Markdown行并应用适当的格式（带文档配置）。
   *
   * @param builder   用于操作文档的DocumentBuilder
   * @param line      要处理的当前行
   * @param nextLine  下一行（用于上下文）
   * @param docConfig 文档配置（标题样式等），可为null
   * @throws Exception 如果无法处理行
   */
  private static void processLine(DocumentBuilder builder, String line, String nextLine, DocConfig docConfig) throws Exception {
    // Same fresh flag as the shorter overload; only the five-argument form shares state across
    // lines.
    processLine(builder, line, nextLine, docConfig, new boolean[]{false});
  }

  /**
   * 添加 firstH1Done 状态以保持跨行的状态。
   */
  private static void processLine(DocumentBuilder builder, String line, String nextLine, DocConfig docConfig, boolean[] firstH1Done) throws Exception {
    // Checks run in a fixed order: list exit, blank line, TOC marker, page-break marker, headings,
    // lists, quote, image, then plain paragraph. A line holding both markers is treated as TOC
    // only.
    String trimmedLine = line.trim();

    // 处理列表状态结束
    if (builder.getListFormat().isListItem() && !trimmedLine.startsWith("- ") && !trimmedLine.startsWith("* ") && !trimmedLine.matches("^\\d+\\.\\s+.*")) {
      // Any line that is not a list item, blank lines included, ends the current list before it is
      // written.
      builder.getListFormat().removeNumbers(); // 退出列表状态
    }

    if (trimmedLine.isEmpty()) {
      // Writes an empty paragraph, so blank Markdown lines show up as vertical space in Word.
      builder.writeln(); // 添加空白行，结束之前的任何格式
      return;
    }

    // 处理目录占位符，位于行中间:[gaitoc]
    if (trimmedLine.contains(TOC_PLACEHOLDER)) {
      // Text before and after the marker on the same line is kept, each in its own Normal
      // paragraph around the TOC.
      builder.getParagraphFormat().setStyleName("Normal");
      int idx = trimmedLine.indexOf(TOC_PLACEHOLDER);
      String before = trimmedLine.substring(0, idx).trim();
      String after = trimmedLine.substring(idx + TOC_PLACEHOLDER.length()).trim();

      if (!before.isEmpty()) {
        insertFormattedText(builder, before);
        builder.writeln();
      }
      // 分页 + TOC 域 + 分页
      builder.insertBreak(BreakType.PAGE_BREAK);
      builder.insertField("TOC \\o \"1-6\" \\h \\z \\u", "");
      builder.writeln();
      // The closing page break puts the TOC on a page of its own.
      builder.insertBreak(BreakType.PAGE_BREAK);

      if (!after.isEmpty()) {
        insertFormattedText(builder, after);
        builder.writeln();
      }
      return;
    }

    // AI 生成的手动分页符：[gaipagebreak]
    if (trimmedLine.contains(PAGE_BREAK_PLACEHOLDER)) {
      // Same before/after split as the TOC marker, with a single page break between the parts.
      builder.getParagraphFormat().setStyleName("Normal");
      int idx = trimmedLine.indexOf(PAGE_BREAK_PLACEHOLDER);
      String before = trimmedLine.substring(0, idx).trim();
      String after = trimmedLine.substring(idx + PAGE_BREAK_PLACEHOLDER.length()).trim();
      if (!before.isEmpty()) {
        insertFormattedText(builder, before);
        builder.writeln();
      }
      builder.insertBreak(com.aspose.words.BreakType.PAGE_BREAK);
      if (!after.isEmpty()) {
        insertFormattedText(builder, after);
        builder.writeln();
      }
      return;
    }

    // The prefixes need a space after the hashes, so "#Title" is a paragraph, and a line with
    // seven or more hashes also falls through to a paragraph with the hashes kept as text.
    if (trimmedLine.startsWith("# ")) {
      builder.getParagraphFormat().setStyleName("Heading 1");
      // 文章第一个#标题居中（config参数未启用时不执行）
      if (!firstH1Done[0]) {
        // Only the first first-level heading is centered while the flag is false; later ones are
        // set to left.
        builder.getParagraphFormat().setAlignment(ParagraphAlignment.CENTER);
        firstH1Done[0] = true;
      } else {
        builder.getParagraphFormat().setAlignment(ParagraphAlignment.LEFT);
      }
      builder.writeln(trimmedLine.substring(2).trim());
      // Alignment is set on the builder and would otherwise carry into the paragraphs that follow.
      builder.getParagraphFormat().setAlignment(ParagraphAlignment.LEFT);
      builder.getParagraphFormat().setStyleName("Normal");
    } else if (trimmedLine.startsWith("## ")) {
      // Lower levels switch the style and then restore Normal, so the heading style does not leak
      // into the next line.
      builder.getParagraphFormat().setStyleName("Heading 2");
      builder.writeln(trimmedLine.substring(3).trim());
      builder.getParagraphFormat().setStyleName("Normal");
    } else if (trimmedLine.startsWith("### ")) {
      builder.getParagraphFormat().setStyleName("Heading 3");
      builder.writeln(trimmedLine.substring(4).trim());
      builder.getParagraphFormat().setStyleName("Normal");
    } else if (trimmedLine.startsWith("#### ")) {
      builder.getParagraphFormat().setStyleName("Heading 4");
      builder.writeln(trimmedLine.substring(5).trim());
      builder.getParagraphFormat().setStyleName("Normal");
    } else if (trimmedLine.startsWith("##### ")) {
      builder.getParagraphFormat().setStyleName("Heading 5");
      builder.writeln(trimmedLine.substring(6).trim());
      builder.getParagraphFormat().setStyleName("Normal");
    } else if (trimmedLine.startsWith("###### ")) {
      builder.getParagraphFormat().setStyleName("Heading 6");
      builder.writeln(trimmedLine.substring(7).trim());
      builder.getParagraphFormat().setStyleName("Normal");
    } else if (trimmedLine.startsWith("- ") || trimmedLine.startsWith("* ")) {
      // 处理无序列表
      processList(builder, line, false);
    } else if (trimmedLine.matches("^\\d+\\.\\s+.*")) {
      // 处理有序列表
      processList(builder, line, true);
    } else if (trimmedLine.startsWith("> ")) {
      // Indents both sides by 36 points; the text after "> " is written as is, so ** and * stay
      // literal.
      builder.getParagraphFormat().setStyleName("Normal");
      builder.getParagraphFormat().setLeftIndent(36.0);
      builder.getParagraphFormat().setRightIndent(36.0);
      builder.writeln(trimmedLine.substring(2).trim());
      builder.getParagraphFormat().setLeftIndent(0.0);
      builder.getParagraphFormat().setRightIndent(0.0);
    } else if (trimmedLine.startsWith("!")) {
      // Any line starting with "!" lands here, and one without a valid image link writes nothing.
      processImage(builder, line);
    } else {
      // 常规段落
      builder.getParagraphFormat().setStyleName("Normal");
      try {
        // A failure here is logged and the line ends anyway, so one bad line does not stop the
        // conversion.
        insertFormattedText(builder, trimmedLine);
      } catch (Exception e) {
        // 即使在insertFormattedText内部处理，如果再次失败则回退
        System.err.println(ResManager.loadKDString("处理格式化文本失败: %1$s", "MarkdownToWordConverter_18", "ai-gai-core", e.getMessage()));
      }
      builder.writeln();
    }
  }

  /**
   * 处理Markdown中的列表项（有序和无序）。
   *
   * @param builder DocumentBuilder
   * @param line    当前行
   * @param ordered 是否为有序列表
   * @throws Exception 如果处理失败
   */
  private static void processList(DocumentBuilder builder, String line, boolean ordered) throws Exception {
    // Applies numbering, sets the level from the indentation and writes the item's text as one
    // paragraph.
    builder.getParagraphFormat().setStyleName("Normal");
    int indentLevel = 0;
    String trimmedLine = line.trim();
    // Position of the first non-blank character, which is the width of the leading whitespace; a
    // tab counts as one character.
    int originalIndent = line.indexOf(trimmedLine); // 计算原始缩进

    // Aspose.Words 使用 0 开始级别，每 4 个字符缩进增加一级
    indentLevel = originalIndent / 4;

    // The list kind is fixed by the first item of a run: a numbered item right after bullet items
    // continues the bullet list.
    if (!builder.getListFormat().isListItem()) {
      // 如果当前不处于列表状态，则应用默认列表格式
      if (ordered) {
        builder.getListFormat().applyNumberDefault();
      } else {
        builder.getListFormat().applyBulletDefault();
      }
    }
    // 设置列表级别最大为 8 (Aspose 支持 0-8)
    builder.getListFormat().setListLevelNumber(Math.min(indentLevel, 8));

    // Four leading characters per level, capped at 8: eight spaces give level 2, forty give level
    // 8.
    String content;
    if (ordered) {
      // Removes digits, a dot and exactly one space; "3. Item" becomes "Item".
      content = trimmedLine.replaceFirst("^\\d+\\. ", ""); // 移除序号前缀
    } else {
      // Drops the two-character marker, which processLine has already confirmed is "- " or "* ".
      content = trimmedLine.substring(2); // 移除 "- " 或 "* "
    }
    try {
      insertFormattedText(builder, content);
    } catch (Exception e) {
      System.err.println(ResManager.loadKDString("处理列表项文本失败: %1$s", "MarkdownToWordConverter_19", "ai-gai-core", e.getMessage()));
    }
    // The paragraph break keeps the list formatting on the builder; processLine removes it when a
    // later line is not a list item.
    builder.writeln();
    // 列表状态的结束由下一行的处理逻辑决定
  }


  /**
   * 处理Markdown中的图片。
   *
   * @param builder DocumentBuilder
   * @param line    包含图片语法的行
   * @throws Exception 如果处理失败
   */
  private static void processImage(DocumentBuilder builder, String line) throws Exception {
    // Only the first ![alt](url) on the line is used, and the alt text is ignored.
    Pattern imagePattern = Pattern.compile("!\\[(.*?)\\]\\((.*?)\\)");
    Matcher matcher = imagePattern.matcher(line);
    if (matcher.find()) {
      String imageUrl = matcher.group(2);
      try {
        // URL白名单验证
        NetUtils.checkUrlAccess(imageUrl);

        // The URL is opened only after checkUrlAccess has returned without throwing.
        URL url = new URL(imageUrl);
        // try-with-resources closes the stream after Aspose reads the image.
        try (InputStream inputStream = NetUtils.openWithoutRedirects(url)) {
          builder.insertImage(inputStream);
        }
      } catch (SecurityException e) {
        // URL访问被拒绝
        builder.write("[Image URL access denied: " + imageUrl + "]");
      } catch (Exception e) {
        // Any other failure, such as a malformed URL or unreadable data, is written as visible
        // text instead of stopping the conversion.
        builder.write("[Failed to load image: " + imageUrl + "]");
      }
      // Ends the paragraph holding the image or the message.
      builder.writeln(); // 图片后换行
    }
  }

  /**
   * 将带有 Markdown 语法（粗体、斜体等）的文本插入 Word 文档。
   *
   * @param builder DocumentBuilder 实例
   * @param text    要插入的文本
   * @throws Exception 如果插入失败
   */
  private static void insertFormattedText(DocumentBuilder builder, String text) throws Exception {
    // Scans for the nearest "*" or "**", writes the plain text before it, then renders the marked
    // span by calling itself with bold or italic switched on; "a **b** c" writes "a ", bold "b",
    // then " c".
    int pos = 0;
    int length = text.length();

    while (pos < length) {
      int nextBold = text.indexOf("**", pos);
      int nextItalic = text.indexOf("*", pos); // 注意：这会匹配粗体的第一个星号

      if (nextBold == -1 && nextItalic == -1) { // 无更多格式化
        builder.write(text.substring(pos));
        break;
      }

      // Takes the nearer of the two markers, treating -1 as "not found".
      int nextFormat = Math.min(nextBold != -1 ? nextBold : Integer.MAX_VALUE, nextItalic != -1 ? nextItalic : Integer.MAX_VALUE);

      if (nextFormat > pos) {
        builder.write(text.substring(pos, nextFormat)); // 写入格式化标记前的内容
      }

      // At a "**" both searches return the same index, so bold wins that tie.
      if (nextFormat == nextBold) { // 优先处理粗体
        int endBold = text.indexOf("**", nextBold + 2);
        if (endBold != -1) {
          // The inner text is parsed again, so "**x *y***" nests italic inside bold.
          builder.getFont().setBold(true);
          try {
            insertFormattedText(builder, text.substring(nextBold + 2, endBold)); // 递归处理粗体内部，捕获异常
          } catch (Exception e) {
            System.err.println(ResManager.loadKDString("处理粗体文本失败: %1$s", "MarkdownToWordConverter_21", "ai-gai-core", e.getMessage()));
          }
          // Resets to plain instead of restoring the earlier state, so bold turned on by a caller
          // ends here too.
          builder.getFont().setBold(false);
          pos = endBold + 2;
        } else { // 没有找到结尾的**，作为普通文本处理
          // An unmatched "**" is written as text and the scan continues after it.
          builder.write("**");
          pos = nextBold + 2;
        }
      } else { // 处理斜体
        // Italic spans from one "*" to the next one.
        int endItalic = text.indexOf("*", nextItalic + 1);
        if (endItalic != -1) {
          builder.getFont().setItalic(true);
          try {
            insertFormattedText(builder, text.substring(nextItalic + 1, endItalic)); // 递归处理斜体内部，捕获异常
          } catch (Exception e) {
            System.err.println(ResManager.loadKDString("处理斜体文本失败: %1$s", "MarkdownToWordConverter_22", "ai-gai-core", e.getMessage()));
          }
          builder.getFont().setItalic(false);
          pos = endItalic + 1;
        } else { // 没有找到结尾的*，作为普通文本处理
          // A lone "*" is written literally, as with unmatched bold.
          builder.write("*");
          pos = nextItalic + 1;
        }
      }
    }
  }

  /**
   * 从Markdown行中提取表格行数据。
   *
   * @param line Markdown表格行
   * @return 表格行中的单元格内容数组
   */
  private static String[] parseTableRow(String line) {
    // 移除首尾的 | 符号，然后按 | 分割
    String trimmedLine = line.trim();
    // "| a | b |" loses its outer pipes to become " a | b ", which splits and trims to ["a", "b"].
    if (trimmedLine.startsWith("|")) {
      trimmedLine = trimmedLine.substring(1);
    }
    if (trimmedLine.endsWith("|")) {
      trimmedLine = trimmedLine.substring(0, trimmedLine.length() - 1);
    }
    // String.split drops trailing empty strings, so empty cells at the end of a row are left out.
    String[] cells = trimmedLine.split("\\|");
    // 去除每个单元格内容的首尾空格
    for (int i = 0; i < cells.length; i++) {
      cells[i] = cells[i].trim();
    }
    return cells;
  }

  /**
   * 在Word文档中从提取的行数据创建表格。
   *
   * @param builder DocumentBuilder
   * @param rows    包含表格数据的行列表
   * @throws Exception 如果表格创建失败
   */
  private static void createWordTable(DocumentBuilder builder, List<String[]> rows) throws Exception {
    // An empty buffer writes nothing, not even the surrounding blank paragraphs.
    if (rows.isEmpty()) {
      return;
    }

    // 在表格前增加一个空行，确保良好的分隔
    builder.writeln();

    // startTable begins at the builder's current position, which is the blank paragraph just
    // written.
    builder.startTable();
    // Width 0 leaves the column widths to the autoFit call after the table is built.
    builder.getCellFormat().setWidth(0); // 自动调整列宽参考内容

    // 表头行：加粗居中
    String[] headerRow = rows.get(0);
    // Each cell of the first row is bold and centered; rows may have different cell counts because
    // each row writes only its own cells.
    for (String cellText : headerRow) {
      builder.insertCell();
      builder.getParagraphFormat().setStyleName("Normal"); // 确保单元格内是正文样式
      builder.getFont().setBold(true);
      builder.getParagraphFormat().setAlignment(ParagraphAlignment.CENTER);
      try {
        try {
          insertFormattedText(builder, cellText);
        } catch (Exception e) {
          System.err.println(ResManager.loadKDString("处理表格表头文本失败: %1$s", "MarkdownToWordConverter_23", "ai-gai-core", e.getMessage()));
        }
      } catch (Exception e) {
        System.err.println(ResManager.loadKDString("处理表格单元格文本失败: %1$s", "MarkdownToWordConverter_24", "ai-gai-core", e.getMessage()));
      }
      // 重置字体加粗状态
      builder.getFont().setBold(false);
    }
    // endRow closes the header row before the data rows start.
    builder.endRow();

    // 数据行：左对齐
    for (int i = 1; i < rows.size(); i++) {
      String[] rowData = rows.get(i);
      // Unlike the header cells, exceptions from insertFormattedText here are not caught and leave
      // createWordTable.
      for (String cellText : rowData) {
        builder.insertCell();
        builder.getParagraphFormat().setStyleName("Normal");
        builder.getParagraphFormat().setAlignment(ParagraphAlignment.LEFT);
        insertFormattedText(builder, cellText);
      }
      builder.endRow();
    }

    builder.endTable();
    // After endTable the cursor sits in the paragraph that follows the table, so that paragraph's
    // previous sibling is the table.
    Table table = (Table) builder.getCurrentParagraph().getPreviousSibling();
    if (table != null) {
      // Stretches the table to the page width.
      table.autoFit(AutoFitBehavior.AUTO_FIT_TO_WINDOW); // 按页面宽度自动调整表格
    }

    // 表格后增加一个空行
    builder.writeln();
  }

  /**
   * 应用文档样式到Word文档的标题和正文
   *
   * @param doc        Word文档
   * @param docConfig  文档配置
   */
  private static void applyStyles(Document doc, DocConfig docConfig) {
    // A null config leaves every style as Aspose defines it.
    if (docConfig == null) {
      return;
    }

    // 设置标题样式
    applyStyle(doc, "Heading 1", docConfig.getHeading1());
    applyStyle(doc, "Heading 2", docConfig.getHeading2());
    applyStyle(doc, "Heading 3", docConfig.getHeading3());
    applyStyle(doc, "Heading 4", docConfig.getHeading4());
    applyStyle(doc, "Heading 5", docConfig.getHeading5());
    applyStyle(doc, "Heading 6", docConfig.getHeading6());

    // 设置正文样式
    applyStyle(doc, "Normal", docConfig.getParagraph());

    // Copied onto each built-in TOC level style so the entries updateFields generates take this
    // font.
    StyleItemConfig tocStyle = docConfig.getToc();
    if (tocStyle != null) {
      // 目录条目会在该样式中拿到配置好的字体样式
      final int[] tocIdentifiers = {
              StyleIdentifier.TOC_1,
              StyleIdentifier.TOC_2,
              StyleIdentifier.TOC_3,
              StyleIdentifier.TOC_4,
              StyleIdentifier.TOC_5,
              StyleIdentifier.TOC_6
      };
      for (int identifier : tocIdentifiers) {
        // Levels the style collection does not return are skipped.
        Style tocStyle1 = doc.getStyles().getByStyleIdentifier(identifier);
        if (tocStyle1 != null) {
          Font font = tocStyle1.getFont();
          if (tocStyle.getFontFamily() != null && !tocStyle.getFontFamily().isEmpty()) {
            font.setName(tocStyle.getFontFamily());
          }
          // Unlike applyStyle, size and color are only written when positive and non-null.
          if (tocStyle.getFontSize() > 0) {
            font.setSize(tocStyle.getFontSize());
          }
          if (tocStyle.getColor() != null) {
            font.setColor(tocStyle.getColor());
          }
          font.setBold(tocStyle.isBold());
          font.setItalic(tocStyle.isItalic());
          // The MULTIPLE rule counts 12 points as one line; for example, lineSpacing 1.5 gives 18.
          float lineSpacing = tocStyle.getLineSpacing();
          if (lineSpacing > 0) {
            tocStyle1.getParagraphFormat().setLineSpacing(12.0f * lineSpacing);
            tocStyle1.getParagraphFormat().setLineSpacingRule(LineSpacingRule.MULTIPLE);
          }
        }
      }
    }
  }

  /**
   * 应用样式项到Word文档的指定样式
   *
   * @param doc             Word文档
   * @param styleName       样式名称（如"Heading 1", "Normal"等）
   * @param styleItemConfig 样式项配置
   */
  private static void applyStyle(Document doc, String styleName, StyleItemConfig styleItemConfig) {
    // A null entry means the JSON had no such key, and the style is left alone.
    if (styleItemConfig == null) {
      return;
    }

    // 尝试通过样式标识符使用首选名称获取
    Style style = null;
    // Built-in styles are located by identifier so that a localized style name still matches.
    int styleIdentifier = resolveStyleIdentifier(styleName);
    if (styleIdentifier != -1) {
      style = doc.getStyles().getByStyleIdentifier(styleIdentifier);
    }

    // 如果通过标识符找不到，遍历样式作为备用
    if (style == null) {
      boolean found = false;
      // Name match is exact and case-sensitive.
      for (Style s : doc.getStyles()) {
        if (s.getName().equals(styleName)) {
          style = s;
          found = true;
          break;
        }
      }
      // 如果样式不存在，尝试添加它
      if (!found) {
        style = doc.getStyles().add(StyleType.PARAGRAPH, styleName);
        // 手动设置标题的大纲级别
        if (styleName.startsWith("Heading ")) {
          try {
            // A suffix that is not a number throws here and is ignored, leaving the outline level
            // unset.
            int level = Integer.parseInt(styleName.substring("Heading ".length()));
            if (level >= 1 && level <= 9) { // 标题级别 1 到 9 对应大纲级别 0 到 8
              switch (level) {
                case 1:
                  style.getParagraphFormat().setOutlineLevel(0);
                  break;
                case 2:
                  style.getParagraphFormat().setOutlineLevel(1);
                  break;
                case 3:
                  style.getParagraphFormat().setOutlineLevel(2);
                  break;
                case 4:
                  style.getParagraphFormat().setOutlineLevel(3);
                  break;
                case 5:
                  style.getParagraphFormat().setOutlineLevel(4);
                  break;
                case 6:
                  style.getParagraphFormat().setOutlineLevel(5);
                  break;
                case 7:
                  style.getParagraphFormat().setOutlineLevel(6);
                  break;
                case 8:
                  style.getParagraphFormat().setOutlineLevel(7);
                  break;
                case 9:
                  style.getParagraphFormat().setOutlineLevel(8);
                  break;
                default:
                  break;
              }
            }
          } catch (NumberFormatException ignored) {
            // 标题名后缀不是数字时不设置大纲级别
          }
        }
      }
    }

    // 设置字体样式
    Font font = style.getFont();
    // An empty or null family keeps the style's current font name.
    if (styleItemConfig.getFontFamily() != null && !styleItemConfig.getFontFamily().isEmpty()) {
      font.setName(styleItemConfig.getFontFamily());
    }
    // Size, color, bold and italic are written every time, using the config's defaults when the
    // JSON omitted them.
    font.setSize(styleItemConfig.getFontSize());
    font.setColor(styleItemConfig.getColor());
    font.setBold(styleItemConfig.isBold());
    font.setItalic(styleItemConfig.isItalic());

    // 设置行距（段落格式）
    float lineSpacing = styleItemConfig.getLineSpacing();
    if (lineSpacing > 0) {

      // 设置行距
      // For example, lineSpacing 1.5 stores 18 as the spacing value, since the MULTIPLE rule
      // counts 12 points as one line.
      style.getParagraphFormat().setLineSpacing(12.0f * lineSpacing);
      style.getParagraphFormat().setLineSpacingRule(LineSpacingRule.MULTIPLE);
    }
  }

  /**
   * 将常见的样式名称解析为Aspose StyleIdentifier常量。
   *
   * @param styleName 样式名称（如 "Heading 1", "Normal"）
   * @return Aspose StyleIdentifier值，如果未知则返回 -1
   */
  private static int resolveStyleIdentifier(String styleName) {
    // Only the six heading names and "Normal" map to identifiers; any other name returns -1 and
    // goes to the name scan.
    if (styleName == null) {
      return -1; // 处理空值防止NullPointerException
    }
    switch (styleName) {
      case "Heading 1":
        return StyleIdentifier.HEADING_1;
      case "Heading 2":
        return StyleIdentifier.HEADING_2;
      case "Heading 3":
        return StyleIdentifier.HEADING_3;
      case "Heading 4":
        return StyleIdentifier.HEADING_4;
      case "Heading 5":
        return StyleIdentifier.HEADING_5;
      case "Heading 6":
        return StyleIdentifier.HEADING_6;
      case "Normal":
        return StyleIdentifier.NORMAL;
      default:
        return -1; // 对于无效/未知的标识符返回 -1
    }
  }

  /**
   * 在Word文档的所有页面设置页眉。
   *
   * @param doc    Word文档
   * @param config 页眉配置（文本、图片、字体样式等）
   */
  private static void setHeader(Document doc, HeaderFooterConfig config) throws Exception {
    // Rebuilds the primary header of each section that exists at call time.
    for (Section section : doc.getSections()) {
      HeaderFooter header = section.getHeadersFooters().getByHeaderFooterType(HeaderFooterType.HEADER_PRIMARY);

      if (header == null) {
        header = new HeaderFooter(doc, HeaderFooterType.HEADER_PRIMARY);
        section.getHeadersFooters().add(header);
      }
      // Clears the header so a second call replaces earlier content instead of adding to it.
      header.removeAllChildren();

      // && binds tighter than ||, so a stream alone is enough to add an image paragraph even when
      // the URL is blank.
      if (config.getImageUrl() != null && !config.getImageUrl().trim().isEmpty() || config.getImageInputStream() != null) {
        Paragraph imagePara = new Paragraph(doc);
        imagePara.getParagraphFormat().setAlignment(config.getAlignment());
        header.appendChild(imagePara);

        // The builder is moved into the header and then into the image paragraph so the image
        // lands in that paragraph.
        DocumentBuilder headerBuilder = new DocumentBuilder(doc);
        headerBuilder.moveToHeaderFooter(HeaderFooterType.HEADER_PRIMARY);
        headerBuilder.moveTo(imagePara);
        try {
          Shape imageShape;
          if (config.getImageInputStream() != null) {
            imageShape = headerBuilder.insertImage(config.getImageInputStream());
          } else {
            // Removes one backtick at each end; a URL wrapped in backticks keeps only what lies
            // between them.
            String imageUrl = config.getImageUrl().trim().replaceAll("^`|`$", "");
            if (imageUrl.isEmpty()) {
              return;
            }
            // checkUrlAccess runs before the URL is opened, and its exception lands in the catch
            // below.
            NetUtils.checkUrlAccess(imageUrl);
            URL url = new URL(imageUrl);
            try (InputStream inputStream = NetUtils.openWithoutRedirects(url)) {
              imageShape = headerBuilder.insertImage(inputStream);
            }
          }
          // Sizes are set after insertion and override the image's own size on that axis.
          if (config.getImageWidth() != null) {
            imageShape.setWidth(config.getImageWidth());
          }
          if (config.getImageHeight() != null) {
            imageShape.setHeight(config.getImageHeight());
          }
        } catch (Exception e) {
          // A failed image is only logged; the header text paragraph below is still added.
          System.err.println(ResManager.loadKDString("加载页眉图片失败: %1$s", "MarkdownToWordConverter_25", "ai-gai-core", e.getMessage()));
        }
      }

      // The text paragraph is appended after the image paragraph, so an image sits above the text.
      if (config.getText() != null && !config.getText().trim().isEmpty()) {
        Paragraph para = new Paragraph(doc);
        para.getParagraphFormat().setAlignment(config.getAlignment());
        try {
          // The new builder only supplies the document for new runs; the runs are appended
          // straight to para.
          insertFormattedTextWithNewlines(new DocumentBuilder(doc), para, config.getText(), config.getFontFamily(), config.getFontSize(), config.getColor(), config.isBold());
        } catch (Exception e) {
          System.err.println(ResManager.loadKDString("处理页眉文本失败: %1$s", "MarkdownToWordConverter_26", "ai-gai-core", e.getMessage()));
        }
        header.appendChild(para);
      }
    }
  }

  /**
   * 在Word文档的所有页面设置页脚。
   *
   * @param doc             Word文档
   * @param config          页脚配置（字体样式等）
   * @param showPageNumbers 是否显示页码
   */
  private static void setFooter(Document doc, HeaderFooterConfig config, boolean showPageNumbers) throws Exception {
    // Rebuilds the primary footer of each existing section, following the same clear-then-fill
    // steps as setHeader.
    for (Section section : doc.getSections()) {
      HeaderFooter footer = section.getHeadersFooters().getByHeaderFooterType(HeaderFooterType.FOOTER_PRIMARY);

      if (footer == null) {
        footer = new HeaderFooter(doc, HeaderFooterType.FOOTER_PRIMARY);
        section.getHeadersFooters().add(footer);
      }
      footer.removeAllChildren();

      // Null-checks config before using it; the image steps match setHeader.
      if (config != null && (config.getImageUrl() != null && !config.getImageUrl().trim().isEmpty() || config.getImageInputStream() != null)) {
        Paragraph imagePara = new Paragraph(doc);
        imagePara.getParagraphFormat().setAlignment(config.getAlignment());
        footer.appendChild(imagePara);

        DocumentBuilder footerBuilder = new DocumentBuilder(doc);
        footerBuilder.moveToHeaderFooter(HeaderFooterType.FOOTER_PRIMARY);
        footerBuilder.moveTo(imagePara);
        try {
          Shape imageShape;
          if (config.getImageInputStream() != null) {
            imageShape = footerBuilder.insertImage(config.getImageInputStream());
          } else {
            String imageUrl = config.getImageUrl().trim().replaceAll("^`|`$", "");
            if (imageUrl.isEmpty()) {
              return;
            }
            NetUtils.checkUrlAccess(imageUrl);
            URL url = new URL(imageUrl);
            try (InputStream inputStream = NetUtils.openWithoutRedirects(url)) {
              imageShape = footerBuilder.insertImage(inputStream);
            }
          }
          if (config.getImageWidth() != null) {
            imageShape.setWidth(config.getImageWidth());
          }
          if (config.getImageHeight() != null) {
            imageShape.setHeight(config.getImageHeight());
          }
        } catch (Exception e) {
          System.err.println(ResManager.loadKDString("加载页脚图片失败: %1$s", "MarkdownToWordConverter_27", "ai-gai-core", e.getMessage()));
        }
      }

      // Whitespace-only text counts as no text.
      boolean hasTextContent = (config != null && config.getText() != null && !config.getText().trim().isEmpty());
      // Created first and removed at the end if nothing goes into it.
      Paragraph textPara = new Paragraph(doc);
      if (config != null) {
        textPara.getParagraphFormat().setAlignment(config.getAlignment());
      } else {
        textPara.getParagraphFormat().setAlignment(ParagraphAlignment.CENTER);
      }
      footer.appendChild(textPara);

      DocumentBuilder footerBuilder = new DocumentBuilder(doc);
      footerBuilder.moveToHeaderFooter(HeaderFooterType.FOOTER_PRIMARY);
      footerBuilder.moveTo(textPara);

      // With page numbers, the text runs come first, then writeln ends the line and a PAGE field
      // follows, so the number sits below the text.
      if (showPageNumbers) {
        if (hasTextContent) {
          try {
            insertFormattedTextWithNewlines(footerBuilder, textPara, config.getText(), config.getFontFamily(), config.getFontSize(), config.getColor(), config.isBold());
          } catch (Exception e) {
            System.err.println(ResManager.loadKDString("处理页脚文本失败: %1$s", "MarkdownToWordConverter_28", "ai-gai-core", e.getMessage()));
          }
          footerBuilder.writeln();
          // PAGE is the Word field that shows the current page number; with no text, the footer
          // holds just the number.
          footerBuilder.insertField("PAGE", "");
        } else {
          footerBuilder.insertField("PAGE", "");
        }
      } else {
        if (hasTextContent) {
          try {
            insertFormattedTextWithNewlines(footerBuilder, textPara, config.getText(), config.getFontFamily(), config.getFontSize(), config.getColor(), config.isBold());
          } catch (Exception e) {
            System.err.println(ResManager.loadKDString("处理页脚文本失败: %1$s", "MarkdownToWordConverter_28", "ai-gai-core", e.getMessage()));
          }
        }
      }
      // Drops the empty paragraph when neither text nor a page number was written.
      if (!showPageNumbers && !hasTextContent && textPara.getRuns().getCount() == 0) {
        footer.removeChild(textPara);
      }
    }
  }

  /**
   * 插入格式化文本并处理换行符和自定义样式
   *
   * @param builder    DocumentBuilder
   * @param para       Paragraph对象
   * @param text       文本内容（可能包含\n）
   * @param fontFamily 字体族
   * @param fontSize   字体大小
   * @param color      字体颜色
   * @param bold       是否加粗
   * @throws Exception 如果处理失败
   */
  private static void insertFormattedTextWithNewlines(DocumentBuilder builder, Paragraph para, String text, String fontFamily, float fontSize, Color color, boolean bold) throws Exception {
    // "A\r\nB" and "A\rB" both give ["A", "B"]; Markdown marks are not parsed and stay as text.
    String[] lines = text.split("\\r?\\n|\\r"); // 按换行符分割，兼容\r\n,\r,\n
    for (int i = 0; i < lines.length; i++) {
      // Each line becomes its own run carrying the given font settings directly.
      Run run = new Run(builder.getDocument(), lines[i]);
      // A null family leaves the run with the paragraph's inherited font name.
      if (fontFamily != null)
        run.getFont().setName(fontFamily);
      run.getFont().setSize(fontSize);
      run.getFont().setColor(color);
      run.getFont().setBold(bold);
      para.appendChild(run);
      // The break run sits between lines only, so "A\nB" gives run A, a line break, then run B,
      // with no break at the end.
      if (i < lines.length - 1) {
        // Add a line break between lines, not after the last line
        para.appendChild(new com.aspose.words.Run(builder.getDocument(), ControlChar.LINE_BREAK));
      }
    }
  }

  /**
   * 插入格式化文本并处理换行符（使用默认样式）
   */
  private static void insertFormattedTextWithNewlines(DocumentBuilder builder, Paragraph para, String text) throws Exception {
    // Default styling: inherited font name, 12 pt, black, not bold.
    insertFormattedTextWithNewlines(builder, para, text, null, 12.0f, Color.BLACK, false);
  }

  /**
   * 设置Word文档的水印。
   *
   * @param doc    Word文档
   * @param config 水印配置
   */
  private static void setWatermark(Document doc, WatermarkConfig config) throws Exception {
    // Takes font family, size and color from the config and uses the diagonal layout.
    com.aspose.words.TextWatermarkOptions options = new com.aspose.words.TextWatermarkOptions();
    options.setFontFamily(config.getFontFamily());
    options.setFontSize(config.getFontSize());
    options.setColor(config.getColor());
    // 设置水印布局为斜向
    options.setLayout(com.aspose.words.WatermarkLayout.DIAGONAL);
    // Adds the text watermark to the document through Aspose's watermark API.
    doc.getWatermark().setText(config.getText(), options);
  }
}
