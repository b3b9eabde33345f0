/*
 * Makes a square avatar image that shows the first character of a name on a randomly chosen color
 * pair, encodes it as PNG and uploads it to the image file service. createImages drives the flow:
 * buildImageParam cleans the name and builds a tenant-, account-, month- and form-scoped path with
 * a random suffix; uploadImage draws and uploads, then replaces that path with the one the server
 * returns. The color pair is picked lazily once per instance, so text and background always come
 * from the same pair. The font comes from BaseFontSingleton.
 */
package kd.ai.gai.core.agent.tool.model;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Optional;
import java.util.UUID;

import javax.imageio.ImageIO;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

// 图标生成参数
public class ImageParam {
    private static final Log logger = LogFactory.getLog(ImageParam.class);

    // 默认分辨率
    private static final int DEFAULT_WIDTH = 68;

    private static final int DEFAULT_HEIGHT = 68;

    private static final String DEFAULT_FORMAT = "png";

    private static final int CHINESE_FONT_SIZE = 32;

    private static final int OTHER_FONT_SIZE = 40;

    private static final String CHINESE_REGEX = "[\u4e00-\u9fa5]";

    private static final String FOLDER_IMAGES = "images";

    private static final String EXTENSION_PNG = ".png";

    private static final String FILE_NAME_SEPARATOR = "-";

    /**
     * Splitting on the empty string gives 62 one-character strings, so indexes 0 to 61 are valid
     * for the "% 62" lookup.
     */
    private static final String[] UUID_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".split("");

    public static final String FILE_PATH_SEPARATOR = "/";

    /**
     * In each pair the first color is a strong text color and the second a pale background of the
     * same hue.
     */
    private static final ColorPair[] COLOR_PAIRS = {
        new ColorPair(new Color(0xF8, 0x0D, 0x58), new Color(0xFF, 0xED, 0xF0)),
        new ColorPair(new Color(0xF8, 0x60, 0x21), new Color(0xFF, 0xF4, 0xEB)),
        new ColorPair(new Color(0xF9, 0x99, 0x1D), new Color(0xFF, 0xFA, 0xED)),

        new ColorPair(new Color(0x31, 0xB9, 0xB1), new Color(0xE9, 0xFC, 0xF7)),
        new ColorPair(new Color(0x34, 0xB0, 0xF1), new Color(0xEB, 0xFB, 0xFF)),
        new ColorPair(new Color(0x28, 0x6F, 0xF5), new Color(0xEB, 0xF4, 0xFF)),

        new ColorPair(new Color(0x22, 0x5F, 0xD9), new Color(0xEA, 0xF5, 0xFF)),
        new ColorPair(new Color(0x70, 0x1D, 0xF0), new Color(0xF7, 0xEE, 0xFF))
    };

    // 图片路径
    private String path;

    // 图片宽度
    private int width = DEFAULT_WIDTH;

    // 图片高度
    private int height = DEFAULT_HEIGHT;

    // 图片的首个图形或字符
    private String writing;

    // 颜色对
    private ColorPair colorPair;

    // 图片格式
    private String formatName = DEFAULT_FORMAT;

    // 创建新文件时避免重名
    private boolean createNewFileWhenExists;

    private final SecureRandom secureRandom = new SecureRandom();

    public ImageParam() {
    }

    /**
     * Any exception, including a null name, gives an empty result. An IOException is caught inside
     * uploadImage instead, so in that case the result holds the locally built path, not a server
     * path.
     */
    public static Optional<String> createImages(String name, String formNumber) {
        try {
            ImageParam imageParam = buildImageParam(name, formNumber);
            imageParam.uploadImage();
            return Optional.ofNullable(imageParam.getPath());
        } catch (Exception e) {
            logger.error("Failed to create avatar: " + e.getMessage(), e);
            return Optional.empty();
        }
    }

    /**
     * The folder's last segment becomes a file-name prefix: "/t/a/yyyyMM/f/images" plus "-", eight
     * random characters and ".png" gives ".../f/images-Ab3x9Kq2.png".
     */
    public static ImageParam buildImageParam(String name, String formNumber) {
        name = removeSymbols(name);
        ImageParam imageParam = new ImageParam();
        String folder = getImageAbstractFolder(formNumber);
        imageParam.setPath(folder + FILE_NAME_SEPARATOR + generateShortUUID() + EXTENSION_PNG);
        imageParam.setWriting(name);
        imageParam.setCreateNewFileWhenExists(true);
        return imageParam;
    }

    private static String generateShortUUID() {
        StringBuilder shortBuffer = new StringBuilder();
        String uuid = UUID.randomUUID().toString().replace("-", "");
        // Each of eight groups of four hex digits (0 to 65535) is reduced modulo 62; for example
        // "00ff" is 255, and 255 % 62 = 7 selects "h".
        for (int i = 0; i < 8; i++) {
            String hex = uuid.substring(i * 4, i * 4 + 4);
            int x = Integer.parseInt(hex, 16);
            shortBuffer.append(UUID_CHARS[x % 62]);

        }
        return shortBuffer.toString();
    }

    /**
     * Keeps ASCII letters, digits and common CJK characters, so "AI-助手!" becomes "AI助手"; a null
     * input throws NullPointerException.
     */
    public static String removeSymbols(String input) {
        // 使用正则表达式，去除所有不是字符或数字的内容
        return input.replaceAll("[^a-zA-Z0-9\\u4E00-\\u9FA5]", "");
    }

