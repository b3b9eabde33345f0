/*
 * Reads the font families installed in the local graphics environment and chooses a font name from
 * a fixed preference list of CJK-capable fonts. The installed set is static and is filled by the
 * constructor, so getFont must run before getLocalFonts holds anything. getChineseFont() resolves
 * the choice once and caches it in a static field for later calls.
 */
package kd.ai.gai.core.agent.tool.model;

import java.awt.GraphicsEnvironment;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.orm.util.CollectionUtils;

// 基础字体单例
public class BaseFontSingleton {

    /**
     * Preference order matters: the first entry is the default, and later entries are fallbacks
     * tried in array order.
     */
    private static final String[] CHINESE_FONTS = {"Microsoft YaHei", "Microsoft YaHei UI", "Microsoft YaHei UI Light",
        "微软雅黑", "微软雅黑 Light", "华文中宋", "华文仿宋", "华文宋体", "华文楷体", "华文细黑", "方正黑体", "方正仿宋",
        "方正仿宋", "方正楷体", "方正舒体", "宋体", "新宋体", "Arial Unicode MS", "Dialog", "DialogInput",
        "Microsoft JhengHei", "Microsoft JhengHei Light", "Microsoft JhengHei UI", "Microsoft JhengHei UI Light",
        "SansSerif", "Dejavu Sans", "SurSong"};

    /**
     * Created lazily on the first getFont call.
     */
    private static BaseFontSingleton font;

    private static final Set<String> localFonts = new HashSet<>();

    private static String chineseFont;

    private BaseFontSingleton() {
        initLocalFonts();
    }

    public static BaseFontSingleton getFont() {
        if (font == null) {
            font = new BaseFontSingleton();
        }
        return font;
    }

    public Set<String> getLocalFonts() {
        return localFonts;
    }

    /**
     * The first result is cached, so fonts installed later are not seen.
     */
    public String getChineseFont() {
        if (chineseFont != null) {
            return chineseFont;
        }
        chineseFont = getChineseFont(CHINESE_FONTS[0]);
        return chineseFont;
    }

    /**
     * Returns defaultFont when no fonts were detected or when it is installed. Otherwise it
     * returns the first other listed font that is installed; if none is, it returns defaultFont
     * anyway. For example, with only "宋体" and "Dialog" installed, the default "Microsoft YaHei"
     * gives "宋体" because it comes first in the list.
     */
    public String getChineseFont(String defaultFont) {
        if (!CollectionUtils.isEmpty(localFonts) && !localFonts.contains(defaultFont)) {
            for (String font : CHINESE_FONTS) {
                if (font.equals(defaultFont)) {
                    continue;
                }
                if (localFonts.contains(font)) {
                    return font;
                }
            }
        }
        return defaultFont;
    }


    private void initLocalFonts() {
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        if (ge != null) {
            String[] fontName = ge.getAvailableFontFamilyNames();
            // Guards null results before adding names to the shared static set.
            if (fontName != null) {
                localFonts.addAll(Arrays.asList(fontName));
            }
        }
    }
}
