/*
 * Decides, from the text alone, whether a string is a usable http(s) URL and whether it points at
 * an image. Both checks go through parse, which trims the text, caps its length and turns
 * malformed input into null, so every public method answers false instead of throwing.
 */
package kd.ai.gai.core.flow.multimodel;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/**
 * Checks of the image URLs an LLM node hands to a vision model. Only the text is checked; no
 * connection is made.
 */
public class UrlValidator {

    /**
     * The limit is compared with the untrimmed length, so leading and trailing spaces count toward
     * it.
     */
    private static final int MAX_URL_LENGTH = 2048;

    private static final String[] IMAGE_EXTENSIONS = {".png", ".jpg", ".jpeg", ".gif", ".bmp", ".webp", ".tif", ".tiff"};

    private UrlValidator() {
    }

    /** An absolute http or https URL with a host, at most 2048 characters. */
    public static boolean isValidUrl(String url) {
        URI uri = parse(url);
        if (uri == null) {
            return false;
        }
        String scheme = uri.getScheme();
        if (scheme == null) {
            return false;
        }
        scheme = scheme.toLowerCase(Locale.ROOT);
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            return false;
        }
        // A URI such as "http:/p" parses but has no host, so it is rejected here.
        return uri.getHost() != null && !uri.getHost().isEmpty();
    }

    /**
     * Whether the URL names an image file: its path, or the file named by one of its query
     * parameters (download URLs such as ".../download?path=a/b.png"), ends with an image
     * extension.
     */
    public static boolean isImageUrl(String url) {
        URI uri = parse(url);
        if (uri == null) {
            return false;
        }
        if (hasImageExtension(uri.getPath())) {
            return true;
        }
        String query = uri.getQuery();
        if (query != null) {
            // Each name=value pair is tested on its value alone. For "?path=a/b.png&x=1" the first
            // pair matches, and pairs without '=' are skipped.
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq >= 0 && hasImageExtension(pair.substring(eq + 1))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean hasImageExtension(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        String lower = text.toLowerCase(Locale.ROOT);
        for (String extension : IMAGE_EXTENSIONS) {
            if (lower.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    private static URI parse(String url) {
        if (url == null || url.trim().isEmpty() || url.length() > MAX_URL_LENGTH) {
            return null;
        }
        try {
            return new URI(url.trim());
        } catch (URISyntaxException e) {
            return null;
        }
    }
}
