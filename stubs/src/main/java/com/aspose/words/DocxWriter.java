// Part of the stand-in for com.aspose.words (commercial library, not served): writes the document tree as .docx with Apache POI XWPF.
package com.aspose.words;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.util.Units;
import org.apache.poi.wp.usermodel.HeaderFooterType;
import org.apache.poi.xwpf.usermodel.LineSpacingRule;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFFooter;
import org.apache.poi.xwpf.usermodel.XWPFHeader;
import org.apache.poi.xwpf.usermodel.XWPFHeaderFooter;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPicture;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTR;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.NumberingDocument;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STFldCharType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.StylesDocument;

/**
 * Turns the in-memory document into an XWPFDocument: a styles part from the document's styles, a
 * numbering part from its lists, the primary header and footer, the watermark (VML WordArt in the
 * header) and the body. Fields are written as complex fields; a table of contents carries the
 * entries found by updateFields and asks the word processor to refresh fields on opening.
 */
final class DocxWriter {

    private static final String W_NS = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";

    private final Document doc;
    private final XWPFDocument x;
    private final Map<ListDef, BigInteger> numIds = new HashMap<>();
    private final Map<String, String> styleIds = new HashMap<>();
    private final Map<Object, Boolean> partsWithShapetype = new IdentityHashMap<>();
    private boolean hasToc;
    private int pictureCount;
    private int shapeCount;

    private DocxWriter(Document doc, XWPFDocument x) {
        this.doc = doc;
        this.x = x;
    }

    static void write(Document doc, OutputStream out) throws IOException {
        try (XWPFDocument x = new XWPFDocument()) {
            new DocxWriter(doc, x).render();
            x.write(out);
        }
    }

    /** Where the paragraphs and tables of a container go. */
    private interface Blocks {
        XWPFParagraph newParagraph();

        XWPFTable newTable();

        Object part();
    }

    private void render() throws IOException {
        for (ListDef l : doc.lists) {
            numIds.put(l, BigInteger.valueOf(l.id));
        }
        Section section = doc.firstSection();
        boolean watermark = doc.watermarkText() != null;
        HeaderFooter header = section.headersFooters.getByHeaderFooterType(com.aspose.words.HeaderFooterType.HEADER_PRIMARY);
        HeaderFooter footer = section.headersFooters.getByHeaderFooterType(com.aspose.words.HeaderFooterType.FOOTER_PRIMARY);
        if (header != null || watermark) {
            XWPFHeader h = x.createHeader(HeaderFooterType.DEFAULT);
            clear(h);
            if (header != null) {
                writeBlocks(header, blocks(h));
            }
            if (watermark) {
                writeWatermark(h);
            }
            if (h.getParagraphs().isEmpty() && h.getTables().isEmpty()) {
                h.createParagraph();
            }
        }
        if (footer != null) {
            XWPFFooter f = x.createFooter(HeaderFooterType.DEFAULT);
            clear(f);
            writeBlocks(footer, blocks(f));
            if (f.getParagraphs().isEmpty() && f.getTables().isEmpty()) {
                f.createParagraph();
            }
        }
        writeBlocks(section.body, new Blocks() {
            @Override
            public XWPFParagraph newParagraph() {
                return x.createParagraph();
            }

            @Override
            public XWPFTable newTable() {
                return x.createTable();
            }

            @Override
            public Object part() {
                return x;
            }
        });
        writeStyles();
        writeNumbering();
        if (hasToc) {
            x.enforceUpdateFields();
        }
    }

    private static void clear(XWPFHeaderFooter hf) {
        for (XWPFParagraph p : new java.util.ArrayList<>(hf.getParagraphs())) {
            hf.removeParagraph(p);
        }
        for (XWPFTable t : new java.util.ArrayList<>(hf.getTables())) {
            hf.removeTable(t);
        }
    }

