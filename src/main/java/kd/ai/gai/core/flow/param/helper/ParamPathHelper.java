/*
 * Converts between text parameter paths of the form nodeId.paramName followed by accessors and
 * NodeParamPath objects. generateFullPath, generatePathSegments and toString write segment lists
 * as text, and parseFullPath with parsePropertyPath read text back into node id, parameter name
 * and segments. Both directions use the same segment forms: a name becomes .name, a digit string
 * [n], * becomes [*] and *.name becomes [*].name. Such segments, when their names are non-empty
 * and hold no dots or brackets, come back unchanged after a write and a parse. Paths whose
 * parameter begins with system. are matched by a separate pattern, compiled like the others once
 * in the static block.
 */
package kd.ai.gai.core.flow.param.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.bos.dataentity.resource.ResManager;

import org.apache.commons.lang3.StringUtils;

public class ParamPathHelper {
    private static final Pattern FULL_PATH_PATTERN;
    private static final Pattern SYSTEM_PATH_PATTERN;
    private static final Pattern SYSTEM_PARAM_PATTERN;

    /**
     * 生成完整路径表达式
     * @param nodeId 节点ID（非空）
     * @param paramName 参数名（非空）
     * @param pathSegments 路径段列表（允许null或空）
     *                    支持格式：
     *                    - 普通属性: "name"
     *                    - 索引访问: "0"
     *                    - 通配符: "*", "*.name"
     * @return 完整路径表达式
     * @throws IllegalArgumentException 参数校验失败
     */
    public static String generateFullPath(String nodeId, String paramName, List<String> pathSegments) {
        // 1. 基础参数校验
        if (nodeId == null || nodeId.isEmpty()) {
            throw new IllegalArgumentException(ResManager.loadKDString("节点ID不能为空","ParamPathHelper_0","ai-gai-core",new Object[0]));
        }
        if (paramName == null || paramName.isEmpty()) {
            throw new IllegalArgumentException(ResManager.loadKDString("参数名不能为空","ParamPathHelper_1","ai-gai-core",new Object[0]));
        }

        // 2. 构建基础路径
        final StringBuilder path = new StringBuilder(nodeId).append(".").append(paramName);

        // 3. 处理路径段
        if (pathSegments != null && !pathSegments.isEmpty()) {
            // For example node 5, parameter items and segments *.name and 0 give
            // 5.items[*].name[0].
            for (String segment : pathSegments) {
                if ("*".equals(segment)) {
                    path.append("[*]");
                } else if (segment.startsWith("*.")) {
                    // 处理带通配符的属性路径，如 *.name
                    String property = segment.substring(2);
                    path.append("[*].").append(property);
                } else if (segment.matches("\\d+")) {
                    // 处理数字索引，如 0,1,2
                    path.append("[").append(segment).append("]");
                } else {
                    // 处理普通属性
                    path.append(".").append(segment);
                }
            }
        }

        return path.toString();
    }

    /**
     * 处理路径段列表
     */
    public static String generatePathSegments(List<String> pathSegments) {
        // Same segment rules as generateFullPath without the node and parameter prefix, so
        // segments 0 and name give [0].name, and a null or empty list gives an empty string.
        final StringBuilder path = new StringBuilder();
        if (pathSegments != null && !pathSegments.isEmpty()) {
            for (String segment : pathSegments) {
                if ("*".equals(segment)) {
                    path.append("[*]");
                } else if (segment.startsWith("*.")) {
                    // 处理带通配符的属性路径，如 *.name
                    String property = segment.substring(2);
                    path.append("[*].").append(property);
                } else if (segment.matches("\\d+")) {
                    // 处理数字索引，如 0,1,2
                    path.append("[").append(segment).append("]");
                } else {
                    // 处理普通属性
                    path.append(".").append(segment);
                }
            }
        }
        return path.toString();
    }

    /**
     * 解析完整路径表达式
     * @param path 完整路径表达式
     * @return 节点参数路径对象
     * @throws IllegalArgumentException 路径格式无效
     */
    public static NodeParamPath parseFullPath(String path) {
        return parseFullPath(FULL_PATH_PATTERN, path);
    }

    public static NodeParamPath parseFullPath(Pattern pattern, String path) {
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException(ResManager.loadKDString("参数路径不能为空","ParamPathHelper_2","ai-gai-core",new Object[0]));
        }

