// Part of the host stand-in for kd.bos.fileservice: where stored files live and how addresses map to them.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import kd.bos.url.UrlService;

/**
 * Files live under the folder named by the system property "host.files.dir" (default: a new
 * temporary folder): stored files under "files", temp files under "temp". A stored file is known
 * by its path ("/a/b/c.pdf"); its addresses are
 * <ul>
 * <li>download: {domain}/attachment/download.do?path={path}</li>
 * <li>preview: {domain}/attachment/preview.do?path={path}</li>
 * <li>image: {domain}/image{path}</li>
 * </ul>
 * and {@link #toPath} turns any of them (with or without domain, extra parameters or encoding)
 * back into the path.
 */
public final class FileUrls {
    public static final String FILES_DIR_SETTING = "host.files.dir";
    private static final String IMAGE_PREFIX = "/image";
    private static volatile Path base;

    private FileUrls() {
    }

    public static synchronized Path baseDir() {
        String configured = System.getProperty(FILES_DIR_SETTING);
        try {
            if (configured != null && !configured.trim().isEmpty()) {
                Path p = Paths.get(configured.trim()).toAbsolutePath();
                Files.createDirectories(p);
                return p;
            }
            if (base == null) {
                base = Files.createTempDirectory("host-files-");
            }
            return base;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static Path filesRoot() {
        return dir("files");
    }

    public static Path tempRoot() {
        return dir("temp");
    }

    private static Path dir(String name) {
        Path p = baseDir().resolve(name);
        try {
            Files.createDirectories(p);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return p;
    }

    public static String downloadUrl(String path) {
        return UrlService.getDomainContextUrl() + "/attachment/download.do?path=" + encode(normalize(path));
    }

    public static String previewUrl(String path) {
        return UrlService.getDomainContextUrl() + "/attachment/preview.do?path=" + encode(normalize(path));
    }

    public static String imageUrl(String path) {
        return UrlService.getDomainContextUrl() + IMAGE_PREFIX + encode(normalize(path));
    }

    /** The file on disk for a path or address; null when it names no stored file path. */
    public static Path toFile(String pathOrUrl) {
        String path = toPath(pathOrUrl);
        return path == null ? null : filesRoot().resolve(path.substring(1));
    }

    /** The stored-file path a path or address names ("/a/b.pdf"); null for blank input. */
    public static String toPath(String pathOrUrl) {
        if (pathOrUrl == null || pathOrUrl.trim().isEmpty()) {
            return null;
        }
        String s = pathOrUrl.trim();
        String param = queryParam(s, "path");
        if (param != null) {
            return normalize(param);
        }
        int q = s.indexOf('?');
        if (q >= 0) {
            s = s.substring(0, q);
        }
        int scheme = s.indexOf("://");
        if (scheme > 0) {
            int slash = s.indexOf('/', scheme + 3);
            s = slash < 0 ? "/" : s.substring(slash);
            String context = contextPath();
            if (!context.isEmpty() && (s.equals(context) || s.startsWith(context + "/"))) {
                s = s.substring(context.length());
            }
            if (s.startsWith(IMAGE_PREFIX + "/")) {
                s = s.substring(IMAGE_PREFIX.length());
            }
        }
        return normalize(decode(s));
    }

    /** The value of the query parameter name (any case) of url, decoded; null when absent. */
    public static String queryParam(String url, String name) {
        if (url == null) {
            return null;
        }
        int q = url.indexOf('?');
        if (q < 0) {
            return null;
        }
        for (String pair : url.substring(q + 1).split("[&?]")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            if (key.equalsIgnoreCase(name)) {
                return eq < 0 ? "" : decode(pair.substring(eq + 1));
            }
        }
        return null;
    }

    /** "/"-led, single slashes, no "." or ".." parts. */
    public static String normalize(String path) {
        StringBuilder sb = new StringBuilder();
        for (String part : path.replace('\\', '/').split("/")) {
            if (part.isEmpty() || part.equals(".")) {
                continue;
            }
            if (part.equals("..")) {
                throw new IllegalArgumentException("path leaves the file store: " + path);
            }
            sb.append('/').append(part);
        }
        return sb.length() == 0 ? "/" : sb.toString();
    }

    private static String contextPath() {
        String domain = UrlService.getDomainContextUrl();
        int scheme = domain.indexOf("://");
        int slash = scheme < 0 ? domain.indexOf('/') : domain.indexOf('/', scheme + 3);
        return slash < 0 ? "" : domain.substring(slash);
    }

    /** Encodes each part of a normalized path, keeping the slashes. */
    private static String encode(String path) {
        StringBuilder sb = new StringBuilder();
        for (String part : path.substring(1).split("/")) {
            sb.append('/').append(URLEncoder.encode(part, StandardCharsets.UTF_8).replace("+", "%20"));
        }
        return sb.toString();
    }

    private static String decode(String s) {
        if (s.indexOf('%') < 0 && s.indexOf('+') < 0) {
            return s;
        }
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }
}