    private static Blocks blocks(XWPFHeaderFooter hf) {
        return new Blocks() {
            @Override
            public XWPFParagraph newParagraph() {
                return hf.createParagraph();
            }

            @Override
            public XWPFTable newTable() {
                return hf.createTable(1, 1);
            }

            @Override
            public Object part() {
                return hf;
            }
        };
    }

    private void writeBlocks(CompositeNode container, Blocks blocks) throws IOException {
        for (Node n : container.children) {
            if (n instanceof Paragraph) {
                writeParagraph((Paragraph) n, blocks);
            } else if (n instanceof Table) {
                writeTable((Table) n, blocks.newTable(), blocks.part());
            }
        }
    }

    private void writeParagraph(Paragraph p, Blocks blocks) throws IOException {
        XWPFParagraph xp = blocks.newParagraph();
        applyFormat(p.format, xp);
        for (Node n : p.children) {
            if (n instanceof Run) {
                writeRun(xp.createRun(), (Run) n);
            } else if (n instanceof BreakNode) {
                xp.createRun().addBreak(org.apache.poi.xwpf.usermodel.BreakType.PAGE);
            } else if (n instanceof Shape) {
                Shape s = (Shape) n;
                if (s.isPicture()) {
                    try (ByteArrayInputStream in = new ByteArrayInputStream(s.imageData)) {
                        xp.createRun().addPicture(in, s.pictureType, "image" + (++pictureCount),
                                Units.toEMU(Math.max(s.width, 1)), Units.toEMU(Math.max(s.height, 1)));
                    } catch (org.apache.poi.openxml4j.exceptions.InvalidFormatException e) {
                        throw new IOException(e);
                    }
                } else {
                    writeVml(xp.createRun(), blocks.part(), s.textPath.text, s.textPath.fontFamily, s.fontSize,
                            s.width, s.height, s.rotation, s.fillColor, s.strokeColor, s.opacity, s.behindText,
                            s.relativeHorizontalPosition == RelativeHorizontalPosition.PAGE ? "page" : "margin",
                            s.relativeVerticalPosition == RelativeVerticalPosition.PAGE ? "page" : "margin");
                }
            } else if (n instanceof FieldNode) {
                xp = writeField((FieldNode) n, xp, blocks);
            }
        }
    }

    private XWPFParagraph writeField(FieldNode f, XWPFParagraph xp, Blocks blocks) {
        fieldChar(xp, STFldCharType.BEGIN);
        CTR instr = xp.createRun().getCTR();
        org.openxmlformats.schemas.wordprocessingml.x2006.main.CTText t = instr.addNewInstrText();
        t.setStringValue(" " + f.code + " ");
        fieldChar(xp, STFldCharType.SEPARATE);
        XWPFParagraph cur = xp;
        if (f.isToc()) {
            hasToc = true;
            for (Object[] entry : f.tocEntries) {
                cur = blocks.newParagraph();
                cur.setStyle(styleId("TOC " + entry[0]));
                cur.createRun().setText((String) entry[1]);
            }
        } else {
            String shown = f.result.isEmpty() && f.isPage() ? "1" : f.result;
            if (!shown.isEmpty()) {
                cur.createRun().setText(shown);
            }
        }
        fieldChar(cur, STFldCharType.END);
        return cur;
    }

    private static void fieldChar(XWPFParagraph p, STFldCharType.Enum type) {
        p.createRun().getCTR().addNewFldChar().setFldCharType(type);
    }

    private void applyFormat(ParagraphFormat pf, XWPFParagraph xp) {
        xp.setStyle(styleId(pf.styleName));
        if (pf.alignment != null) {
            xp.setAlignment(alignment(pf.alignment));
        }
        if (pf.leftIndent != null) {
            xp.setIndentationLeft(twips(pf.leftIndent));
        }
        if (pf.rightIndent != null) {
            xp.setIndentationRight(twips(pf.rightIndent));
        }
        if (pf.lineSpacing != null && pf.lineSpacing > 0) {
            xp.setSpacingBetween(pf.lineSpacing / 12.0, LineSpacingRule.AUTO);
        }
        if (pf.list != null) {
            xp.setNumID(numIds.get(pf.list));
            xp.setNumILvl(BigInteger.valueOf(pf.listLevel));
        }
    }

