// Stand-in for com.aspose.words.DocumentBuilder (commercial library, not served): replacement over Apache POI XWPF.
package com.aspose.words;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A cursor in a document that writes text, paragraphs, tables, fields and pictures. The cursor
 * starts in the first paragraph of the main text. Text goes at the end of the current paragraph
 * with the builder's font; a paragraph break starts a new paragraph after it with a copy of its
 * paragraph formatting (style, alignment, indents, list).
 */
public class DocumentBuilder {

    private final Document document;
    private Paragraph current;
    private final Font font = new Font(true);
    private CellFormat cellFormat = new CellFormat();
    private final ListFormat listFormat = new ListFormat(this);
    private final Deque<TableState> tables = new ArrayDeque<>();

    public DocumentBuilder(Document document) {
        this.document = document;
        this.current = document.firstBody().firstParagraph();
    }

    public Document getDocument() {
        return document;
    }

    /** Paragraph formatting of the current paragraph. */
    public ParagraphFormat getParagraphFormat() {
        return current.format;
    }

    /**
     * Formatting of the runs written next. Turning bold, italic or superscript off returns them
     * to the paragraph style's value.
     */
    public Font getFont() {
        return font;
    }

    public ListFormat getListFormat() {
        return listFormat;
    }

    /** Formatting of the current table cell (and of the cells inserted after it). */
    public CellFormat getCellFormat() {
        return cellFormat;
    }

    public Paragraph getCurrentParagraph() {
        return current;
    }

    /** Writes text; "\r", "\n" or "\r\n" in it break the paragraph. */
    public void write(String text) {
        if (text == null || text.isEmpty()) {
            return;
        }
        String[] parts = text.split("\r\n|\r|\n", -1);
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                insertParagraph();
            }
            if (!parts[i].isEmpty()) {
                current.appendChild(new Run(document, parts[i], font.copy()));
            }
        }
    }

    /** Ends the current paragraph. */
    public void writeln() {
        insertParagraph();
    }

    /** Writes the text, then ends the paragraph. */
    public void writeln(String text) {
        write(text);
        insertParagraph();
    }

    /**
     * Only page breaks are inserted, and any other break type throws, whereas Aspose.Words also
     * inserts line, paragraph, column and section breaks.
     */
    public void insertBreak(int breakType) {
        if (breakType != BreakType.PAGE_BREAK) {
            throw new IllegalArgumentException("unsupported break type: " + breakType);
        }
        current.appendChild(new BreakNode(document));
    }

    /**
     * Inserts a field with the given code ("PAGE", "TOC \o "1-6" …") and shown value. A TOC gets
     * its entries on Document.updateFields; PAGE is computed by the word processor.
     */
    public void insertField(String fieldCode, String fieldValue) {
        // Returns nothing and always appends at the end of the current paragraph, whereas
        // Aspose.Words returns the inserted Field.
        current.appendChild(new FieldNode(document, fieldCode, fieldValue));
    }

    /** Inserts an inline picture at its natural size (pixels at 96 dpi). */
    public Shape insertImage(InputStream stream) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = stream.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return insertImage(out.toByteArray());
    }

    /** Inserts an inline picture from a file, or from a URL when no such file exists. */
    public Shape insertImage(String fileName) throws Exception {
        File f = new File(fileName);
        if (f.isFile()) {
            return insertImage(Files.readAllBytes(f.toPath()));
        }
        try (InputStream in = new URL(fileName).openStream()) {
            return insertImage(in);
        }
    }

    private Shape insertImage(byte[] data) throws IOException {
        Shape shape = Images.picture(document, data);
        current.appendChild(shape);
        return shape;
    }

    /** Starts a table before the current paragraph; cells are added with insertCell. */
    public Table startTable() {
        CompositeNode parent = parentOf(current);
        Table table = new Table(document);
        parent.insertBefore(table, current);
        tables.push(new TableState(table, current));
        return table;
    }

    /** Adds a cell to the current row (a new row after endRow) and moves into its paragraph. */
    public void insertCell() {
        // Returns nothing, whereas Aspose.Words returns the new Cell; endRow likewise returns no
        // Row here.
        TableState st = tables.peek();
        if (st == null) {
            throw new IllegalStateException("insertCell outside a table: call startTable first");
        }
        if (st.row == null || st.rowEnded) {
            st.row = st.table.appendChild(new Row(document));
            st.rowEnded = false;
        }
        Cell cell = new Cell(document);
        cell.format = cellFormat.copy();
        cellFormat = cell.format;
        Paragraph p = new Paragraph(document);
        ParagraphFormat pf = current.format.copy();
        pf.list = null;
        pf.listLevel = 0;
        copyInto(pf, p.format);
        cell.appendChild(p);
        st.row.appendChild(cell);
        current = p;
    }

    public void endRow() {
        TableState st = tables.peek();
        if (st == null || st.row == null) {
            throw new IllegalStateException("endRow without a row");
        }
        st.rowEnded = true;
    }

    /** Ends the table; the cursor goes back to the paragraph after it. */
    public Table endTable() {
        TableState st = tables.poll();
        if (st == null) {
            throw new IllegalStateException("endTable without startTable");
        }
        current = st.after;
        return st.table;
    }

    /** Moves into the section's header or footer of that kind, adding it when missing. */
    public void moveToHeaderFooter(int headerFooterType) {
        // This always uses the first section, and later writes go to the end of the first
        // paragraph, whereas Aspose.Words moves to the beginning of the header or footer in the
        // cursor's current section.
        Section section = document.firstSection();
        HeaderFooter hf = section.getHeadersFooters().getByHeaderFooterType(headerFooterType);
        if (hf == null) {
            hf = new HeaderFooter(document, headerFooterType);
            section.getHeadersFooters().add(hf);
        }
        Paragraph first = null;
        for (Node n : hf.children) {
            if (n instanceof Paragraph) {
                first = (Paragraph) n;
                break;
            }
        }
        if (first == null) {
            first = hf.appendChild(new Paragraph(document));
        }
        current = first;
    }

    /** Moves to the end of the paragraph (or of the paragraph holding the node). */
    public void moveTo(Node node) {
        // For an inline node, the cursor goes to the end of its paragraph rather than to the node,
        // unlike Aspose.Words; a node whose parent is not a paragraph throws.
        if (node instanceof Paragraph) {
            current = (Paragraph) node;
        } else if (node != null && node.parent instanceof Paragraph) {
            current = (Paragraph) node.parent;
        } else {
            throw new IllegalArgumentException("cannot move to this node");
        }
    }

    private void insertParagraph() {
        CompositeNode parent = parentOf(current);
        Paragraph next = new Paragraph(document);
        copyInto(current.format, next.format);
        parent.insertAfter(next, current);
        current = next;
    }

    private static CompositeNode parentOf(Paragraph p) {
        if (p.parent == null) {
            throw new IllegalStateException("the current paragraph is not in the document");
        }
        return p.parent;
    }

    private static void copyInto(ParagraphFormat from, ParagraphFormat to) {
        ParagraphFormat c = from.copy();
        to.styleName = c.styleName;
        to.alignment = c.alignment;
        to.leftIndent = c.leftIndent;
        to.rightIndent = c.rightIndent;
        to.lineSpacing = c.lineSpacing;
        to.lineSpacingRule = c.lineSpacingRule;
        to.outlineLevel = c.outlineLevel;
        to.list = c.list;
        to.listLevel = c.listLevel;
    }

    private static final class TableState {
        final Table table;
        final Paragraph after;
        Row row;
        boolean rowEnded;

        TableState(Table table, Paragraph after) {
            this.table = table;
            this.after = after;
        }
    }
}
