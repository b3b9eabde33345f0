/*
 * Builds platform attachment preview and download addresses from stored file paths: both public
 * methods go through buildUrl, which returns full http(s) addresses unchanged and otherwise joins
 * the platform domain, the action and the URL-encoded path.
 */
package kd.ai.gai.core.service;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.url.UrlService;

/**
 * 附件文件的在线预览与下载地址：平台附件服务的 preview.do / download.do，以文件路径为 path 参数。
 * 已是完整地址的文件原样返回。
 */
public final class FilePreviewService {

    private static final String PREVIEW_ACTION = "/attachment/preview.do?path=";
    private static final String DOWNLOAD_ACTION = "/attachment/download.do?path=";

    private FilePreviewService() {
    }

    /**
     * The preview address of a stored file path; "" for a blank path.
     */
    public static String getPreviewUrl(String filePath) {
        return buildUrl(filePath, PREVIEW_ACTION);
    }

    /**
     * The download address of a stored file path; "" for a blank path.
     */
    public static String getDownloadUrl(String filePath) {
        return buildUrl(filePath, DOWNLOAD_ACTION);
    }

    private static String buildUrl(String filePath, String action) {
        if (StringUtils.isEmpty(filePath)) {
            return "";
        }
        String path = filePath.trim();
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        // Example: "docs/a b.pdf" becomes "/docs/a b.pdf" and is encoded as "%2Fdocs%2Fa+b.pdf",
        // so the whole path, slashes included, travels as one query value.
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        String domain = UrlService.getDomainContextUrl();
        // A trailing slash is dropped because each action already starts with "/".
        if (domain.endsWith("/")) {
            domain = domain.substring(0, domain.length() - 1);
        }
        return domain + action + URLEncoder.encode(path, StandardCharsets.UTF_8);
    }
}
