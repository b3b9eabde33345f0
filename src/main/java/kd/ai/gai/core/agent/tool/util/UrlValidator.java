/*
 * Decides whether a string is an acceptable URL by running ordered checks and returning false at
 * the first one that fails. It requires a non-empty string of at most 2048 characters that does
 * not start with javascript: and that parses as a java.net.URI. The scheme must be in a fixed
 * allow-list, and, except for mailto, tel and data, the URL needs a host and a port in range.
 */
package kd.ai.gai.core.agent.tool.util;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Set;

public class UrlValidator {
    /**
     * Accepted schemes, stored in lower case and compared against the parsed scheme after
     * lowercasing it.
     */
    private static final Set<String> ALLOWED_PROTOCOLS = new HashSet<>();
    private static final int MAX_URL_LENGTH = 2048;

    static {
        // 初始化允许的协议列表
        ALLOWED_PROTOCOLS.add("http");
        ALLOWED_PROTOCOLS.add("https");
        ALLOWED_PROTOCOLS.add("ftp");
        ALLOWED_PROTOCOLS.add("ftps");
        ALLOWED_PROTOCOLS.add("mailto");
        ALLOWED_PROTOCOLS.add("tel");
        ALLOWED_PROTOCOLS.add("data");
    }

    public static boolean isValidUrl(String urlString) {
        // 1. 检查URL是否为空
        if (urlString == null || urlString.isEmpty()) {
            return false;
        }

        // 2. 检查URL长度是否合理
        if (urlString.length() > MAX_URL_LENGTH) {
            return false;
        }

        // 3. 检查是否包含JAVASCRIPT:等伪协议
        if (urlString.toLowerCase().startsWith("javascript:")) {
            return false;
        }

        // 4. 尝试创建URI对象
        URI uri;
        try {
            uri = new URI(urlString);
        } catch (URISyntaxException e) {
            return false;
        }

        // 5. 检查协议是否合法
        String protocol = uri.getScheme();
        // Relative references have no scheme and are rejected here, e.g. "/path" yields a null
        // scheme.
        if (protocol == null || !ALLOWED_PROTOCOLS.contains(protocol.toLowerCase())) {
            return false;
        }

        // 6. 检查主机名是否存在（除非是data、mailto、tel）
        if (!protocol.equalsIgnoreCase("mailto") &&
                !protocol.equalsIgnoreCase("tel") &&
                !protocol.equalsIgnoreCase("data")) {
            String host = uri.getHost();
            // java.net.URI returns a null host for authorities it cannot parse as a server name,
            // such as names containing underscores, so those URLs fail as well.
            if (host == null || host.isEmpty()) {
                return false;
            }

            // 7. 检查端口号是否合法（如果存在）
            int port = uri.getPort();
            // -1 means no port was given, which is accepted.
            if (port != -1 && (port < 1 || port > 65535)) {
                return false;
            }
        }

        return true; // 通过所有检查
    }
}
