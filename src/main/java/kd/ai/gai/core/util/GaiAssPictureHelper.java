/*
 * Converts picture strings between a "${host}" placeholder and the current request's client
 * context path, so stored content can omit the host and be rewritten for each request.
 */
package kd.ai.gai.core.util;

import kd.bos.context.RequestContext;

import org.apache.commons.lang3.StringUtils;

/**
 * 智能伴侣服务图片处理工具
 */
public class GaiAssPictureHelper {
    /**
     * 图片地址占位符
     */
    public static final String PLACEHOLDER = "${host}";

    /**
     * 将图片占位符替换为访问地址
     *
     * @param picture 图片
     * @return 处理完成的图片
     */
    public static String replaceHost(String picture) {
        // Every occurrence is replaced; a null picture throws a NullPointerException.
        return picture.replace(PLACEHOLDER, getHost());
    }

    /**
     * 删除图片地址占位符
     *
     * @param picture 图片
     * @return 处理完成的图片
     */
    public static String deleteHost(String picture) {
        return picture.replace(getHost(), PLACEHOLDER);
    }

    /**
     * 获取图片根地址（不带/结尾）
     * @return 图片根地址
     */
    public static String getHost() {
        String host = RequestContext.get().getClientFullContextPath();
        // The trailing slash is dropped so "${host}/a.png" becomes the path plus "/a.png" without
        // a double slash.
        if (!StringUtils.isEmpty(host) && host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }
        return host;
    }

}