        // 校验路径长度，防止过长的路径
        if (path.length() > 2000) { // 设置合理的最大长度限制
            throw new IllegalArgumentException(ResManager.loadKDString("参数路径长度超出限制","ParamPathHelper_3","ai-gai-core",new Object[0]));
        }

        // The 2000-character limit above is applied before any pattern runs. A path shaped like
        // node.system.something is always matched with SYSTEM_PATH_PATTERN, whatever pattern the
        // caller passed; all other paths use the given one.
        Matcher matcher;
        // For example 2.system.user.id parses to node 2, parameter system.user and segment id,
        // while the general pattern would take system.user.id as the whole parameter name.
        Matcher systemMatcher = SYSTEM_PARAM_PATTERN.matcher(path);
        if(systemMatcher.matches())
            matcher = SYSTEM_PATH_PATTERN.matcher(path);
        else
            matcher = pattern.matcher(path);
        
        if (!matcher.matches()) {
            throw new IllegalArgumentException(ResManager.loadKDString("无效的路径格式: %1$s","ParamPathHelper_4","ai-gai-core", new Object[]{path}));
        }

        // Groups are node id, parameter name and the remaining accessor text;
        // SYSTEM_PATH_PATTERN's third group is optional and can be null, which the check below
        // treats like empty text.
        String nodeId = matcher.group(1);
        String paramName = matcher.group(2);
        String propertyPathStr = matcher.group(3);

        List<String> propertySegments = (propertyPathStr != null && !propertyPathStr.isEmpty()) ? 
            parsePropertyPath(propertyPathStr) : new ArrayList<>();

        return new NodeParamPath(nodeId, paramName, propertySegments);
    }

    /**
     * 解析属性路径字符串为路径段列表
     * @param pathStr 属性路径字符串
     *               支持格式：
     *               - 普通属性: ".name"
     *               - 索引访问: "[0]"
     *               - 通配符: "[*]"
     *               - 组合使用: "[*].name"
     * @return 路径段列表，每个段可能是：
     *         - 普通属性名
     *         - 数组下标
     *         - 通配符 *
     *         - *.属性名 格式的嵌套通配符
     */
    public static List<String> parsePropertyPath(String pathStr) {
        List<String> segments = new ArrayList<>(1);
        if (StringUtils.isBlank(pathStr)) {
            return segments;
        }

        // Each find takes one accessor: .name, [digits], or [*] optionally followed by .name,
        // which becomes the single segment *.name; text that no alternative matches, such as [x],
        // adds no segment. For [*].name[2].id the segments are *.name, 2 and id.
        Pattern pattern = Pattern.compile("\\.([^.\\[\\]]+)|\\[(\\d+)\\]|\\[\\*\\](?:\\.([^.\\[\\]]+))?");
        Matcher matcher = pattern.matcher(pathStr);

        while (matcher.find()) {
            String propertyName = matcher.group(1);
            String arrayIndex = matcher.group(2);
            String wildcardProp = matcher.group(3);

            if (propertyName != null) {
                segments.add(propertyName);
            } else if (arrayIndex != null) {
                segments.add(arrayIndex);
            } else if (wildcardProp != null) {
                segments.add("*." + wildcardProp);
            } else {
                segments.add("*");
            }
        }

        return segments;
    }

    public static String toString(NodeParamPath paramPath) {
        // A null path gives an empty string rather than an exception; otherwise generateFullPath's
        // checks apply.
        if(paramPath == null)
            return "";
        return generateFullPath(paramPath.getNodeId(), paramPath.getOutputParamName(), paramPath.getPropertyPath());
    }

    static {
        // Group 2 is either system with any dotted suffix, a name optionally followed by the
        // literal [index], or the literal {{index}}; group 3 takes everything after it, so
        // 5.items[2].name yields items and [2].name.
        FULL_PATH_PATTERN = Pattern.compile("([\\w-]+)\\.(system(?![\\w-])(?:\\.[\\w-]+)*|[\\w-]+(?:\\[index\\])?|\\{\\{index\\}\\})(.*)");
        // Keeps only system plus the next dotted name as the parameter, stopping at a dot or [,
        // and leaves the rest for the segments.
        SYSTEM_PATH_PATTERN = Pattern.compile("^([^.]+)\\.(system\\.[^\\[.]*)(\\..*|\\[[^\\]]*\\].*)?$");
        // Only decides whether a path takes the system route; its groups are never read.
        SYSTEM_PARAM_PATTERN = Pattern.compile("([\\w-]+)\\.system\\..*");
    }
}
