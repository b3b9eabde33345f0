/*
 * Builds a PowerPoint deck from a JSON report description and writes it to a file, either by
 * filling in a template deck or by drawing a new 16:9 deck. generatePPT is the entry point: it
 * chooses processTemplate or processNewPPT, and both re-parse the same JSON and pass each "slides"
 * entry to createContentSlide. createContentSlide lays out the title, subtitle, images, tables and
 * summary from top to bottom, advancing a running y cursor after each element. Templates, logos
 * and images are fetched through NetUtils checks and non-redirecting connections. A failed image
 * load is printed and skipped, so one bad picture does not stop the deck. Template mode depends on
 * fixed slide positions: the cover at index 0, the content template at 2 and a closing slide at 3.
 */
package kd.ai.gai.core.aicreator.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import kd.ai.gai.core.util.NetUtils;
import kd.bos.dataentity.resource.ResManager;

import org.apache.poi.ooxml.POIXMLProperties;
import org.apache.poi.sl.usermodel.PictureData;
import org.apache.poi.sl.usermodel.TextParagraph;
import org.apache.poi.sl.usermodel.VerticalAlignment;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFBackground;
import org.apache.poi.xslf.usermodel.XSLFPictureData;
import org.apache.poi.xslf.usermodel.XSLFPictureShape;
import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFSlideLayout;
import org.apache.poi.xslf.usermodel.XSLFTable;
import org.apache.poi.xslf.usermodel.XSLFTableCell;
import org.apache.poi.xslf.usermodel.XSLFTableRow;
import org.apache.poi.xslf.usermodel.XSLFTextBox;
import org.apache.poi.xslf.usermodel.XSLFTextParagraph;
import org.apache.poi.xslf.usermodel.XSLFTextRun;
import org.apache.poi.xslf.usermodel.XSLFTextShape;

public class ReportPPTUtils {
    private static final Logger log = Logger.getLogger(ReportPPTUtils.class.getName());

    private static final String DEFAULT_FONT = "微软雅黑";
    private static final int DEFAULT_FONT_SIZE = 12;
    private static final Color DEFAULT_TEXT_COLOR = Color.BLACK;

    private static final Color TABLE_HEADER_BG_COLOR = new Color(242, 242, 242);
    private static final Color TABLE_BORDER_COLOR = new Color(180, 180, 180);
    /**
     * Alternating fill colours for data rows in createTable: even data rows (0, 2, 4…) are light
     * blue and odd rows are white.
     */
    private static final Color KINGDEE_BLUE = new Color(79, 130, 233);
    private static final Color TABLE_ROW_BG_COLOR_LIGHT_BLUE = new Color(229, 241, 255);
    private static final Color TABLE_ROW_BG_COLOR_WHITE = new Color(255, 255, 255);
    
    /**
     * The logo box size in points, shared by every logo placement; right-hand positions are
     * computed as page width minus this width minus a margin.
     */
    private static final int LOGO_WIDTH = 100;
    private static final int LOGO_HEIGHT = 50;

    /**
     * Page size in points for decks built without a template (a 16:9 ratio). All layout arithmetic
     * reads the deck's real page size, so template decks use their own dimensions instead.
     */
    private static final int SLIDE_WIDTH = 960;
    private static final int SLIDE_HEIGHT = 540;

    /**
     * Entry point. jsonStr carries templateUrl, title, author, logoUrl, onlySlide and a "slides"
     * array, plus number/user/date, which are used only with templates. The deck is fully built in
     * memory, the "AIGC" custom property is added, and then the deck is written to outputPath,
     * overwriting any existing file.
     */
    public static void generatePPT(String jsonStr, String outputPath, String aigcMetadata) throws Exception {

        JSONObject root = JSONObject.parseObject(jsonStr);
        String templateUrl = root.getString("templateUrl");
        NetUtils.checkUrlAccess(templateUrl);

        XMLSlideShow ppt;

        // A blank or whitespace-only templateUrl counts as "no template", so a new deck with the
        // fixed 960×540 page is created instead.
        if (templateUrl != null && !templateUrl.trim().isEmpty()) {
            // The template stream is needed only while XMLSlideShow parses it, so
            // try-with-resources closes it before the slides are edited.
            try (InputStream is = getTemplateInputStream(templateUrl)) {
                ppt = new XMLSlideShow(is);
                processTemplate(ppt, jsonStr);
            }
        } else {
            ppt = new XMLSlideShow();
            ppt.setPageSize(new Dimension(SLIDE_WIDTH, SLIDE_HEIGHT));
            processNewPPT(ppt, jsonStr);
        }

        // Runs after slide generation on both paths, so the custom property is set on the finished
        // deck just before it is serialised.
        addAIGCMetadata(ppt, aigcMetadata);

        try (FileOutputStream out = new FileOutputStream(outputPath)) {
            ppt.write(out);
        }
        ppt.close();
    }


    private static InputStream getTemplateInputStream(String templateUrl) throws Exception {
        if (templateUrl.startsWith("http://") || templateUrl.startsWith("https://")) {
            URL url = new URL(templateUrl);
            return NetUtils.openWithoutRedirects(url);
        } else {
            File file = new File(templateUrl);
            // A directory or a missing path is rejected with a localized FileNotFoundException
            // that includes the path, before any slide work starts.
            if (file.exists() && file.isFile()) {
                return new FileInputStream(file);
            } else {
                throw new FileNotFoundException(ResManager.loadKDString("模板文件不存在: %1$s", "ReportPPTUtils_auto_2", "ai-gai-core", templateUrl));
            }
        }
    }

