package kd.ai.gai.core.util;

/**
 * <p>功能描述: 清理markdown</p>
 */
public class MarkdownCleaner {

    /**
     * 移除所有Mermaid代码块
     *
     * @param markdown 原始Markdown文本
     * @return 清理后的Markdown文本
     */
    public static String removeMermaid(String markdown) {
        // 匹配Mermaid代码块（跨行）
        String result = markdown.replaceAll("(?s)```mermaid.*?```", "");
        // 处理可能存在的残留标记
        result = result.replaceAll("(?m)^```mermaid[ \\t]*$", "");
        // Lazy matching removes each Mermaid block separately. An unclosed ```mermaid opening line
        // is then dropped, and only the ends are trimmed.
        return result.trim();
    }

    /**
     * 移除所有图片
     *
     * @param markdown 原始Markdown文本
     * @return 清理后的Markdown文本
     */
    public static String removeImages(String markdown) {
        // 匹配图片语法 ![alt](url)
        String result = markdown.replaceAll("!\\[.*?\\]\\([^)]*\\)", "");
        // Alt text cannot span lines, and the URL stops at its first ')'.
        return result.trim();
    }
}
