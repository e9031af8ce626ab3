/*
 * Tests the Word export path of FileTemplate and the private WordUtil steps behind it. Documents
 * are built in memory with POI, and output is read back with POI for docx and PDFBox for PDF. The
 * public calls through the local template are expected to fail at the licence before writing
 * anything. The rendering, header and conversion steps are therefore called directly by
 * reflection.
 */
package com.md.util;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.deepoove.poi.XWPFTemplate;
import com.md.FileAutoConfiguration;
import com.md.core.FileTemplate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.util.ReflectionTestUtils;

class WordUtilTest {

    /**
     * Only the local back end is enabled; its template is used just for exportFile and wordToPdf.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(FileAutoConfiguration.class))
            .withPropertyValues("local.enable=true", "local.base-path=target/word");

    /**
     * Builds a one-paragraph docx in memory. The returned stream holds its own copy of the bytes,
     * so closing the document and buffer does not affect it.
     */
    static ByteArrayInputStream docx(String text) throws IOException {
        try (XWPFDocument document = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            document.createParagraph().createRun().setText(text);
            document.write(out);
            return new ByteArrayInputStream(out.toByteArray());
        }
    }

    /**
     * Parses the response body as a PDF and extracts its text, so the assertions check content
     * rather than bytes.
     */
    static String pdfText(MockHttpServletResponse response) throws IOException {
        try (PDDocument document = PDDocument.load(response.getContentAsByteArray())) {
            return new PDFTextStripper().getText(document);
        }
    }

    static XWPFTemplate render() throws IOException {
        // Renders "Dear {{name}}" with name set to Alice, passing null as the second argument.
        return ReflectionTestUtils.invokeMethod(WordUtil.class, "compileAndRenderTemplate",
                docx("Dear {{name}}"), null, Collections.singletonMap("name", "Alice"));
    }

    @Test
    void exportAndConversionStopAtTheMissingLicence() {
        runner.run(context -> {
            FileTemplate template = context.getBean(FileTemplate.class);
            MockHttpServletResponse response = new MockHttpServletResponse();
            // Both export types fail with the same licence error, so the licence step comes before
            // the type is used.
            for (String type : new String[]{"docx", "pdf"}) {
                assertThatThrownBy(() -> template.exportFile(response, docx("{{name}}"), Collections.emptyMap(), type, null, "report"))
                        .isInstanceOf(RuntimeException.class).hasMessageContaining("license.xml");
            }
            assertThatThrownBy(() -> template.wordToPdf(response, docx("text"), "report"))
                    .isInstanceOf(RuntimeException.class).hasMessageContaining("license.xml");
            // A blank name gives IllegalArgumentException instead of the licence error, so the
            // name is checked before the licence is loaded.
            assertThatThrownBy(() -> template.wordToPdf(response, docx("text"), " "))
                    .isInstanceOf(IllegalArgumentException.class);
            // None of the failed calls wrote anything to the shared response.
            assertThat(response.getContentAsByteArray()).isEmpty();
        });
    }

    @Test
    void writesRenderedDocxWithHeaders() throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        // Headers are set on the response first; exportByType then writes the body to the same
        // response.
        ReflectionTestUtils.invokeMethod(WordUtil.class, "configureResponse", response, "报告 1", "docx");
        ReflectionTestUtils.invokeMethod(WordUtil.class, "exportByType", response, render(), "docx");

        assertThat(response.getContentType()).startsWith("application/msword");
        // "报告 1" is UTF-8 percent-encoded with the space as %20, unquoted in the plain form, and
        // repeated in filename* form with .docx appended.
        assertThat(response.getHeader("Content-disposition")).isEqualTo("attachment;filename=%E6%8A%A5%E5%91%8A%201.docx;filename*=utf-8''%E6%8A%A5%E5%91%8A%201.docx");
        try (XWPFDocument document = new XWPFDocument(new ByteArrayInputStream(response.getContentAsByteArray()))) {
            assertThat(new XWPFWordExtractor(document).getText()).contains("Dear Alice");
        }
    }

    @Test
    void writesRenderedPdfAndRefusesUnknownType() throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        // Upper-case "PDF" is accepted, so the type match ignores case; the output parses as a PDF
        // whose text holds the rendered greeting.
        ReflectionTestUtils.invokeMethod(WordUtil.class, "exportByType", response, render(), "PDF");
        assertThat(pdfText(response)).contains("Dear Alice");

        // An unsupported type such as xls is refused with IllegalArgumentException.
        assertThatThrownBy(() -> ReflectionTestUtils.invokeMethod(WordUtil.class, "exportByType",
                new MockHttpServletResponse(), render(), "xls")).isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void convertsDocxToPdf() throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        // Called directly, the conversion yields a readable PDF; the public wordToPdf stopped at
        // the licence in the first test.
        ReflectionTestUtils.invokeMethod(WordUtil.class, "convertWordToPdf", response, docx("Hello PDF"));
        assertThat(pdfText(response)).contains("Hello PDF");
    }
}
