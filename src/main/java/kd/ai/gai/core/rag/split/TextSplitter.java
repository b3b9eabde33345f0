/*
 * Streams a message in short pieces by scanning it one character at a time. A piece is cut after
 * each break character or when it reaches MAX_PIECE, while a regex matcher points at the next
 * placeholder so that the placeholder is copied in one step.
 */
package kd.ai.gai.core.rag.split;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Cuts a message into the pieces in which it is pushed to the user one after another. Pieces end
 * at sentence or clause punctuation or a line break, or after MAX_PIECE characters, and a
 * placeholder "[gaitag]n[/gaitag]" is never cut. Joining the pieces gives the text back exactly.
 */
public class TextSplitter {

    private static final int MAX_PIECE = 40;

    /**
     * The text between the tags cannot contain "["; if it does, that text is not a placeholder
     * here and may be cut like any other text.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\[gaitag][^\\[]*\\[/gaitag]");

    private static final String BREAKS = "。！？；，、!?;,\n";

    private TextSplitter() {
    }

    public static List<String> splitText(String text) {
        List<String> pieces = new ArrayList<>();
        if (text == null || text.isEmpty()) {
            return pieces;
        }
        StringBuilder current = new StringBuilder();
        Matcher matcher = PLACEHOLDER.matcher(text);
        int nextTag = matcher.find() ? matcher.start() : -1;
        int pos = 0;
        while (pos < text.length()) {
            // The placeholder is appended whole with no length check, so a piece can go over
            // MAX_PIECE; the check runs again with the next character.
            if (pos == nextTag) {
                current.append(matcher.group());
                pos = matcher.end();
                nextTag = matcher.find() ? matcher.start() : -1;
                continue;
            }
            char c = text.charAt(pos++);
            current.append(c);
            // For example, "你好，世界" gives "你好，" and "世界", and 85 characters with no breaks give
            // pieces of 40, 40 and 5.
            if (BREAKS.indexOf(c) >= 0 || current.length() >= MAX_PIECE) {
                pieces.add(current.toString());
                current.setLength(0);
            }
        }
        if (current.length() > 0) {
            pieces.add(current.toString());
        }
        return pieces;
    }
}
