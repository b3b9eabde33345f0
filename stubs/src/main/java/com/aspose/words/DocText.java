// Part of the stand-in for com.aspose.words (commercial library, not served): text of a Word file, via Apache POI.
package com.aspose.words;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.extractor.ExtractorFactory;
import org.apache.poi.extractor.POITextExtractor;
import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

/**
 * Reads the main text of a .docx with XWPF, or of another Office file through POI's extractors
 * (.doc needs poi-scratchpad on the class path). Paragraphs end with "\r", cells and rows with
 * "\u0007".
 */
final class DocText {

    private DocText() {
    }

    static String read(InputStream stream) throws IOException {
        if (stream == null) {
            throw new IllegalArgumentException("stream is null");
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = stream.read(b)) > 0) {
            buf.write(b, 0, n);
        }
        byte[] data = buf.toByteArray();
        FileMagic magic = FileMagic.valueOf(data);
        if (magic == FileMagic.OOXML) {
            try (XWPFDocument doc = new XWPFDocument(new ByteArrayInputStream(data))) {
                StringBuilder sb = new StringBuilder();
                for (IBodyElement e : doc.getBodyElements()) {
                    append(e, sb);
                }
                return sb.toString();
            }
        }
        if (magic == FileMagic.OLE2) {
            try (POITextExtractor ex = ExtractorFactory.createExtractor(new ByteArrayInputStream(data))) {
                return ex.getText().replace("\r\n", "\r").replace('\n', '\r');
            }
        }
        throw new IOException("unsupported document format: " + magic);
    }

    private static void append(IBodyElement e, StringBuilder sb) {
        if (e instanceof XWPFParagraph) {
            sb.append(((XWPFParagraph) e).getText()).append('\r');
        } else if (e instanceof XWPFTable) {
            for (XWPFTableRow row : ((XWPFTable) e).getRows()) {
                for (XWPFTableCell cell : row.getTableCells()) {
                    StringBuilder cellText = new StringBuilder();
                    for (IBodyElement ce : cell.getBodyElements()) {
                        append(ce, cellText);
                    }
                    if (cellText.length() > 0 && cellText.charAt(cellText.length() - 1) == '\r') {
                        cellText.setLength(cellText.length() - 1);
                    }
                    sb.append(cellText).append('\u0007');
                }
                sb.append('\u0007');
            }
        }
    }
}
