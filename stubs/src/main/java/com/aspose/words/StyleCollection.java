// Stand-in for com.aspose.words.StyleCollection (commercial library, not served): replacement over Apache POI XWPF.
package com.aspose.words;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The styles of a document. A new document holds Normal and Heading 1-9; another built-in style
 * (TOC 1-9) is added when first asked for.
 */
public class StyleCollection implements Iterable<Style> {

    private final Map<String, Style> styles = new LinkedHashMap<>();

    StyleCollection() {
        builtin("Normal");
        for (int i = 1; i <= 9; i++) {
            builtin("Heading " + i);
        }
    }

    /** The built-in style with this identifier, added with its defaults when missing. */
    public Style getByStyleIdentifier(int identifier) {
        String name = builtinName(identifier);
        // Only Normal, Heading 1-9 and TOC 1-9 are known here. Other built-in identifiers that
        // Aspose Words supports, such as TITLE, throw instead.
        if (name == null) {
            throw new IllegalArgumentException("unknown style identifier: " + identifier);
        }
        return builtin(name);
    }

    /** Adds a new style; fails when a style of that name exists. */
    public Style add(int type, String name) {
        // Only paragraph styles can be added here, while Aspose Words also takes character, table
        // and list styles.
        if (type != StyleType.PARAGRAPH) {
            throw new IllegalArgumentException("only paragraph styles are supported");
        }
        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("style name is empty");
        }
        if (styles.containsKey(name)) {
            throw new IllegalArgumentException("style already exists: " + name);
        }
        int id = builtinIdentifier(name);
        Style s = id >= 0 ? newBuiltin(name, id) : new Style(name, -1);
        styles.put(name, s);
        return s;
    }

    @Override
    public Iterator<Style> iterator() {
        return new ArrayList<>(styles.values()).iterator();
    }

    /** The style of that name; a built-in name adds the style. Null when unknown. */
    Style resolve(String name) {
        Style s = name == null ? null : styles.get(name);
        if (s == null && builtinIdentifier(name) >= 0) {
            s = builtin(name);
        }
        return s;
    }

    private Style builtin(String name) {
        return styles.computeIfAbsent(name, n -> newBuiltin(n, builtinIdentifier(n)));
    }

    private static Style newBuiltin(String name, int identifier) {
        Style s = new Style(name, identifier);
        if (identifier >= StyleIdentifier.HEADING_1 && identifier <= 9) {
            int level = identifier;
            s.font.bold = true;
            s.font.size = level == 1 ? 16.0 : level == 2 ? 14.0 : level == 3 ? 13.0 : 12.0;
            s.paragraphFormat.outlineLevel = level - 1;
        } else if (identifier >= StyleIdentifier.TOC_1 && identifier < StyleIdentifier.TOC_1 + 9) {
            s.paragraphFormat.leftIndent = (identifier - StyleIdentifier.TOC_1) * 10.0;
        } else if (identifier == StyleIdentifier.NORMAL) {
            s.font.size = 12.0;
        }
        return s;
    }

    static String builtinName(int identifier) {
        if (identifier == StyleIdentifier.NORMAL) {
            return "Normal";
        }
        if (identifier >= StyleIdentifier.HEADING_1 && identifier <= 9) {
            return "Heading " + identifier;
        }
        if (identifier >= StyleIdentifier.TOC_1 && identifier < StyleIdentifier.TOC_1 + 9) {
            return "TOC " + (identifier - StyleIdentifier.TOC_1 + 1);
        }
        return null;
    }

    static int builtinIdentifier(String name) {
        if (name == null) {
            return -1;
        }
        if ("Normal".equals(name)) {
            return StyleIdentifier.NORMAL;
        }
        for (int i = 1; i <= 9; i++) {
            if (("Heading " + i).equals(name)) {
                return i;
            }
            if (("TOC " + i).equals(name)) {
                return StyleIdentifier.TOC_1 + i - 1;
            }
        }
        return -1;
    }
}