    private static org.apache.poi.xwpf.usermodel.ParagraphAlignment alignment(int a) {
        switch (a) {
            case ParagraphAlignment.CENTER:
                return org.apache.poi.xwpf.usermodel.ParagraphAlignment.CENTER;
            case ParagraphAlignment.RIGHT:
                return org.apache.poi.xwpf.usermodel.ParagraphAlignment.RIGHT;
            default:
                return org.apache.poi.xwpf.usermodel.ParagraphAlignment.LEFT;
        }
    }

    private static void writeRun(XWPFRun r, Run run) {
        Font f = run.font;
        if (f.name != null && !f.name.isEmpty()) {
            r.setFontFamily(f.name);
            r.setFontFamily(f.name, XWPFRun.FontCharRange.eastAsia);
        }
        if (f.size != null) {
            r.setFontSize(f.size);
        }
        if (f.color != null) {
            r.setColor(hex(f.color));
        }
        if (f.bold != null) {
            r.setBold(f.bold);
        }
        if (f.italic != null) {
            r.setItalic(f.italic);
        }
        if (Boolean.TRUE.equals(f.superscript)) {
            r.setVerticalAlignment("superscript");
        }
        StringBuilder seg = new StringBuilder();
        for (char c : run.text.toCharArray()) {
            if (c == '\u000b' || c == '\f' || c == '\t') {
                if (seg.length() > 0) {
                    r.setText(seg.toString(), r.getCTR().sizeOfTArray());
                    seg.setLength(0);
                }
                if (c == '\t') {
                    r.addTab();
                } else if (c == '\f') {
                    r.addBreak(org.apache.poi.xwpf.usermodel.BreakType.PAGE);
                } else {
                    r.addBreak();
                }
            } else {
                seg.append(c);
            }
        }
        if (seg.length() > 0) {
            r.setText(seg.toString(), r.getCTR().sizeOfTArray());
        }
    }

    private void writeTable(Table t, XWPFTable xt, Object part) throws IOException {
        List<Node> rows = t.children;
        for (int r = 0; r < rows.size(); r++) {
            Row row = (Row) rows.get(r);
            XWPFTableRow xr = r == 0 ? xt.getRow(0) : xt.insertNewTableRow(r);
            int c = 0;
            for (Node cn : row.children) {
                Cell cell = (Cell) cn;
                XWPFTableCell xc = r == 0 && c == 0 ? xr.getCell(0) : xr.addNewTableCell();
                c++;
                if (cell.format.shading.background != null) {
                    xc.setColor(hex(cell.format.shading.background));
                }
                if (cell.format.width > 0) {
                    xc.setWidth(String.valueOf(twips(cell.format.width)));
                }
                writeBlocks(cell, cellBlocks(xc, part));
                if (xc.getParagraphs().isEmpty()) {
                    xc.addParagraph();
                }
            }
            if (c == 0 && r > 0) {
                xr.addNewTableCell();
            }
        }
        xt.setWidth(t.autoFit == AutoFitBehavior.AUTO_FIT_TO_WINDOW ? "100%" : "auto");
    }

    private static Blocks cellBlocks(XWPFTableCell xc, Object part) {
        return new Blocks() {
            private boolean firstUsed;

            @Override
            public XWPFParagraph newParagraph() {
                if (!firstUsed && !xc.getParagraphs().isEmpty()) {
                    firstUsed = true;
                    return xc.getParagraphs().get(0);
                }
                firstUsed = true;
                return xc.addParagraph();
            }

            @Override
            public XWPFTable newTable() {
                throw new UnsupportedOperationException("tables inside table cells are not supported");
            }

            @Override
            public Object part() {
                return part;
            }
        };
    }

