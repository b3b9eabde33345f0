/*
 * Strips markup from generated report text. Indicator tags such as [gaiind]{...}[/gaiind] are
 * replaced by the value field of their JSON body, and numeric superscript citation markers are
 * removed. Both methods return null or empty input unchanged.
 */
package kd.ai.gai.core.aicreator.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.ai.gai.core.enuz.agent.GaiTagEnum;

/**
 * 指标标签替换工具类
 *
 */
public class ReportGenerateUtils {

    /**
     * 匹配指标标签的正则表达式
     * 形如 [gaiind]{"type":"singleIndex","value":"daily_sales_amount"}[/gaiind]
     */
    private static final Pattern INDICATOR_TAG_PATTERN = Pattern.compile(
            String.format("\\[%s](.*?)\\[/%s]", GaiTagEnum.gaiind.name(), GaiTagEnum.gaiind.name()),
            Pattern.DOTALL
    );

    /**
     * Captures a double-quoted value of a "value" key, with optional whitespace around the colon.
     * Example: "value" : "daily_sales_amount" gives daily_sales_amount.
     */
    private static final Pattern VALUE_PATTERN = Pattern.compile("\"value\"\\s*:\\s*\"([^\"]*)\"");

    /**
     * Matches only bracketed digits such as <sup>[12]</sup>, so other superscript content stays.
     */
    private static final Pattern SUP_CITATION_PATTERN = Pattern.compile("<sup>\\[\\d+]</sup>");

    /*
    *去除内容中的指标标签，保留指标值
    * */
    public static String clearGaiIndicatorTag(String content) {
        if (content == null || content.isEmpty()) {
            return content;
        }

        // 匹配内容中的指标标签
        Matcher tagMatcher = INDICATOR_TAG_PATTERN.matcher(content);
        StringBuffer sb = new StringBuffer();

        // The lazy, DOTALL pattern ends each tag at its first closing tag, and a tag body may span
        // several lines.
        while (tagMatcher.find()) {
            // 获取标签内部的JSON内容
            String jsonBody = tagMatcher.group(1);

            // 从JSON中提取value字段的值
            Matcher valueMatcher = VALUE_PATTERN.matcher(jsonBody);
            if (valueMatcher.find()) {
                String targetName = valueMatcher.group(1).trim();
                // 用value值替换整个标签
                tagMatcher.appendReplacement(sb, Matcher.quoteReplacement(targetName));
            } else {
                // 如果找不到value，保留去除首尾空白后的原标签
                tagMatcher.appendReplacement(sb, Matcher.quoteReplacement(tagMatcher.group(0).trim()));
            }
        }

        // Copies the text after the last tag, which would otherwise be lost.
        tagMatcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * 清除内容中的角标引用，如<sup>[1]</sup>、<sup>[2]</sup>等
     *
     * @param content 需要处理的文本内容
     * @return 清除角标引用后的文本内容
     */
    public static String clearSupCitationTag(String content) {
        if (content == null || content.isEmpty()) {
            return content;
        }

        Matcher matcher = SUP_CITATION_PATTERN.matcher(content);
        return matcher.replaceAll("");
    }
}
