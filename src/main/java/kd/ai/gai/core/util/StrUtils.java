/*
 * Static string and JSON helpers that convert between Long and String, test whether text parses as
 * JSON with fastjson, and render results as text. They also trim or cut generated content (leading
 * newlines, an html section, a fenced code block) and make short random ids. Another helper turns
 * serialized filter JSON into a QFilter for an entity. The methods are independent of one another,
 * except that extractJsonBlock delegates to extractCodeBlock.
 */
package kd.ai.gai.core.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.UUID;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;

import org.apache.commons.lang3.StringUtils;

public class StrUtils {

    public static String longAsString(Long id) {
        return id == null ? null : id.toString();
    }

    public static long stringToLong(String str) {
        // Null or empty gives 0 ("42" gives 42, "" gives 0); non-numeric text throws
        // NumberFormatException, unlike isLong.
        return StringUtils.isNotEmpty(str) ? Long.parseLong(str) : 0L;
    }

    public static boolean isLong(String str) {
        try {
            // A null argument also throws NumberFormatException here, so isLong(null) returns
            // false.
            Long.parseLong(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean isValidJson(String jsonStr) {
        // A bare number or quoted string parses but returns false. Like the two checks below, a
        // parse error returns false.
        try {
            Object obj = JSONObject.parse(jsonStr);
            return obj instanceof JSONObject || obj instanceof JSONArray;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isValidJSONObject(String jsonStr) {
        try {
            // Success means only that parsing threw nothing; the parsed value is discarded.
            JSONArray.parseObject(jsonStr);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isValidJSONArray(String jsonStr) {
        try {
            JSONArray.parseArray(jsonStr);
            return true;
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * 获取处理结果
     *
     * @param result 结果对象
     * @return 结果字符串
     */
    public static String getEvalResult(Object result) {
        String str = null;
        if (result != null) {
            if (result instanceof String) {
                str = result.toString();
            } else {
                // Circular-reference detection is off, so an object reachable twice is written out
                // in full each time instead of as a reference; null input yields null.
                str = JSONObject.toJSONString(result, SerializerFeature.DisableCircularReferenceDetect);
            }
        }
        return str;
    }


    /**
     * 清理开头的换行符
     *
     * @param content 内容
     * @return 清理完成的内容
     */
    public static String clearStartNewLine(String content) {
        // Only "\n" is stripped, so "\n\nabc" gives "abc" but "\r\nabc" is returned unchanged;
        // null stays null.
        while (StringUtils.startsWith(content, "\n")) {
            content = content.substring(1);
        }
        return content;
    }

    public static String generateShortUUID(int length) {
        // The dash-free UUID has 32 hex characters, so larger lengths are capped at 32, and a
        // negative length makes substring throw.
        String uuid = UUID.randomUUID().toString().replace("-", "");

        length = Integer.min(length, uuid.length());
        return uuid.substring(0, length);
    }

    public static String extractHtml(String content) {
        // The tag is searched in a lower-cased copy so that "<HTML" also matches, but the cut is
        // taken from the original content.
        String littleHtml = StringUtils.toRootLowerCase(content);

        int startIndex = littleHtml.indexOf("<html");
        int endIndex = littleHtml.lastIndexOf("</html>");

        // Example: "x<html>a</html>y" has start 1 and end 8, so the result is "<html>a</html>";
        // lastIndexOf keeps everything up to the last closing tag, and a missing tag returns the
        // content unchanged.
        if(startIndex >= 0 && endIndex > startIndex){
            return content.substring(startIndex, endIndex + "</html>".length());
        }

        return content;
    }

    public static QFilter transFilterJson2QFilter(String entityId, String filterJson) {
        FilterCondition filterCondition = SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityId);
        FilterBuilder filterBuilder = new FilterBuilder(entityType, filterCondition);
        // buildFilter must run before getQFilter; the entity id must resolve in
        // EntityMetadataCache for the filter to be built against its fields.
        filterBuilder.buildFilter();
        return filterBuilder.getQFilter();
    }

    /**
     * 从生成的内容中提取代码
     */
    public static String extractCodeBlock(String content, String language) {
        if (StringUtils.isEmpty(content)) {
            return "";
        }
        String tag = "```" + language;
        // Only the first fence with this tag is used, and the match is by prefix, so "```jsonc"
        // also matches "json"; with no tag the content is returned unchanged.
        int p = content.indexOf(tag);
        if (p == -1) return content;

        String code = content.substring(p + tag.length());

        // Example: "```json\n{\"a\":1}\n```" leaves "\n{\"a\":1}\n" after the cut, and the two
        // trims below give {"a":1}; without a closing fence all remaining text is kept.
        p = code.indexOf("```");
        if (p != -1) {
            code = code.substring(0, p);
        }

        if(!code.isEmpty() && code.charAt(0) == '\n'){
            code = code.substring(1);
        }
        if(!code.isEmpty() && code.charAt(code.length() -1) == '\n'){
            code = code.substring(0, code.length() - 1);
        }
        return code;
    }

    /**
     * 提取名称为 json 的代码段
     */
    public static String extractJsonBlock(String content) {
        return extractCodeBlock(content, "json");
    }
}