    private void writeWatermark(XWPFHeader h) {
        TextWatermarkOptions o = doc.watermarkOptions();
        String text = doc.watermarkText();
        double units = 0;
        for (char ch : text.toCharArray()) {
            units += ch > 0x2E80 ? 1.0 : 0.55;
        }
        double width;
        double height;
        if (o.fontSize > 0) {
            width = units * o.fontSize;
            height = o.fontSize * 1.15;
        } else {
            width = 440;
            height = Math.min(150, 440 / Math.max(units, 1) * 1.15);
        }
        double rotation = o.layout == WatermarkLayout.DIAGONAL ? 315 : 0;
        XWPFParagraph p = h.createParagraph();
        writeVml(p.createRun(), h, text, o.fontFamily, o.fontSize, width, height, rotation, o.color, null,
                o.semitransparent ? 0.5 : 1.0, true, "margin", "margin");
    }

    /** Appends a VML WordArt text shape (the form word processors use for watermarks) to the run. */
    private void writeVml(XWPFRun run, Object part, String text, String fontFamily, double fontSize, double width,
                          double height, double rotation, Color fill, Color stroke, double opacity, boolean behind,
                          String hRelative, String vRelative) {
        StringBuilder sb = new StringBuilder();
        sb.append("<xml-fragment xmlns:w=\"").append(W_NS)
                .append("\" xmlns:v=\"urn:schemas-microsoft-com:vml\" xmlns:o=\"urn:schemas-microsoft-com:office:office\">");
        if (partsWithShapetype.put(part, Boolean.TRUE) == null) {
            sb.append("<v:shapetype id=\"_x0000_t136\" coordsize=\"21600,21600\" o:spt=\"136\" adj=\"10800\"")
                    .append(" path=\"m@7,l@8,m@5,21600l@6,21600e\"><v:formulas>");
            for (String eqn : new String[]{"sum #0 0 10800", "prod #0 2 1", "sum 21600 0 @1", "sum 0 0 @2",
                    "sum 21600 0 @3", "if @0 @3 0", "if @0 21600 @1", "if @0 0 @2", "if @0 @4 21600", "mid @5 @6",
                    "mid @8 @5", "mid @7 @8", "mid @6 @7", "sum @6 0 @5"}) {
                sb.append("<v:f eqn=\"").append(eqn).append("\"/>");
            }
            sb.append("</v:formulas><v:path textpathok=\"t\" o:connecttype=\"custom\"")
                    .append(" o:connectlocs=\"@9,0;@10,10800;@11,21600;@12,10800\" o:connectangles=\"270,180,90,0\"/>")
                    .append("<v:textpath on=\"t\" fitshape=\"t\"/><v:handles><v:h position=\"#0,bottomRight\" xrange=\"6629,14971\"/></v:handles>")
                    .append("<o:lock v:ext=\"edit\" text=\"t\" shapetype=\"t\"/></v:shapetype>");
        }
        int n = ++shapeCount;
        double rot = ((rotation % 360) + 360) % 360;
        sb.append("<v:shape id=\"WordArt").append(n).append("\" o:spid=\"_x0000_s").append(2048 + n)
                .append("\" type=\"#_x0000_t136\" style=\"position:absolute;margin-left:0;margin-top:0;")
                .append("width:").append(num(width)).append("pt;height:").append(num(height)).append("pt;")
                .append("rotation:").append(num(rot)).append(";z-index:").append(behind ? -251650000 + n : 251650000 + n)
                .append(";mso-position-horizontal:center;mso-position-horizontal-relative:").append(hRelative)
                .append(";mso-position-vertical:center;mso-position-vertical-relative:").append(vRelative).append("\"")
                .append(" fillcolor=\"#").append(hex(fill == null ? Color.LIGHT_GRAY : fill)).append("\"");
        if (stroke != null) {
            sb.append(" strokecolor=\"#").append(hex(stroke)).append("\"");
        } else {
            sb.append(" stroked=\"f\"");
        }
        sb.append(">");
        if (opacity < 1.0) {
            sb.append("<v:fill opacity=\"").append(num(opacity)).append("\"/>");
        }
        sb.append("<v:textpath style=\"font-family:&quot;").append(xml(fontFamily == null ? "Arial" : fontFamily))
                .append("&quot;;font-size:").append(fontSize > 0 ? num(fontSize) : "1").append("pt\" string=\"")
                .append(xml(text)).append("\"/></v:shape></xml-fragment>");
        try {
            CTPicture pict = CTPicture.Factory.parse(sb.toString());
            run.getCTR().addNewPict().set(pict);
        } catch (org.apache.xmlbeans.XmlException e) {
            throw new IllegalStateException("cannot build the WordArt shape", e);
        }
    }

