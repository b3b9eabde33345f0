// Stand-in for com.aspose.words.Document (commercial library, not served): replacement over Apache POI XWPF.
package com.aspose.words;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A Word document. A new document has one section holding one empty paragraph, the styles Normal
 * and Heading 1-9, no header, footer or watermark; it is built with DocumentBuilder and saved as
 * .docx through Apache POI. A document read from a stream (.docx, or .doc when POI's scratchpad
 * is present) only gives its text.
 */
public class Document {

    private final SectionCollection sections = new SectionCollection();
    private final StyleCollection styles = new StyleCollection();
    private final Watermark watermark = new Watermark();
    final List<ListDef> lists = new ArrayList<>();
    private IWarningCallback warningCallback;
    private FontSettings fontSettings;
    /** Text of a document read from a stream; null for a document built here. */
    private final String loadedText;

    public Document() {
        Section section = new Section(this);
        sections.items.add(section);
        section.body.appendChild(new Paragraph(this));
        this.loadedText = null;
    }

    /** Reads a .docx (or .doc) document from the stream; the stream's format is detected. */
    public Document(InputStream stream) throws Exception {
        Section section = new Section(this);
        sections.items.add(section);
        section.body.appendChild(new Paragraph(this));
        this.loadedText = DocText.read(stream);
    }

    public StyleCollection getStyles() {
        return styles;
    }

    public SectionCollection getSections() {
        return sections;
    }

    public Watermark getWatermark() {
        return watermark;
    }

    public void setWarningCallback(IWarningCallback callback) {
        this.warningCallback = callback;
    }

    /** Fonts matter only when rendering; this replacement does not render, so they are kept only. */
    public void setFontSettings(FontSettings fontSettings) {
        this.fontSettings = fontSettings;
    }

    /**
     * The plain text: paragraphs end with "\r", table cells and rows with "\u0007", page breaks
     * are "\f".
     */
    public String getText() {
        if (loadedText != null) {
            return loadedText;
        }
        StringBuilder sb = new StringBuilder();
        for (Section s : sections) {
            sb.append(s.text());
        }
        return sb.toString();
    }

    /**
     * Updates the fields. A table of contents gets one entry per heading paragraph within its
     * \o levels (style or paragraph outline level), in document order; page numbers are left to
     * the word processor, which is asked to refresh the fields when the file is opened.
     */
    public void updateFields() {
        Body body = firstBody();
        List<Paragraph> paragraphs = new ArrayList<>();
        for (Object o : body.getChildNodes(NodeType.PARAGRAPH, true)) {
            paragraphs.add((Paragraph) o);
        }
        for (Paragraph p : paragraphs) {
            for (Node n : p.children) {
                if (n instanceof FieldNode && ((FieldNode) n).isToc()) {
                    fillToc((FieldNode) n, paragraphs);
                }
            }
        }
    }

    /** Saves as .docx; the file name must end with .docx. */
    public void save(String fileName) throws Exception {
        if (fileName == null || !fileName.toLowerCase().endsWith(".docx")) {
            throw new IllegalArgumentException("only .docx output is supported: " + fileName);
        }
        if (loadedText != null) {
            throw new IllegalStateException("a document read from a stream cannot be saved by this replacement");
        }
        try (OutputStream out = new FileOutputStream(fileName)) {
            DocxWriter.write(this, out);
        }
    }

    private void fillToc(FieldNode toc, List<Paragraph> paragraphs) {
        int from = 1;
        int to = 9;
        Matcher m = Pattern.compile("\\\\o\\s*\"(\\d)-(\\d)\"").matcher(toc.code);
        if (m.find()) {
            from = Integer.parseInt(m.group(1));
            to = Integer.parseInt(m.group(2));
        }
        toc.tocEntries.clear();
        for (Paragraph p : paragraphs) {
            Integer outline = outlineLevel(p);
            if (outline == null || outline + 1 < from || outline + 1 > to) {
                continue;
            }
            String text = p.text().replace("\r", "").replace("\u000b", " ").trim();
            if (!text.isEmpty()) {
                int level = outline + 1;
                styles.resolve("TOC " + level);
                toc.tocEntries.add(new Object[]{level, text});
            }
        }
    }

    Integer outlineLevel(Paragraph p) {
        if (p.format.outlineLevel != null) {
            return p.format.outlineLevel;
        }
        Style s = styles.resolve(p.format.styleName);
        return s == null ? null : s.paragraphFormat.outlineLevel;
    }

    Section firstSection() {
        return sections.items.get(0);
    }

    Body firstBody() {
        return firstSection().body;
    }

    ListDef newList(boolean numbered) {
        ListDef l = new ListDef(lists.size() + 1, numbered);
        lists.add(l);
        return l;
    }

    String watermarkText() {
        return watermark.text;
    }

    TextWatermarkOptions watermarkOptions() {
        return watermark.options;
    }
}
