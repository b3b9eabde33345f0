/*
 * Runs the misc-word scenario, opens the two Word files it wrote with Apache POI, and checks
 * headings, list numbering, tables, pictures, header, footer and watermark text. The last check
 * expects the DocParser call to have ended in a KDBizException.
 */
package kd.ai.gai.core.aicreator.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.util.stream.Collectors;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.junit.jupiter.api.Test;

import kd.ai.gai.core.support.Scenarios;
import kd.bos.exception.KDBizException;
import kd.bos.runner.ScenarioRunner;

/**
 * Markdown to Word (examples/misc-word.json): both converters on headings, a list, a table, an
 * image, header, footer and watermark; DocParser's Word output ends in the refused licence.
 */
class MiscWordJobsTest {

    @Test
    void markdownBecomesWordAndDocParserIsRefusedByLicence() throws Exception {
        ScenarioRunner r = Scenarios.run("examples/misc-word.json");

        // The docx call's result is the path of the written file.
        try (XWPFDocument doc = new XWPFDocument(new FileInputStream((String) r.result("docx")))) {
            XWPFParagraph title = doc.getParagraphs().get(0);
            assertEquals("Heading1", title.getStyle());
            assertEquals("Quality report", title.getText());
            // Paragraphs with a numbering id are list items, and the markdown's list yields two of
            // them.
            assertEquals(2, doc.getParagraphs().stream().filter(p -> p.getNumID() != null).count());
            assertEquals(3, doc.getTables().get(0).getNumberOfRows());
            assertEquals(1, doc.getAllPictures().size());
            // All header parts are joined as raw XML, so the header text and the watermark are
            // found whichever part holds them.
            String header = doc.getHeaderList().stream().map(h -> h._getHdrFtr().xmlText()).collect(Collectors.joining());
            assertTrue(header.contains("Quality dept") && header.contains("DRAFT"));
            // The footer's XML must contain a PAGE field.
            assertTrue(doc.getFooterList().get(0)._getHdrFtr().xmlText().contains("PAGE"));
        }
        try (XWPFDocument old = new XWPFDocument(new FileInputStream((String) r.result("docxOld")))) {
            assertEquals("Summary", old.getParagraphs().get(0).getText());
            assertEquals(2, old.getTables().get(0).getNumberOfRows());
            String header = old.getHeaderList().get(0)._getHdrFtr().xmlText();
            assertTrue(header.contains("Header text") && header.contains("CONFIDENTIAL"));
            // An image at another origin than the request's is not fetched.
            String body = old.getParagraphs().stream().map(XWPFParagraph::getText).collect(Collectors.joining("\n"));
            assertTrue(body.contains("[无法加载图片: http://localhost:18163/"), body);
        }
        assertTrue(r.result("licenceRefused") instanceof KDBizException);
    }
}