    private void writeStyles() throws IOException {
        StringBuilder sb = new StringBuilder("<w:styles xmlns:w=\"" + W_NS + "\">");
        for (Style s : doc.getStyles()) {
            String id = styleId(s.name);
            String wordName = s.identifier >= 1 && s.identifier <= 9 ? "heading " + s.identifier
                    : s.identifier >= StyleIdentifier.TOC_1 && s.identifier < StyleIdentifier.TOC_1 + 9
                    ? "toc " + (s.identifier - StyleIdentifier.TOC_1 + 1) : s.name;
            sb.append("<w:style w:type=\"paragraph\"");
            if ("Normal".equals(s.name)) {
                sb.append(" w:default=\"1\"");
            }
            sb.append(" w:styleId=\"").append(xml(id)).append("\"><w:name w:val=\"").append(xml(wordName)).append("\"/>");
            if (!"Normal".equals(s.name)) {
                sb.append("<w:basedOn w:val=\"Normal\"/><w:next w:val=\"Normal\"/>");
            }
            sb.append("<w:qFormat/>");
            ParagraphFormat pf = s.paragraphFormat;
            boolean heading = pf.outlineLevel != null;
            sb.append("<w:pPr>");
            if (heading) {
                sb.append("<w:keepNext/>");
            }
            if (heading || (pf.lineSpacing != null && pf.lineSpacing > 0)) {
                sb.append("<w:spacing");
                if (heading) {
                    sb.append(" w:before=\"240\" w:after=\"60\"");
                }
                if (pf.lineSpacing != null && pf.lineSpacing > 0) {
                    sb.append(" w:line=\"").append(Math.round(pf.lineSpacing * 20)).append("\" w:lineRule=\"auto\"");
                }
                sb.append("/>");
            }
            if (pf.leftIndent != null || pf.rightIndent != null) {
                sb.append("<w:ind");
                if (pf.leftIndent != null) {
                    sb.append(" w:left=\"").append(twips(pf.leftIndent)).append("\"");
                }
                if (pf.rightIndent != null) {
                    sb.append(" w:right=\"").append(twips(pf.rightIndent)).append("\"");
                }
                sb.append("/>");
            }
            if (pf.alignment != null) {
                sb.append("<w:jc w:val=\"").append(pf.alignment == ParagraphAlignment.CENTER ? "center"
                        : pf.alignment == ParagraphAlignment.RIGHT ? "right" : "left").append("\"/>");
            }
            if (heading) {
                sb.append("<w:outlineLvl w:val=\"").append(pf.outlineLevel).append("\"/>");
            }
            sb.append("</w:pPr><w:rPr>");
            Font f = s.font;
            if (f.name != null && !f.name.isEmpty()) {
                String name = xml(f.name);
                sb.append("<w:rFonts w:ascii=\"").append(name).append("\" w:hAnsi=\"").append(name)
                        .append("\" w:eastAsia=\"").append(name).append("\" w:cs=\"").append(name).append("\"/>");
            }
            if (f.bold != null) {
                sb.append(f.bold ? "<w:b/><w:bCs/>" : "<w:b w:val=\"0\"/><w:bCs w:val=\"0\"/>");
            }
            if (f.italic != null) {
                sb.append(f.italic ? "<w:i/><w:iCs/>" : "<w:i w:val=\"0\"/><w:iCs w:val=\"0\"/>");
            }
            if (f.color != null) {
                sb.append("<w:color w:val=\"").append(hex(f.color)).append("\"/>");
            }
            if (f.size != null && f.size > 0) {
                long half = Math.round(f.size * 2);
                sb.append("<w:sz w:val=\"").append(half).append("\"/><w:szCs w:val=\"").append(half).append("\"/>");
            }
            if (Boolean.TRUE.equals(f.superscript)) {
                sb.append("<w:vertAlign w:val=\"superscript\"/>");
            }
            sb.append("</w:rPr></w:style>");
        }
        sb.append("</w:styles>");
        try {
            x.createStyles().setStyles(StylesDocument.Factory.parse(sb.toString()).getStyles());
        } catch (org.apache.xmlbeans.XmlException e) {
            throw new IOException("cannot build the styles part", e);
        }
    }