    // 生成并上传图片
    public void uploadImage() {
        try {
            // 生成图片
            BufferedImage image = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g2 = (Graphics2D) image.getGraphics();
            g2.setColor(getBackgroundColor());
            g2.fillRect(0, 0, getWidth(), getWidth());
            // 写字
            String text = getWriting();
            // With blank text, the image is only the background color.
            if (!StringUtils.isBlank(text)) {
                g2.setFont(getWritingFont());
                g2.setColor(getWritingColor());
                FontRenderContext context = g2.getFontRenderContext();
                Rectangle2D bounds = getWritingFont().getStringBounds(text, context);
                // Centers the text box; y adds the ascent (getY is negative) to get the baseline.
                // With width 32, height 43 and y -35 on a 68 square: x = 18 and y = 12.5 + 35,
                // truncated to 47.
                int x = (int) ((getWidth() - bounds.getWidth()) / 2);
                int y = (int) ((getHeight() - bounds.getHeight()) / 2 - bounds.getY());
                g2.drawString(text, x, y);
            }
            // The graphics are released before encoding; the image keeps what was drawn.
            g2.dispose();
            // 生成文件流并上传到附件服务，更新附件路径
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            ImageIO.write(image, getFormatName(), bs);
            InputStream inputStream = new ByteArrayInputStream(bs.toByteArray());
            FileItem fileItem = new FileItem(getName(), getPath(), inputStream);
            fileItem.setCreateNewFileWhenExists(isCreateNewFileWhenExists());
            FileService fileService = FileServiceFactory.getImageFileService();
            // 上传并获取附件地址
            String fileServerPath = fileService.upload(fileItem);
            // After a successful upload, getPath returns the server's location instead of the
            // built one.
            setPath(fileServerPath);
        } catch (IOException e) {
            logger.info("Failed to create and upload image: " + e.getMessage());
        }
    }

    private static String getImageAbstractFolder(String formNumber) {
        // Requires a request context bound to the current thread to supply the tenant and account
        // ids.
        RequestContext context = RequestContext.get();
        SimpleDateFormat sdf = new SimpleDateFormat( "yyyyMM" ) ;
        String date = sdf.format(new Date());
        return String.format("/%s/%s/%s/%s/%s", context.getTenantId(), context.getAccountId(),date,formNumber,FOLDER_IMAGES);
    }

    /**
     * For a path such as ".../images-Ab3x9Kq2.png" this returns "images-Ab3x9Kq2.png"; a blank
     * path gives "".
     */
    public String getName() {
        if (StringUtils.isBlank(path)) {
            return "";
        }
        return path.endsWith(File.separator) ? StringUtils.substringAfterLast(path, File.separator) :
            StringUtils.substringAfterLast(path, FILE_PATH_SEPARATOR);
    }

    // 随机颜色对
    private ColorPair getRandomColorPair() {
        // Picked on first use and then kept, so text and background colors match.
        if (colorPair == null) {
            colorPair = COLOR_PAIRS[secureRandom.nextInt(COLOR_PAIRS.length)];
        }
        return colorPair;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getWriting() {
        return writing;
    }

    /**
     * Only the first non-blank character is stored, after trimming.
     */
    public void setWriting(String writing) {
        this.writing = extractImageText(writing);
    }

    // 生成字体
    public Font getWritingFont() {
        // The regex must match the whole string; this works because writing is a single character.
        // A CJK character gets 32, anything else 40.
        int fontSize = isChinese(writing) ? CHINESE_FONT_SIZE : OTHER_FONT_SIZE;
        return new Font(BaseFontSingleton.getFont().getChineseFont(), Font.PLAIN, fontSize);
    }

    // 图片文字
    private String extractImageText(String name) {
        if (StringUtils.isBlank(name)) {
            return "";
        }
        // charAt takes one UTF-16 unit, which is a full character after removeSymbols.
        return String.valueOf(name.trim().charAt(0));
    }

    private static boolean isChinese(String str) {
        return !StringUtils.isBlank(str) && str.matches(CHINESE_REGEX);
    }

    public Color getWritingColor() {
        return getRandomColorPair().getFontColor();
    }

    public Color getBackgroundColor() {
        return getRandomColorPair().getBackgroundColor();
    }

    public String getFormatName() {
        return formatName;
    }

    public boolean isCreateNewFileWhenExists() {
        return createNewFileWhenExists;
    }

    public void setCreateNewFileWhenExists(boolean createNewFileWhenExists) {
        this.createNewFileWhenExists = createNewFileWhenExists;
    }

    @Override
    public String toString() {
        return "ImageParam{"
            + "path='" + path + '\''
            + ", width=" + width
            + ", height=" + height
            + ", writing='" + writing + '\''
            + ", formatName='" + formatName + '\''
            + ", createNewFileWhenExists=" + createNewFileWhenExists
            + '}';
    }

    /**
     * Immutable holder for one text color and its matching background.
     */
    private static class ColorPair {
        private final Color fontColor;
        private final Color backgroundColor;

        public ColorPair(Color fontColor, Color backgroundColor) {
            this.fontColor = fontColor;
            this.backgroundColor = backgroundColor;
        }

        public Color getFontColor() {
            return fontColor;
        }

        public Color getBackgroundColor() {
            return backgroundColor;
        }
    }
}
