// Part of the stand-ins for the other apps (ai/aicc document parsing, ai/cvp OCR) and the outside
// OCR vendors: reads a file from its address and takes its text and tables out with PDFBox/POI.
package kd.ai.aicc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFTextShape;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.FileUrls;

/**
 * A file is named by an address: a temp file address ("tempfile/download.do?...id=..."), a path
 * or address of the host file service ("/a/b.pdf", ".../attachment/download.do?path=...",
 * ".../image/a/b.png"), an http(s) URL, a file: URL or a local path. Text is read from PDF (one
 * part per page), Word (docx), Excel (xlsx, xls; one table per sheet), PowerPoint (pptx) and plain
 * text files; images and the old Word format carry no text this reader can take out.
 */
public final class FileText {

    /** What was read from a file. */
    public static final class Extracted {
        private final String type;
        private final List<String> pages;
        private final List<List<List<String>>> tables;

        Extracted(String type, List<String> pages, List<List<List<String>>> tables) {
            this.type = type;
            this.pages = pages;
            this.tables = tables;
        }

        /** pdf, docx, xlsx, xls, pptx or text. */
        public String getType() {
            return type;
        }

        /** The text by page (one part for formats without pages). */
        public List<String> getPages() {
            return pages;
        }

        /** The tables, each a list of rows of cell texts, the first row being the header. */
        public List<List<List<String>>> getTables() {
            return tables;
        }

        public String getText() {
            return String.join("\n", pages).trim();
        }
    }

    private static final int TIMEOUT_MS = 15000;

    private FileText() {
    }

