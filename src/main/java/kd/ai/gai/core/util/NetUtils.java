/*
 * Guards and opens outbound http(s) addresses. checkUrlAccess rejects input that is not http(s) or
 * is malformed, and accepts an origin listed in the configured allowlist. Otherwise it requires
 * the same origin as the client's context path and throws SecurityException on refusal. Callers
 * run it before openWithoutRedirects, which does not follow redirects, so the checked address is
 * the one read. A null or blank input, a missing request context and an empty context path all
 * return without refusing.
 */
package kd.ai.gai.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import kd.ai.gai.core.enuz.agent.ParamConfigEnum;
import kd.ai.gai.core.service.config.GaiParamConfigService;
import kd.bos.context.RequestContext;

/**
 * 使用前提： url 均为http/https 开头
 * 外部传入的url地址必须与当前访问地址同域
 * 或者外部传入的URL 的域在白名单中，白名单域配置在net_url_allowlist中
 */
public final class NetUtils {

    private static final Logger log = Logger.getLogger(NetUtils.class.getName());

    private NetUtils() {}

    /**
     * Opens an http(s) URL without following redirects, so only the address that passed
     * checkUrlAccess is fetched.
     */
    public static InputStream openWithoutRedirects(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setInstanceFollowRedirects(false);
        return connection.getInputStream();
    }

    public static void checkUrlAccess(String inputUrl) {
        if (inputUrl == null || inputUrl.trim().isEmpty()) {
            return;
        }

        String url = inputUrl.trim();
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            throw new SecurityException("inputUrl access to local files is not allowed " + url);
        }
        String inputOrigin;
        try {
            URL inputUrlObj = new URL(url);
            // The origin is protocol, host and an explicit port only; a default port written out,
            // such as :443, gives a different string than the same address without it, so the two
            // do not match.
            inputOrigin = inputUrlObj.getProtocol() + "://" + inputUrlObj.getHost() + (inputUrlObj.getPort() != -1 ? ":" + inputUrlObj.getPort() : "");
        } catch (MalformedURLException e) {
            throw new SecurityException("inputUrl Invalid format: " + url);
        }
        List<String> allowlist = loadAllowlist();
        for (String allowed : allowlist) {
            // An allowlist entry matches when it equals the origin or is the origin followed by a
            // path; this comparison is case-sensitive, unlike the same-origin check below.
            if (allowed.equals(inputOrigin) || allowed.startsWith(inputOrigin + "/")) {
                return;
            }
        }

        String clientFullContextPath = null;
        try {
            clientFullContextPath = RequestContext.get().getClientFullContextPath();
        } catch (Exception e) {
            log.warning("无法获取 RequestContext，跳过 inputUrl 同域校验: " + e.getMessage());
            return;
        }
        if (clientFullContextPath == null || clientFullContextPath.trim().isEmpty()) {
            log.warning("clientFullContextPath 为空，跳过 inputUrl 同域校验");
            return;
        }
        try {
            URL contextUrlObj = new URL(clientFullContextPath.trim());
            String contextOrigin = contextUrlObj.getProtocol() + "://" + contextUrlObj.getHost() + (contextUrlObj.getPort() != -1 ? ":" + contextUrlObj.getPort() : "");
            // This comparison ignores case, so a difference only in the letter case of scheme or
            // host still counts as the same origin.
            if (!inputOrigin.equalsIgnoreCase(contextOrigin)) {
                throw new SecurityException("inputUrl access to cross-origin addresses is not allowed: " + url);
            }
        } catch (MalformedURLException e) {
            throw new SecurityException("clientFullContextPath Invalid format: " + clientFullContextPath);
        }
    }

    private static List<String> loadAllowlist() {
        try {
            String value = GaiParamConfigService.getConfigValue(ParamConfigEnum.NET_URL_ALLOWLIST.getId());
            // The config value is a comma-separated list, and blank items are dropped after
            // trimming. A read failure or an empty value yields no entries, which leaves only the
            // same-origin check.
            if (value == null || value.trim().isEmpty()) {
                return Collections.emptyList();
            }
            return Arrays.stream(value.split(","))
                    .map(String::trim)
                    .filter(s -> !s.isEmpty())
                    .collect(Collectors.toList());
        } catch (Exception e) {
            log.warning("读取 net_url_allowlist 配置失败，跳过白名单校验: " + e.getMessage());
            return Collections.emptyList();
        }
    }
}
