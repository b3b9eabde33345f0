// Part of the runner that plays the host: the HTTP request the host's login hands to a login plugin
// (javax.servlet HttpServletRequest), made from a query string.
package kd.bos.runner;

import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public final class HttpRequests {
    private HttpRequests() {
    }

    /** A GET request with these query parameters ("a=1&b=2"); answers getParameter, getParameterMap, getQueryString, getMethod. */
    public static HttpServletRequest of(String query) {
        Map<String, String[]> params = new LinkedHashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                params.put(k, new String[]{v});
            }
        }
        return (HttpServletRequest) Proxy.newProxyInstance(HttpRequests.class.getClassLoader(),
                new Class<?>[]{HttpServletRequest.class}, (proxy, m, args) -> {
                    switch (m.getName()) {
                        case "getParameter":
                            String[] v = params.get((String) args[0]);
                            return v == null ? null : v[0];
                        case "getParameterMap":
                            return Collections.unmodifiableMap(params);
                        case "getQueryString":
                            return query;
                        case "getMethod":
                            return "GET";
                        case "toString":
                            return "GET ?" + query;
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        // Every other method gives null, unlike a servlet container's request:
                        // getParameterValues and getParameterNames give null, not an array or
                        // Enumeration, and one with a primitive result, such as getContentLength,
                        // throws NullPointerException.
                        default:
                            return null;
                    }
                });
    }
}
