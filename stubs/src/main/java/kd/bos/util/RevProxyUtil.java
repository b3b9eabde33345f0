// Stand-in for the host platform class kd.bos.util.RevProxyUtil: how to append a query parameter to
// a URL.
package kd.bos.util;

public final class RevProxyUtil {
    private RevProxyUtil() {
    }

    /** "?" when the URL has no query yet, "&" when it has one, "" when it already ends in ? or &. */
    public static String getHttpParamCollectFlag(String url) {
        if (url == null || url.isEmpty()) {
            return "?";
        }
        if (url.endsWith("?") || url.endsWith("&")) {
            return "";
        }
        return url.indexOf('?') >= 0 ? "&" : "?";
    }
}