    /** The content of the file at the address. */
    public static byte[] read(String address) {
        if (address == null || address.trim().isEmpty()) {
            throw new IllegalArgumentException("no file address given");
        }
        String a = address.trim();
        try {
            TempFileCache temp = CacheFactory.getCommonCacheFactory().getTempFileCache();
            if (a.contains("tempfile/download.do") && temp.exists(a)) {
                try (InputStream in = temp.getInputStream(a)) {
                    return readAll(in);
                }
            }
            FileService files = FileServiceFactory.getAttachmentFileService();
            if (!a.startsWith("file:") && files.exists(a)) {
                try (InputStream in = files.getInputStream(a)) {
                    return readAll(in);
                }
            }
            if (a.startsWith("http://") || a.startsWith("https://")) {
                HttpURLConnection c = (HttpURLConnection) new URL(a).openConnection();
                c.setConnectTimeout(TIMEOUT_MS);
                c.setReadTimeout(TIMEOUT_MS);
                int status = c.getResponseCode();
                if (status >= 400) {
                    throw new IOException("HTTP " + status + " for " + a);
                }
                try (InputStream in = c.getInputStream()) {
                    return readAll(in);
                }
            }
            Path p = a.startsWith("file:") ? Paths.get(URLDecoder.decode(a.substring(5).replaceFirst("^//", ""), StandardCharsets.UTF_8))
                    : Paths.get(a);
            if (Files.isRegularFile(p)) {
                return Files.readAllBytes(p);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read " + address + ": " + e.getMessage(), e);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("cannot read " + address + ": " + e.getMessage(), e);
        }
        throw new IllegalArgumentException("no file at " + address);
    }

    /** The file name an address ends with ("" when it names none). */
    public static String fileName(String address) {
        if (address == null) {
            return "";
        }
        String path = FileUrls.queryParam(address, "path");
        String s = path != null ? path : address;
        int q = s.indexOf('?');
        if (q >= 0) {
            s = s.substring(0, q);
        }
        int slash = Math.max(s.lastIndexOf('/'), s.lastIndexOf('\\'));
        return URLDecoder.decode(s.substring(slash + 1).replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    public static Extracted extract(String address) {
        return extract(read(address), fileName(address));
    }

    /**
     * The text and tables of a file's content (the name is used for the old binary formats
     * only). Throws IllegalArgumentException for content with no readable text.
     */
    public static Extracted extract(byte[] data, String name) {
        if (data == null || data.length == 0) {
            throw new IllegalArgumentException("the file is empty");
        }
        try {
            if (startsWith(data, "%PDF")) {
                return pdf(data);
            }
            if (data[0] == 'P' && data[1] == 'K') {
                String kind = zipKind(data);
                switch (kind) {
                    case "docx":
                        return docx(data);
                    case "xlsx":
                        try (Workbook wb = new XSSFWorkbook(new ByteArrayInputStream(data))) {
                            return workbook("xlsx", wb);
                        }
                    case "pptx":
                        return pptx(data);
                    default:
                        throw new IllegalArgumentException("unknown zip-based file " + name);
                }
            }
            if ((data[0] & 0xff) == 0xD0 && (data[1] & 0xff) == 0xCF) {
                String n = name == null ? "" : name.toLowerCase(Locale.ROOT);
                if (n.endsWith(".doc") || n.endsWith(".ppt")) {
                    throw new IllegalArgumentException("the old Office format of " + name + " cannot be read");
                }
                try (Workbook wb = new HSSFWorkbook(new ByteArrayInputStream(data))) {
                    return workbook("xls", wb);
                }
            }
            if (isImage(data)) {
                throw new IllegalArgumentException("the image " + name + " has no text layer to read");
            }
            String text = new String(data, StandardCharsets.UTF_8);
            if (text.startsWith("\uFEFF")) {
                text = text.substring(1);
            }
            if (!mostlyText(text)) {
                throw new IllegalArgumentException("no text could be read from " + name);
            }
            List<String> pages = new ArrayList<>();
            pages.add(text);
            return new Extracted("text", pages, textTables(text));
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read " + name + ": " + e.getMessage(), e);
        }
    }

    private static Extracted pdf(byte[] data) throws IOException {
        try (PDDocument doc = PDDocument.load(data)) {
            PDFTextStripper stripper = new PDFTextStripper();
            List<String> pages = new ArrayList<>();
            for (int p = 1; p <= doc.getNumberOfPages(); p++) {
                stripper.setStartPage(p);
                stripper.setEndPage(p);
                pages.add(stripper.getText(doc).trim());
            }
            String all = String.join("\n", pages);
            if (all.trim().isEmpty()) {
                throw new IllegalArgumentException("the PDF has no text layer (scanned pages)");
            }
            return new Extracted("pdf", pages, textTables(all));
        }
    }

    private static Extracted docx(byte[] data) throws IOException {
        try (XWPFDocument doc = new XWPFDocument(new ByteArrayInputStream(data));
             XWPFWordExtractor ex = new XWPFWordExtractor(doc)) {
            List<List<List<String>>> tables = new ArrayList<>();
            for (XWPFTable t : doc.getTables()) {
                List<List<String>> rows = new ArrayList<>();
                for (XWPFTableRow r : t.getRows()) {
                    List<String> cells = new ArrayList<>();
                    for (XWPFTableCell c : r.getTableCells()) {
                        cells.add(c.getText().trim());
                    }
                    rows.add(cells);
                }
                tables.add(rows);
            }
            List<String> pages = new ArrayList<>();
            pages.add(ex.getText());
            return new Extracted("docx", pages, tables);
        }
    }

    private static Extracted pptx(byte[] data) throws IOException {
        try (XMLSlideShow show = new XMLSlideShow(new ByteArrayInputStream(data))) {
            List<String> pages = new ArrayList<>();
            for (XSLFSlide slide : show.getSlides()) {
                StringBuilder sb = new StringBuilder();
                for (XSLFShape shape : slide.getShapes()) {
                    if (shape instanceof XSLFTextShape) {
                        sb.append(((XSLFTextShape) shape).getText()).append('\n');
                    }
                }
                pages.add(sb.toString().trim());
            }
            return new Extracted("pptx", pages, new ArrayList<>());
        }
    }

    private static Extracted workbook(String type, Workbook wb) {
        DataFormatter fmt = new DataFormatter();
        List<String> pages = new ArrayList<>();
        List<List<List<String>>> tables = new ArrayList<>();
        for (Sheet sheet : wb) {
            List<List<String>> rows = new ArrayList<>();
            StringBuilder sb = new StringBuilder();
            for (Row row : sheet) {
                List<String> cells = new ArrayList<>();
                for (int c = 0; c < row.getLastCellNum(); c++) {
                    Cell cell = row.getCell(c);
                    cells.add(cell == null ? "" : fmt.formatCellValue(cell).trim());
                }
                rows.add(cells);
                sb.append(String.join("\t", cells)).append('\n');
            }
            tables.add(rows);
            pages.add(sb.toString().trim());
        }
        return new Extracted(type, pages, tables);
    }

    /** Tables written as lines of "|"-separated cells (markdown style) in plain text. */
    private static List<List<List<String>>> textTables(String text) {
        List<List<List<String>>> tables = new ArrayList<>();
        List<List<String>> current = null;
        for (String line : text.split("\\r?\\n")) {
            String l = line.trim();
            if (l.startsWith("|") && l.endsWith("|") && l.length() > 1) {
                String inner = l.substring(1, l.length() - 1);
                if (inner.replaceAll("[|:\\-\\s]", "").isEmpty()) {
                    continue;
                }
                List<String> cells = new ArrayList<>();
                for (String c : inner.split("\\|", -1)) {
                    cells.add(c.trim());
                }
                if (current == null) {
                    current = new ArrayList<>();
                    tables.add(current);
                }
                current.add(cells);
            } else {
                current = null;
            }
        }
        return tables;
    }

    private static String zipKind(byte[] data) throws IOException {
        try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(data))) {
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                String n = e.getName();
                if (n.startsWith("word/")) {
                    return "docx";
                }
                if (n.startsWith("xl/")) {
                    return "xlsx";
                }
                if (n.startsWith("ppt/")) {
                    return "pptx";
                }
            }
        }
        return "zip";
    }

    private static boolean startsWith(byte[] data, String prefix) {
        byte[] p = prefix.getBytes(StandardCharsets.US_ASCII);
        if (data.length < p.length) {
            return false;
        }
        for (int i = 0; i < p.length; i++) {
            if (data[i] != p[i]) {
                return false;
            }
        }
        return true;
    }

    private static boolean isImage(byte[] d) {
        return d.length > 3 && ((d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G'
                || (d[0] & 0xff) == 0xFF && (d[1] & 0xff) == 0xD8
                || d[0] == 'G' && d[1] == 'I' && d[2] == 'F'
                || d[0] == 'B' && d[1] == 'M'
                || startsWith(d, "RIFF") && d.length > 11 && d[8] == 'W' && d[9] == 'E' && d[10] == 'B' && d[11] == 'P');
    }

    private static boolean mostlyText(String s) {
        if (s.isEmpty()) {
            return false;
        }
        int bad = 0;
        int n = Math.min(s.length(), 4096);
        for (int i = 0; i < n; i++) {
            char c = s.charAt(i);
            if (c == '\uFFFD' || c < 0x20 && c != '\n' && c != '\r' && c != '\t') {
                bad++;
            }
        }
        return bad * 20 < n;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
