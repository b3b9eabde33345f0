/*
 * Parses a multipart/form-data body held as a string into FormDataEntity values keyed by field
 * name. The constructor calls parse at once. parse normalises line endings, finds the boundary
 * line and splits the body on it. parsePart reads each part's headers and content, and attribute
 * takes name and filename from the Content-Disposition value. Callers read the results afterwards
 * through getParameters.
 */
package kd.ai.gai.core.agent.tool.util;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.ai.gai.core.agent.tool.model.FormDataEntity;

/**
 * 解析以文本保存的 multipart/form-data 请求体。
 * <p>
 * 分隔行取第一行以 "--" 开头的非空行；每个部分由头部（Content-Disposition、Content-Type）、一个空行和内容组成，
 * 行结束符可以是 CRLF 或 LF。Content-Disposition 带 filename 的部分是文件（内容按 UTF-8 转为字节），
 * 否则是文本字段。同名字段以后出现的为准。没有分隔行或某个部分缺少 name 时抛出 IllegalArgumentException。
 */
public class MultiPartStringParser {

    /**
     * The attribute must start the value or follow a semicolon, so in form-data; name="a";
     * filename="b.txt" this pattern yields "a" and never matches inside filename; group 1 holds a
     * quoted value, group 2 an unquoted one.
     */
    private static final Pattern NAME_PATTERN = Pattern.compile("(?i)(?:^|;)\\s*name\\s*=\\s*(?:\"([^\"]*)\"|([^;\\s]+))");
    private static final Pattern FILENAME_PATTERN = Pattern.compile("(?i)(?:^|;)\\s*filename\\s*=\\s*(?:\"([^\"]*)\"|([^;\\s]+))");

    /**
     * Insertion order is kept, and a repeated name replaces the value while keeping its first
     * position.
     */
    private final Map<String, FormDataEntity> parameters = new LinkedHashMap<>();

    public MultiPartStringParser(String body) {
        parse(body);
    }

    public Map<String, FormDataEntity> getParameters() {
        return parameters;
    }

    private void parse(String body) {
        if (body == null || body.trim().isEmpty()) {
            return;
        }
        // Turning CRLF into LF lets the later splits and the "\n\n" header search handle both
        // line-ending styles alike.
        String text = body.replace("\r\n", "\n");
        String boundaryLine = null;
        for (String line : text.split("\n")) {
            if (line.trim().isEmpty()) {
                continue;
            }
            if (line.startsWith("--")) {
                boundaryLine = line.trim();
                // If the first boundary-like line is the closing marker, such as "--xyz--", it is
                // cut back to "--xyz"; the length check leaves a bare "----" as it is.
                if (boundaryLine.endsWith("--") && boundaryLine.length() > 4) {
                    boundaryLine = boundaryLine.substring(0, boundaryLine.length() - 2);
                }
                break;
            }
        }
        if (boundaryLine == null) {
            throw new IllegalArgumentException("multipart body has no boundary line");
        }
        // The boundary is quoted so its characters are not read as regex, and the limit -1 keeps
        // trailing empty sections.
        String[] sections = text.split(Pattern.quote(boundaryLine), -1);
        // sections[0] is the text before the first boundary
        for (int i = 1; i < sections.length; i++) {
            String section = sections[i];
            if (section.trim().isEmpty() || section.startsWith("--")) {
                // the closing "--" marker
                continue;
            }
            // Drops the newline that ended the boundary line, so the part starts with its first
            // header.
            parsePart(section.startsWith("\n") ? section.substring(1) : section);
        }
    }

    private void parsePart(String part) {
        int headerEnd = part.indexOf("\n\n");
        String headerText = headerEnd < 0 ? part : part.substring(0, headerEnd);
        String content = headerEnd < 0 ? "" : part.substring(headerEnd + 2);
        // Only the single newline before the next boundary is removed; any further blank lines
        // stay in the content.
        if (content.endsWith("\n")) {
            content = content.substring(0, content.length() - 1);
        }
        String disposition = null;
        String contentType = null;
        for (String header : headerText.split("\n")) {
            int colon = header.indexOf(':');
            if (colon <= 0) {
                continue;
            }
            String name = header.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            String value = header.substring(colon + 1).trim();
            if ("content-disposition".equals(name)) {
                disposition = value;
            } else if ("content-type".equals(name)) {
                contentType = value;
            }
        }
        if (disposition == null) {
            throw new IllegalArgumentException("multipart part has no Content-Disposition header");
        }
        String fieldName = attribute(NAME_PATTERN, disposition);
        if (fieldName == null || fieldName.isEmpty()) {
            throw new IllegalArgumentException("multipart part has no name: " + disposition);
        }
        String fileName = attribute(FILENAME_PATTERN, disposition);
        if (fileName != null) {
            parameters.put(fieldName, new FormDataEntity(fieldName, content.getBytes(StandardCharsets.UTF_8), fileName, contentType));
        } else {
            parameters.put(fieldName, new FormDataEntity(fieldName, content));
        }
    }

    private static String attribute(Pattern pattern, String disposition) {
        Matcher matcher = pattern.matcher(disposition);
        if (!matcher.find()) {
            return null;
        }
        // A quoted empty value gives an empty string, not null, so filename="" still makes the
        // part a file.
        return matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
    }
}