    /**
     * Edits a loaded template in place. With onlySlide, every template slide is replaced by
     * generated content slides. Otherwise the cover is filled in, the content template slide is
     * swapped for generated slides, and the closing slide is moved to the end. Templates with
     * fewer than four slides are left unchanged in the non-onlySlide path.
     */
    private static void processTemplate(XMLSlideShow ppt, String jsonStr) throws Exception {
        JSONObject root = JSONObject.parseObject(jsonStr);
        String title = root.getString("title");
        String author = root.getString("author");
        String logoUrl = root.getString("logoUrl");
        JSONArray slidesArray = root.getJSONArray("slides");
        boolean onlySlide = root.getBooleanValue("onlySlide");

        List<XSLFSlide> slides = ppt.getSlides();

        // onlySlide mode with an empty or missing "slides" array leaves the template exactly as
        // loaded and returns.
        if (onlySlide) {
            if (slidesArray != null && !slidesArray.isEmpty()) {
                XSLFSlideLayout layout = null;
                try {
                    // The third template slide's layout is reused for generated slides, so they
                    // share its master styling. If there are fewer than three slides, or the
                    // lookup throws, the code falls back to the first layout of the first master,
                    // and then to a plain slide.
                    if (slides.size() >= 3) {
                        XSLFSlide contentTemplate = slides.get(2);
                        layout = contentTemplate.getSlideLayout();
                    }
                } catch (Exception e) {
                }
                if (layout == null && ppt.getSlideMasters().size() > 0) {
                    XSLFSlideLayout[] layouts = ppt.getSlideMasters().get(0).getSlideLayouts();
                    if (layouts != null && layouts.length > 0) {
                        layout = layouts[0];
                    }
                }

                // Removes slide 0 again and again until the deck is empty, so only generated
                // slides remain. The layout captured above stays usable because layouts belong to
                // the master, not to the removed slides.
                while (slides.size() > 0) {
                    ppt.removeSlide(0);
                }

                for (int i = 0; i < slidesArray.size(); i++) {
                    JSONObject slideObj = slidesArray.getJSONObject(i);
                    XSLFSlide newSlide = layout != null ? ppt.createSlide(layout) : ppt.createSlide();
                    // The logo URL is trimmed once here; createContentSlide adds no logo when the
                    // trimmed value is empty.
                    String safeLogoUrl = logoUrl != null ? logoUrl.trim() : null;
                    createContentSlide(newSlide, safeLogoUrl, slideObj);
                }
            }
            return;
        }

        // Every non-onlySlide edit needs at least four slides, in the order cover, slide 1,
        // content template, closing slide.
        if (slides.size() >= 4) {
            XSLFSlide coverSlide = slides.get(0);
            if (title != null && !title.isEmpty()) {
                setTitleInCover(coverSlide, title);
            }

            if (logoUrl != null && !logoUrl.isEmpty()) {
                addLogoToSlide(coverSlide, logoUrl);
            }

            if (author != null && !author.isEmpty()) {
                addAuthorToCover(coverSlide, author);
            }

            // Each cover placeholder is replaced only when its own value is non-empty; a missing
            // number, user or date leaves that placeholder text unchanged.
            String number = root.getString("number");
            String user = root.getString("user");
            String date = root.getString("date");
            setReportInfoInCover(coverSlide, number, user, date);

            XSLFSlide contentTemplate = slides.get(2);
            int thankYouSlideIndex = -1;
            // The size check above already guarantees more than three slides, so index 3 is always
            // recorded as the closing slide here.
            if (slides.size() > 3) {
                thankYouSlideIndex = 3;
            }

            XSLFSlideLayout layout = null;
            try {
                layout = contentTemplate.getSlideLayout();
            } catch (Exception e) {
                if (ppt.getSlideMasters().size() > 0) {
                    XSLFSlideLayout[] layouts = ppt.getSlideMasters().get(0).getSlideLayouts();
                    if (layouts != null && layouts.length > 0) {
                        layout = layouts[0];
                    }
                }
            }

            // With no generated slides, the content template slide stays in the deck as it is and
            // nothing is reordered.
            if (slidesArray != null && !slidesArray.isEmpty()) {
                // The template slide is removed before new slides are appended, so the old slide 3
                // (the closing slide) shifts to index 2 and the new slides follow the remaining
                // template slides.
                ppt.removeSlide(2);

                for (int i = 0; i < slidesArray.size(); i++) {
                    JSONObject slideObj = slidesArray.getJSONObject(i);
                    XSLFSlide newSlide = layout != null ? ppt.createSlide(layout) : ppt.createSlide();
                    String safeLogoUrl = logoUrl != null ? logoUrl.trim() : null;
                    createContentSlide(newSlide, safeLogoUrl, slideObj);
                }

                // Example: [cover, s1, template, thanks] with two JSON slides becomes [cover, s1,
                // thanks, n1, n2] after removal and appends. Moving index 2 to the last position
                // then gives [cover, s1, n1, n2, thanks].
                List<XSLFSlide> updatedSlides = ppt.getSlides();
                if (thankYouSlideIndex == 3 && updatedSlides.size() > 2) {
                    try {
                        XSLFSlide thankYouSlide = updatedSlides.get(2);
                        int totalSlides = updatedSlides.size();
                        ppt.setSlideOrder(thankYouSlide, totalSlides - 1);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Builds slides on an empty deck whose page size generatePPT has already set. A cover slide
     * comes first unless onlySlide is true, followed by one content slide per "slides" entry.
     * Unlike template mode, logoUrl is passed on untrimmed; getImageData trims it before fetching.
     */
    private static void processNewPPT(XMLSlideShow ppt, String jsonStr) throws Exception {
        JSONObject root = JSONObject.parseObject(jsonStr);
        String title = root.getString("title");
        String author = root.getString("author");
        String logoUrl = root.getString("logoUrl");
        JSONArray slidesArray = root.getJSONArray("slides");

        boolean onlySlide = root.getBooleanValue("onlySlide");

        if (!onlySlide) {
            XSLFSlide coverSlide = ppt.createSlide();
            createCoverSlide(coverSlide, title, author, logoUrl);
        }

        if (slidesArray != null && !slidesArray.isEmpty()) {
            for (int i = 0; i < slidesArray.size(); i++) {
                JSONObject slideObj = slidesArray.getJSONObject(i);
                XSLFSlide slide = ppt.createSlide();
                createContentSlide(slide, logoUrl, slideObj);
            }
        }
    }

    /**
     * Draws a cover on a blank slide: an optional logo at the top right, an optional large centred
     * title a third of the way down, and the author line near the bottom.
     */
    private static void createCoverSlide(XSLFSlide slide, String title, String author, String logoUrl) throws Exception {
        Dimension pageSize = slide.getSlideShow().getPageSize();
        int width = (int) pageSize.getWidth();
        int height = (int) pageSize.getHeight();

        if (logoUrl != null && !logoUrl.isEmpty()) {
            try {
                // With the default 960-point page, the logo sits at x = 960 − 100 − 30 = 830, y =
                // 20. The same spot is used on content slides, so the logo position stays the same
                // across the deck.
                int logoX = width - LOGO_WIDTH - 30;
                int logoY = 20;

                byte[] logoData = getImageData(logoUrl);
                XMLSlideShow ppt = slide.getSlideShow();
                // The bytes are always registered as PNG, whatever format the fetched image really
                // has.
                XSLFPictureData pictureData = ppt.addPicture(logoData, PictureData.PictureType.PNG);
                XSLFPictureShape pictureShape = slide.createPicture(pictureData);
                pictureShape.setAnchor(new java.awt.Rectangle(logoX, logoY, LOGO_WIDTH, LOGO_HEIGHT));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (title != null && !title.isEmpty()) {
            XSLFTextBox titleBox = slide.createTextBox();
            XSLFTextParagraph titlePara = titleBox.addNewTextParagraph();
            XSLFTextRun titleRun = titlePara.addNewTextRun();
            titleRun.setText(title);
            titleRun.setFontFamily("微软雅黑 Light");
            titleRun.setFontSize(60.0);
            titleRun.setBold(true);
            titleRun.setFontColor(DEFAULT_TEXT_COLOR);
            titlePara.setTextAlign(TextParagraph.TextAlign.CENTER);

            // The title box is the page width minus 200, centred. On a 960×540 page that is 760
            // wide at x = 100, y = 180, with a height of 100.
            int titleWidth = width - 200;
            int titleX = (width - titleWidth) / 2;
            int titleY = height / 3;
            titleBox.setAnchor(new java.awt.Rectangle(titleX, titleY, titleWidth, 100));
        }


        addAuthorToCover(slide, author);


    }

    private static void addAuthorToCover(XSLFSlide coverSlide, String author) {
        if (author != null && !author.isEmpty()) {
            XMLSlideShow ppt = coverSlide.getSlideShow();
            int slideWidth = ppt.getPageSize().width;
            int slideHeight = ppt.getPageSize().height;
            XSLFTextBox authorBox = coverSlide.createTextBox();
            authorBox.setAnchor(new Rectangle2D.Double(0, slideHeight - 66, slideWidth, 50));
            XSLFTextParagraph authorPara = authorBox.addNewTextParagraph();
            authorPara.setTextAlign(TextParagraph.TextAlign.CENTER);
            XSLFTextRun authorRun = authorPara.addNewTextRun();
            authorRun.setText(author);
            authorRun.setFontSize(14.0);
            authorRun.setFontFamily("微软雅黑");
            authorRun.setFontColor(Color.GRAY);
        }
    }

    /**
     * Finds the first text shape whose text contains the localized marker string and replaces its
     * whole text with the title. setText drops the placeholder's runs, so the new runs are
     * restyled to the cover title look (60 pt bold, black). Only the first match is changed; if no
     * shape matches, the cover keeps its placeholder title.
     */
    private static void setTitleInCover(XSLFSlide slide, String title) {
        for (XSLFShape shape : slide.getShapes()) {
            if (shape instanceof XSLFTextShape) {
                XSLFTextShape textShape = (XSLFTextShape) shape;
                String text = textShape.getText();
                if (text.contains(ResManager.loadKDString("报告", "ReportPPTUtils_auto_4", "ai-gai-core"))) {
                    textShape.setText(title);
                    for (XSLFTextParagraph paragraph : textShape.getTextParagraphs()) {
                        for (XSLFTextRun run : paragraph.getTextRuns()) {
                            run.setFontFamily("微软雅黑 Light");
                            run.setFontSize(60.0);
                            run.setBold(true);
                            run.setFontColor(DEFAULT_TEXT_COLOR);
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Fills the number, reporter and date placeholders on the cover. Each text shape is tested
     * against the three localized markers in that order. Because of the else-if chain, a shape
     * containing several markers is filled for the first marker whose value is non-empty. Every
     * matching shape is replaced, not only the first, and the rewritten runs are set to 10 pt.
     */
    private static void setReportInfoInCover(XSLFSlide slide, String number, String user, String date) {
        for (XSLFShape shape : slide.getShapes()) {
            if (shape instanceof XSLFTextShape) {
                XSLFTextShape textShape = (XSLFTextShape) shape;
                String text = textShape.getText();

                if (text.contains(ResManager.loadKDString("报告编号：", "ReportPPTUtils_auto_6", "ai-gai-core")) && number != null && !number.isEmpty()) {
                    // The localized format string rebuilds the full label with the value in the
                    // %1$s slot, so the placeholder's old text is replaced rather than appended
                    // to.
                    textShape.setText(ResManager.loadKDString("报告编号：%1$s", "ReportPPTUtils_auto_7", "ai-gai-core", number));
                    for (XSLFTextParagraph paragraph : textShape.getTextParagraphs()) {
                        for (XSLFTextRun run : paragraph.getTextRuns()) {
                            run.setFontSize(10.0);
                        }
                    }
                }
                else if (text.contains(ResManager.loadKDString("汇报人：", "ReportPPTUtils_auto_8", "ai-gai-core")) && user != null && !user.isEmpty()) {
                    textShape.setText(ResManager.loadKDString("汇报人：%1$s", "ReportPPTUtils_auto_9", "ai-gai-core", user));
                    for (XSLFTextParagraph paragraph : textShape.getTextParagraphs()) {
                        for (XSLFTextRun run : paragraph.getTextRuns()) {
                            run.setFontSize(10.0);
                        }
                    }
                }
                else if (text.contains(ResManager.loadKDString("报告日期：", "ReportPPTUtils_auto_10", "ai-gai-core")) && date != null && !date.isEmpty()) {
                    textShape.setText(ResManager.loadKDString("报告日期：%1$s", "ReportPPTUtils_auto_11", "ai-gai-core", date));
                    for (XSLFTextParagraph paragraph : textShape.getTextParagraphs()) {
                        for (XSLFTextRun run : paragraph.getTextRuns()) {
                            run.setFontSize(10.0);
                        }
                    }
                }
            }
        }
    }

    /**
     * Lays out one content slide from a JSON object with title, subTitle, images, tables, summary
     * and an optional "order" array. currentY is the shared vertical cursor: each element is
     * placed at it and then moves it down, so the order of elements decides their vertical
     * stacking.
     */
    private static void createContentSlide(XSLFSlide slide, String logoUrl, JSONObject data) throws Exception {
        List<XSLFShape> shapesToRemove = new ArrayList<>();
        // Shapes are collected first and removed afterwards so the shape list is not changed while
        // it is being iterated. Background and picture shapes are kept and every other shape is
        // removed.
        for (XSLFShape shape : slide.getShapes()) {
            if (!(shape instanceof XSLFBackground) && !(shape instanceof XSLFPictureShape)) {
                shapesToRemove.add(shape);
            }
        }
        for (XSLFShape shape : shapesToRemove) {
            slide.removeShape(shape);
        }

        if (logoUrl != null && !logoUrl.isEmpty()) {
            try {
                Dimension pageSize = slide.getSlideShow().getPageSize();
                int width = (int) pageSize.getWidth();
                int logoX = width - LOGO_WIDTH - 30;
                int logoY = 20;
                byte[] logoData = getImageData(logoUrl);
                XMLSlideShow ppt = slide.getSlideShow();
                XSLFPictureData pictureData = ppt.addPicture(logoData, PictureData.PictureType.PNG);
                XSLFPictureShape pictureShape = slide.createPicture(pictureData);
                pictureShape.setAnchor(new java.awt.Rectangle(logoX, logoY, LOGO_WIDTH, LOGO_HEIGHT));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Layout constants: 30-point side margins and a 20-point top margin. On a 960-point page
        // the content width is 960 − 60 = 900.
        Dimension pageSize = slide.getSlideShow().getPageSize();
        int width = (int) pageSize.getWidth();
        int height = (int) pageSize.getHeight();
        int marginLeft = 30;
        int marginTop = 20;
        int contentWidth = width - marginLeft * 2;

        int currentY = marginTop;

        JSONArray orderArray = data.getJSONArray("order");
        List<String> orderList = new ArrayList<>();

        // A custom order always starts with title and subTitle, and the JSON entries follow in the
        // given order. A duplicated name renders that element twice, and names the switch does not
        // know are ignored.
        if (orderArray != null && !orderArray.isEmpty()) {
            orderList.add("title");
            orderList.add("subTitle");

            for (int i = 0; i < orderArray.size(); i++) {
                orderList.add(orderArray.getString(i));
            }
        } else {
            orderList.add("title");
            orderList.add("subTitle");
            orderList.add("images");
            orderList.add("tables");
            orderList.add("summary");
        }

        for (String elementType : orderList) {
            switch (elementType) {
                // The title is always anchored at the top margin, whatever currentY is. Its width
                // of 960 − 100 − 100 = 760 keeps it clear of the logo at x = 830, and the cursor
                // is reset to 70 below it.
                case "title":
                    String title = data.getString("title");
                    if (title != null && !title.isEmpty()) {
                        XSLFTextBox titleBox = slide.createTextBox();
                        titleBox.clearText();
                        XSLFTextParagraph titlePara = titleBox.addNewTextParagraph();
                        XSLFTextRun titleRun = titlePara.addNewTextRun();
                        titleRun.setText(title);
                        titleRun.setFontFamily("微软雅黑");
                        titleRun.setFontSize(28.0);
                        titleRun.setBold(true);
                        int titleWidth = width - LOGO_WIDTH - 100;
                        titleBox.setAnchor(new Rectangle(marginLeft, marginTop, titleWidth, 50));
                        currentY = marginTop + 50;
                    }
                    break;
                // Placed at the cursor, so without a title it starts at y = 20, and with a title
                // at y = 70. The box is 30 tall, and the cursor moves down 40 to leave a 10-point
                // gap.
                case "subTitle":
                    String subTitle = data.getString("subTitle");
                    if (subTitle != null && !subTitle.isEmpty()) {
                        XSLFTextBox subTitleBox = slide.createTextBox();
                        XSLFTextParagraph subTitlePara = subTitleBox.addNewTextParagraph();
                        XSLFTextRun subTitleRun = subTitlePara.addNewTextRun();
                        subTitleRun.setText(subTitle);
                        subTitleRun.setFontFamily("微软雅黑");
                        subTitleRun.setFontSize(14.0);
                        subTitleRun.setBold(true);
                        subTitleBox.setAnchor(new Rectangle(marginLeft, currentY, contentWidth, 30));
                        currentY += 40;
                    }
                    break;
                case "images":
                    JSONArray imagesArray = data.getJSONArray("images");
                    if (imagesArray != null && !imagesArray.isEmpty()) {
                        int imageCount = imagesArray.size();
                        int imageWidth = 0;
                        int imageHeight = 150;
                        int startX = 30;
                        int spacing = 20;
                        int maxRowImages = 0;

                        // The usable image row width excludes the logo as well as both margins:
                        // 960 − 100 − 60 = 800 on the default page.
                        int availableWidth = width - LOGO_WIDTH - marginLeft * 2;
                        int topSpacing = 5;

                        boolean isSummaryBeforeImages = false;
                        int summaryIndex = orderList.indexOf("summary");
                        int imagesIndex = orderList.indexOf("images");

                        if (summaryIndex != -1 && imagesIndex != -1) {
                            isSummaryBeforeImages = (summaryIndex < imagesIndex);
                        }

                        // When the summary comes before the images in the order, images become a
                        // right-hand column of fixed 300×180 boxes stacked upward from the
                        // bottom-right corner, and currentY is not advanced. On a 960×540 page
                        // image 0 is at (630, 330) and image 1 at (630, 130); the summary case
                        // narrows the text to leave this column free.
                        if (isSummaryBeforeImages) {
                            imageWidth = 300;
                            imageHeight = (int) (imageWidth * 0.6);

                            for (int i = 0; i < imageCount; i++) {
                                JSONObject imgObj = imagesArray.getJSONObject(i);
                                String imgUrl = imgObj.getString("url");
                                if (imgUrl != null && !imgUrl.isEmpty()) {
                                    int x = width - imageWidth - 30;
                                    // The vertical step between stacked images is the image height
                                    // plus spacing: 180 + 20 = 200.
                                    int y = height - imageHeight - 30 - i * (imageHeight + spacing);
                                    try {
                                        byte[] imageData = getImageData(imgUrl);
                                        XMLSlideShow ppt = slide.getSlideShow();
                                        XSLFPictureData pictureData = ppt.addPicture(imageData, PictureData.PictureType.PNG);
                                        XSLFPictureShape pictureShape = slide.createPicture(pictureData);
                                        pictureShape.setAnchor(new java.awt.Rectangle(x, y, imageWidth, imageHeight));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } else {
                            // Grid sizing with a fixed height of 150. For an 800-point row: one
                            // image is min(760, 500) = 500 wide and centred at x = 30 + 150 = 180.
                            // Two images are (800 − 20) / 2 = 390 wide. Three images are (800 −
                            // 40) / 3 = 253 wide.
                            if (imageCount == 1) {
                                imageWidth = Math.min(availableWidth - 40, 500);
                                startX = marginLeft + (availableWidth - imageWidth) / 2;
                            } else if (imageCount == 2) {
                                maxRowImages = 2;
                                imageWidth = (availableWidth - spacing) / maxRowImages;
                                startX = marginLeft + (availableWidth - (imageWidth * maxRowImages + spacing * (maxRowImages - 1))) / 2;
                            } else if (imageCount == 3) {
                                maxRowImages = 3;
                                imageWidth = (availableWidth - spacing * (maxRowImages - 1)) / maxRowImages;
                                startX = marginLeft + (availableWidth - (imageWidth * maxRowImages + spacing * (maxRowImages - 1))) / 2;
                            } else if (imageCount == 4) {
                                maxRowImages = 2;
                                imageWidth = (availableWidth - spacing) / maxRowImages;
                                startX = marginLeft + (availableWidth - (imageWidth * maxRowImages + spacing * (maxRowImages - 1))) / 2;
                            } else {
                                // Five or six images use 3 per row, seven or eight use 4, and nine
                                // or more use 5. Five per row gives (800 − 80) / 5 = 144 points
                                // each. Four images are handled separately as a 2×2 grid, 390 wide
                                // each.
                                maxRowImages = imageCount <= 6 ? 3 : (imageCount <= 8 ? 4 : 5);
                                imageWidth = (availableWidth - spacing * (maxRowImages - 1)) / maxRowImages;
                                startX = marginLeft + (availableWidth - (imageWidth * maxRowImages + spacing * (maxRowImages - 1))) / 2;
                            }

                            for (int i = 0; i < imageCount; i++) {
                                JSONObject imgObj = imagesArray.getJSONObject(i);
                                String imgUrl = imgObj.getString("url");
                                // An entry without a url is skipped, but its index still counts,
                                // so its grid cell is left empty instead of being filled by the
                                // next image.
                                if (imgUrl != null && !imgUrl.isEmpty()) {
                                    int x, y;

                                    if (imageCount == 1 || imageCount == 2 || imageCount == 3) {
                                        x = startX + i * (imageWidth + spacing);
                                        y = currentY + topSpacing;
                                    } else {
                                        if (maxRowImages == 0) {
                                            maxRowImages = (imageCount <= 6 ? 3 : (imageCount <= 8 ? 4 : 5));
                                        }
                                        // The column comes from i modulo the per-row count and the
                                        // row from integer division. For example, with 5 per row,
                                        // image 7 lands in column 2, row 1.
                                        x = startX + (i % maxRowImages) * (imageWidth + spacing);
                                        y = currentY + topSpacing + (i / maxRowImages) * (imageHeight + spacing);
                                    }

                                    try {
                                        byte[] imageData = getImageData(imgUrl);
                                        XMLSlideShow ppt = slide.getSlideShow();
                                        XSLFPictureData pictureData = ppt.addPicture(imageData, PictureData.PictureType.PNG);
                                        XSLFPictureShape pictureShape = slide.createPicture(pictureData);
                                        pictureShape.setAnchor(new java.awt.Rectangle(x, y, imageWidth, imageHeight));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            // The cursor moves past the images: one row adds 5 + 150 + 20 = 175.
                            // The multi-row case recomputes the per-row count with the 3/4/5 rule,
                            // which gives 3 even for four images, but ceil(4/3) = 2 still matches
                            // the 2×2 grid; six images give 5 + 2 × 170 = 345.
                            if (imageCount > 0) {
                                if (imageCount == 1 || imageCount == 2 || imageCount == 3) {
                                    currentY += topSpacing + imageHeight + spacing;
                                } else {
                                    maxRowImages = (imageCount <= 6 ? 3 : (imageCount <= 8 ? 4 : 5));
                                    int rows = (imageCount + maxRowImages - 1) / maxRowImages;
                                    currentY += topSpacing + rows * (imageHeight + spacing);
                                }
                            }
                        }
                    }
                    break;
                case "tables":
                    JSONArray tablesArray = data.getJSONArray("tables");
                    if (tablesArray != null && !tablesArray.isEmpty()) {
                        int tableWidth = width - marginLeft * 2;
                        int topSpacing = 5;
                        for (int i = 0; i < tablesArray.size(); i++) {
                            JSONObject tableObj = tablesArray.getJSONObject(i);
                            // The table height is 40 points per actual table row, which includes
                            // any title and header rows that createTable added. For example, a
                            // titled table with a header and 3 data rows is 5 × 40 = 200 tall.
                            XSLFTable table = createTable(slide, tableObj);
                            int rowCount = table.getNumberOfRows();
                            int tableHeight = rowCount * 40;

                            table.setAnchor(new Rectangle(marginLeft, currentY + topSpacing, tableWidth, tableHeight));

                            JSONArray columns = tableObj.getJSONArray("columns");
                            JSONArray rows = tableObj.getJSONArray("rows");
                            int colCount = 0;
                            // The column count is taken from the header names, then from the first
                            // data row, then from the table itself, so a table with only data rows
                            // is still sized.
                            if (columns != null && !columns.isEmpty()) {
                                colCount = columns.size();
                            } else if (rows != null && !rows.isEmpty()) {
                                JSONArray firstRow = rows.getJSONArray(0);
                                colCount = firstRow != null ? firstRow.size() : 0;
                            }
                            if (colCount == 0) {
                                colCount = table.getNumberOfColumns();
                            }

                            if (colCount > 0) {
                                int[] estimatedWidths = new int[colCount];
                                int totalEstimatedWidth = 0;

                                for (int j = 0; j < colCount; j++) {
                                    // Each named column's width is estimated from its longest text
                                    // by character count, across the header and every cell in that
                                    // column. Columns beyond the header list get a flat 100.
                                    if (columns != null && j < columns.size()) {
                                        String columnName = columns.getString(j);
                                        String longestText = columnName;
                                        if (rows != null && !rows.isEmpty()) {
                                            for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
                                                JSONArray rowData = rows.getJSONArray(rowIndex);
                                                if (rowData != null && j < rowData.size()) {
                                                    String cellText = rowData.getString(j);
                                                    if (cellText != null && cellText.length() > longestText.length()) {
                                                        longestText = cellText;
                                                    }
                                                }
                                            }
                                        }
                                        int estimatedWidth = estimateTextWidth(longestText);
                                        estimatedWidths[j] = estimatedWidth;
                                        totalEstimatedWidth += estimatedWidth;
                                    } else {
                                        estimatedWidths[j] = 100;
                                        totalEstimatedWidth += 100;
                                    }
                                }

                                // The estimates are scaled to fill 890 points, which is the table
                                // width minus 10. Example with estimates 80, 120 and 300 (total
                                // 500): the scale is 1.78, giving 142, 213 and 534 (total 889),
                                // and the 1-point remainder goes to the widest column, making it
                                // 535.
                                if (totalEstimatedWidth > 0) {
                                    int maxSafeWidth = tableWidth - 10;
                                    double scaleFactor = (double) maxSafeWidth / totalEstimatedWidth;

                                    // With more than five columns, the scale is also capped at 890
                                    // / (columns × 100). For example, 8 columns each estimated at
                                    // 80 get min(1.39, 1.1125), so each becomes 89, and the unused
                                    // 178 points go to the widest column.
                                    if (colCount > 5) {
                                        scaleFactor = Math.min(scaleFactor, (double) maxSafeWidth / (colCount * 100));
                                    }

                                    int[] scaledWidths = new int[colCount];
                                    int totalScaledWidth = 0;
                                    for (int j = 0; j < colCount; j++) {
                                        // Every column gets at least 80 points after scaling,
                                        // which can push the total past 890 when there are many
                                        // columns.
                                        scaledWidths[j] = Math.max(80, (int) (estimatedWidths[j] * scaleFactor));
                                        totalScaledWidth += scaledWidths[j];
                                    }

                                    // When the 80-point minimum overflows, widths are shrunk
                                    // proportionally with a 70-point minimum. For 12 columns: 12 ×
                                    // 80 = 960, and the factor 0.927 gives 74 each (888), so 2
                                    // points go back to column 0. With thirteen or more columns,
                                    // 70 × columns already exceeds 890.
                                    if (totalScaledWidth > maxSafeWidth) {
                                        double adjustmentFactor = (double) maxSafeWidth / totalScaledWidth;
                                        totalScaledWidth = 0;
                                        for (int j = 0; j < colCount; j++) {
                                            scaledWidths[j] = Math.max(70, (int) Math.floor(scaledWidths[j] * adjustmentFactor));
                                            totalScaledWidth += scaledWidths[j];
                                        }
                                    }

                                    // The remaining gap goes to the widest column. Because only a
                                    // strictly larger width replaces the current choice, ties go
                                    // to the leftmost column.
                                    if (totalScaledWidth < maxSafeWidth) {
                                        int diff = maxSafeWidth - totalScaledWidth;
                                        int maxWidthIndex = 0;
                                        for (int j = 1; j < colCount; j++) {
                                            if (scaledWidths[j] > scaledWidths[maxWidthIndex]) {
                                                maxWidthIndex = j;
                                            }
                                        }
                                        scaledWidths[maxWidthIndex] += diff;
                                    }

                                    for (int j = 0; j < colCount; j++) {
                                        table.setColumnWidth(j, scaledWidths[j]);
                                    }
                                } else {
                                    for (int j = 0; j < colCount; j++) {
                                        table.setColumnWidth(j, 100);
                                    }
                                }
                            }

                            // The next element starts 10 points below the table, on top of the
                            // 5-point gap above it.
                            currentY += topSpacing + tableHeight + 10;
                        }
                    }
                    break;
                // The summary box is 12-point text at the cursor. Its height is estimated from the
                // character count instead of being measured.
                case "summary":
                    String summary = data.getString("summary");
                    if (summary != null && !summary.isEmpty()) {
                        XSLFTextBox summaryBox = slide.createTextBox();
                        summaryBox.clearText();
                        XSLFTextParagraph summaryPara = summaryBox.addNewTextParagraph();
                        XSLFTextRun summaryRun = summaryPara.addNewTextRun();
                        summaryRun.setText(summary);
                        summaryRun.setFontFamily("微软雅黑");
                        summaryRun.setFontSize(12.0);
                        int summaryWidth = contentWidth;
                        JSONArray imagesData = data.getJSONArray("images");
                        int summaryIndex = orderList.indexOf("summary");
                        int imagesIndex = orderList.indexOf("images");
                        int tablesIndex = orderList.indexOf("tables");
                        
                        // If images come after the summary and the images branch will draw the
                        // 300-point right-hand column, the summary narrows to 900 − 300 = 600. It
                        // then ends at x = 630, where that column starts.
                        if (imagesData != null && !imagesData.isEmpty() && summaryIndex != -1 && imagesIndex != -1 && summaryIndex < imagesIndex) {
                            summaryWidth = contentWidth - 300;
                        }
                        
                        int summaryY = currentY;
                        // An extra 10 points of gap are added only when tables come before the
                        // summary in the order.
                        if (tablesIndex != -1 && summaryIndex != -1 && tablesIndex < summaryIndex) {
                            summaryY += 10;
                        }
                        
                        // About 6 points per character. At 900 wide that is 150 characters per
                        // line, so a 400-character summary gives ceil(2.67) = 3 lines, 45 points
                        // tall; the minimum is 30.
                        int charsPerLine = summaryWidth / 6;
                        int lines = (int) Math.ceil((double) summary.length() / charsPerLine);
                        int summaryHeight = Math.max(30, lines * 15);
                        summaryBox.setAnchor(new Rectangle(marginLeft, summaryY, summaryWidth, summaryHeight));
                        currentY = summaryY + summaryHeight + 15;
                    }
                    break;
            }
        }
    }

    /**
     * Adds the logo to a template cover slide, 50 points in from the right edge and 50 points
     * down, slightly inset compared with the generated-cover position. Blank URLs do nothing,
     * backticks are removed, and fetch or insert failures are printed without being thrown.
     */
    private static void addLogoToSlide(XSLFSlide slide, String logoUrl) throws Exception {
        if (logoUrl == null || logoUrl.trim().isEmpty()) {
            return;
        }

        try {
            logoUrl = logoUrl.trim().replace("`", "");
            Dimension pageSize = slide.getSlideShow().getPageSize();
            int width = (int) pageSize.getWidth();
            int logoX = width - LOGO_WIDTH - 50;
            int logoY = 50;

            byte[] logoData = getImageData(logoUrl);
            XMLSlideShow ppt = slide.getSlideShow();
            XSLFPictureData pictureData = ppt.addPicture(logoData, PictureData.PictureType.PNG);
            XSLFPictureShape pictureShape = slide.createPicture(pictureData);
            pictureShape.setAnchor(new java.awt.Rectangle(logoX, logoY, LOGO_WIDTH, LOGO_HEIGHT));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rough width of a column in points: 12 per CJK ideograph or full-width form character and 6
     * for any other character, clamped to 80–300. For example, 4 ideographs give 48, raised to 80,
     * and 30 ASCII characters give 180. Null or empty text returns 50, which is below the clamp
     * floor.
     */
    private static int estimateTextWidth(String text) {
        if (text == null || text.isEmpty()) {
            return 50;
        }

        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c >= '\u4e00' && c <= '\u9fff') || (c >= '\uff00' && c <= '\uffef')) {
                width += 12;
            } else {
                width += 6;
            }
        }

        width = Math.max(width, 80);
        width = Math.min(width, 300);

        return width;
    }

    /**
     * Loads image bytes for every picture in the deck. The trimmed, backtick-free string is
     * checked by NetUtils and then opened without following redirects. A blank URL throws
     * IllegalArgumentException, while network and read errors surface as IOException to callers
     * that print and skip them.
     */
    private static byte[] getImageData(String imageUrl) throws IOException {
        if (imageUrl == null || imageUrl.trim().isEmpty()) {
            throw new IllegalArgumentException(ResManager.loadKDString("图片URL不能为空", "ReportPPTUtils_auto_12", "ai-gai-core"));
        }
        imageUrl = imageUrl.trim().replace("`", "");

        NetUtils.checkUrlAccess(imageUrl);

        try (InputStream is = NetUtils.openWithoutRedirects(new URL(imageUrl))) {
            // The whole image is read into memory in 4 KB chunks until end of stream, because
            // XMLSlideShow.addPicture needs a byte array.
            byte[] buffer = new byte[4096];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int bytesRead;
            while ((bytesRead = is.read(buffer)) != -1) {
                baos.write(buffer, 0, bytesRead);
            }
            return baos.toByteArray();
        }
    }

    /**
     * Builds the table rows in order: an optional merged title row, an optional header row from
     * "columns", and then one row per "rows" entry. It returns the table unanchored; the caller
     * positions it and sets column widths.
     */
    private static XSLFTable createTable(XSLFSlide slide, JSONObject tableObj) {
        JSONArray columns = tableObj.getJSONArray("columns");
        JSONArray rows = tableObj.getJSONArray("rows");
        String tableTitle = tableObj.getString("title");
        String firstRowBgColorStr = tableObj.getString("firstRowBgColor");
        Color firstRowBgColor = TABLE_HEADER_BG_COLOR;

        // firstRowBgColor accepts six hex digits with or without '#'; anything else keeps the
        // default light grey. For example, "#336699" gives RGB (51, 102, 153).
        if (firstRowBgColorStr != null && firstRowBgColorStr.matches("#?[0-9a-fA-F]{6}")) {
            String hex = firstRowBgColorStr.replace("#", "");
            try {
                int rgb = Integer.parseInt(hex, 16);
                firstRowBgColor = new Color((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        int colCount = 0;
        int rowCount = rows != null ? rows.size() : 0;

        if (columns != null && !columns.isEmpty()) {
            colCount = columns.size();
        } else if (rows != null && !rows.isEmpty()) {
            JSONArray firstRow = rows.getJSONArray(0);
            colCount = firstRow != null ? firstRow.size() : 0;
        }

        XSLFTable table = slide.createTable();

        // The title row gets the custom first-row colour across all columns. The text goes only in
        // cell 0, and the row is merged horizontally so the title spans the table.
        if (tableTitle != null && !tableTitle.isEmpty()) {
            XSLFTableRow titleRow = table.addRow();
            titleRow.setHeight(40);

            for (int j = 0; j < colCount; j++) {
                XSLFTableCell cell = titleRow.addCell();
                cell.clearText();

                cell.setFillColor(firstRowBgColor);
                cell.setVerticalAlignment(VerticalAlignment.MIDDLE);

                if (j == 0) {
                    XSLFTextParagraph para = cell.addNewTextParagraph();
                    para.setTextAlign(TextParagraph.TextAlign.LEFT);

                    XSLFTextRun run = para.addNewTextRun();
                    run.setText(tableTitle);
                    run.setFontFamily("微软雅黑");
                    run.setFontSize(12.0);
                    run.setFontColor(DEFAULT_TEXT_COLOR);
                }
            }

            if (colCount > 1) {
                table.mergeCells(0, 0, 0, colCount - 1);
            }
        }

        if (columns != null && !columns.isEmpty()) {
            XSLFTableRow headerRow = table.addRow();
            headerRow.setHeight(40);
            for (int j = 0; j < colCount; j++) {
                XSLFTableCell headerCell = headerRow.addCell();
                headerCell.clearText();
                String columnName = columns.getString(j);
                XSLFTextParagraph para = headerCell.addNewTextParagraph();
                para.setTextAlign(TextParagraph.TextAlign.CENTER);
                headerCell.setVerticalAlignment(VerticalAlignment.MIDDLE);
                XSLFTextRun run = para.addNewTextRun();
                run.setText(columnName);
                run.setFontFamily("微软雅黑");
                run.setFontSize(12.0);
                // Header text is black when a title row exists or the fill is the default grey; it
                // is white only when the header itself carries a custom first-row colour.
                run.setFontColor((tableTitle != null && !tableTitle.isEmpty()) || TABLE_HEADER_BG_COLOR.equals(firstRowBgColor) ? DEFAULT_TEXT_COLOR : Color.WHITE);
                // When a title row took the custom colour, the header falls back to the default
                // grey, so the custom colour appears only on the first row.
                if (tableTitle != null && !tableTitle.isEmpty()) {
                    headerCell.setFillColor(TABLE_HEADER_BG_COLOR);
                } else {
                    headerCell.setFillColor(firstRowBgColor);
                }
            }
        }
        // Each data row gets as many cells as its own JSON array, so rows can have different
        // lengths from the header. A null entry produces an empty 40-point row.
        for (int i = 0; i < rowCount; i++) {
            XSLFTableRow row = table.addRow();
            row.setHeight(40);

            JSONArray rowData = rows.getJSONArray(i);
            if (rowData != null) {
                for (int j = 0; j < rowData.size(); j++) {
                    XSLFTableCell cell = row.addCell();
                    cell.clearText();
                    String cellText = rowData.getString(j);

                    XSLFTextParagraph para = cell.addNewTextParagraph();
                    para.setTextAlign(TextParagraph.TextAlign.CENTER);
                    cell.setVerticalAlignment(VerticalAlignment.MIDDLE);


                    // The alternation counts data rows only, so the first data row is always light
                    // blue whether or not title and header rows exist.
                    if (i % 2 == 0) {
                        cell.setFillColor(TABLE_ROW_BG_COLOR_LIGHT_BLUE);
                    } else {
                        cell.setFillColor(TABLE_ROW_BG_COLOR_WHITE);
                    }

                    XSLFTextRun run = para.addNewTextRun();
                    run.setText(cellText);
                    run.setFontFamily("微软雅黑");
                    run.setFontSize(12.0);
                    run.setFontColor(DEFAULT_TEXT_COLOR);
                }
            }
        }

        return table;
    }

    /**
     * Sets a 1-point border of the given colour on every edge of every cell. Each border-edge enum
     * constant is passed through reflection to the cell's setBorderColor and setBorderWidth. The
     * first failure is logged and ends the whole pass.
     */
    private static void setTableBorderColor(XSLFTable table, Color borderColor) {
        try {
            Class<?> borderEdgeClass = Class.forName("org.apache.poi.sl.usermodel.TableCell$BorderEdge");
            for (XSLFTableRow row : table) {
                for (XSLFTableCell cell : row) {
                    Object[] edges = borderEdgeClass.getEnumConstants();
                    if (edges != null) {
                        for (Object edge : edges) {
                            Method setBorderColorMethod = cell.getClass().getMethod("setBorderColor", borderEdgeClass, java.awt.Color.class);
                            setBorderColorMethod.invoke(cell, edge, borderColor);
                            Method setBorderWidthMethod = cell.getClass().getMethod("setBorderWidth", borderEdgeClass, double.class);
                            setBorderWidthMethod.invoke(cell, edge, 1.0);
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.info("设置表格边框颜色失败: " + e.getMessage());
        }
    }

    /**
     * Stores the caller's string as the "AIGC" custom document property. Any failure is only
     * logged, so the deck is still written without it.
     */
    private static void addAIGCMetadata(XMLSlideShow ppt, String aigcMetadata) {
        try {
            POIXMLProperties properties = ppt.getProperties();
            POIXMLProperties.CustomProperties customProps = properties.getCustomProperties();
            customProps.addProperty("AIGC", aigcMetadata);
            log.info("已添加AIGC元数据到PPT自定义属性");
        } catch (Exception e) {
            log.info("添加AIGC元数据到PPT自定义属性失败: {}" + e.getMessage());
        }
    }
}