    private void writeNumbering() throws IOException {
        if (doc.lists.isEmpty()) {
            return;
        }
        String[] bullets = {"\u2022", "\u25E6", "\u25AA"};
        String[] formats = {"decimal", "lowerLetter", "lowerRoman"};
        StringBuilder sb = new StringBuilder("<w:numbering xmlns:w=\"" + W_NS + "\">");
        for (ListDef l : doc.lists) {
            sb.append("<w:abstractNum w:abstractNumId=\"").append(l.id).append("\"><w:multiLevelType w:val=\"hybridMultilevel\"/>");
            for (int lvl = 0; lvl < 9; lvl++) {
                sb.append("<w:lvl w:ilvl=\"").append(lvl).append("\"><w:start w:val=\"1\"/>");
                if (l.numbered) {
                    sb.append("<w:numFmt w:val=\"").append(formats[lvl % 3]).append("\"/><w:lvlText w:val=\"%")
                            .append(lvl + 1).append(".\"/>");
                } else {
                    sb.append("<w:numFmt w:val=\"bullet\"/><w:lvlText w:val=\"").append(bullets[lvl % 3]).append("\"/>");
                }
                sb.append("<w:lvlJc w:val=\"left\"/><w:pPr><w:ind w:left=\"").append(720 * (lvl + 1))
                        .append("\" w:hanging=\"360\"/></w:pPr></w:lvl>");
            }
            sb.append("</w:abstractNum>");
        }
        for (ListDef l : doc.lists) {
            sb.append("<w:num w:numId=\"").append(l.id).append("\"><w:abstractNumId w:val=\"").append(l.id).append("\"/></w:num>");
        }
        sb.append("</w:numbering>");
        try {
            x.createNumbering().setNumbering(NumberingDocument.Factory.parse(sb.toString()).getNumbering());
        } catch (org.apache.xmlbeans.XmlException e) {
            throw new IOException("cannot build the numbering part", e);
        }
    }

    private String styleId(String name) {
        String known = styleIds.get(name);
        if (known != null) {
            return known;
        }
        Style s = doc.getStyles().resolve(name);
        String id;
        if (s != null && s.identifier >= 0) {
            id = name.replace(" ", "");
        } else {
            id = name == null ? "" : name.replaceAll("[^A-Za-z0-9]", "");
            if (id.isEmpty()) {
                id = "Style";
            }
            String base = id;
            int k = 1;
            while (styleIds.containsValue(id) || id.matches("Normal|Heading[1-9]|TOC[1-9]")) {
                id = base + (k++);
            }
        }
        styleIds.put(name, id);
        return id;
    }

    private static int twips(double points) {
        return (int) Math.round(points * 20);
    }

    private static String hex(Color c) {
        return String.format("%02X%02X%02X", c.getRed(), c.getGreen(), c.getBlue());
    }

    private static String num(double d) {
        return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(Math.round(d * 100) / 100.0);
    }

    private static String xml(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }
}
