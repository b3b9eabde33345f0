// Stand-in for the host platform class kd.bos.url.UrlService.
package kd.bos.url;

import kd.bos.fileservice.FileUrls;

/**
 * The addresses under which this host is reached. The base address (scheme, host, port and
 * context path, no trailing slash) is the setting "host.domain.url".
 */
public final class UrlService {
    public static final String DOMAIN_URL_SETTING = "host.domain.url";
    public static final String DEFAULT_DOMAIN_URL = "http://127.0.0.1:8080/ierp";

    private UrlService() {
    }

    public static String getDomainContextUrl() {
        String url = System.getProperty(DOMAIN_URL_SETTING, DEFAULT_DOMAIN_URL).trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    /** The full address of an image stored by the image file service under path. */
    public static String getImageFullUrl(String path) {
        return FileUrls.imageUrl(path);
    }
}
