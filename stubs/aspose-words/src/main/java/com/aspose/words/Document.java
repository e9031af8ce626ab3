// Stand-in for Aspose.Words (not served by any registry here): only the members this project calls.
package com.aspose.words;

import fr.opensagres.poi.xwpf.converter.pdf.PdfConverter;
import fr.opensagres.poi.xwpf.converter.pdf.PdfOptions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageSz;

/**
 * A docx document; saving it as PDF is handed on to xdocreport's POI converter.
 */
public class Document {

    private final XWPFDocument document;

    public Document(InputStream stream) throws Exception {
        // The converter needs a styles part and a section, which a docx may leave out; the added
        // parts are written out and read back so the converter finds them in the package.
        try (XWPFDocument source = new XWPFDocument(stream);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            source.createStyles();
            if (!source.getDocument().getBody().isSetSectPr()) {
                // An A4 page, in twentieths of a point
                CTPageSz page = source.getDocument().getBody().addNewSectPr().addNewPgSz();
                page.setW(BigInteger.valueOf(11906));
                page.setH(BigInteger.valueOf(16838));
            }
            source.write(out);
            this.document = new XWPFDocument(new ByteArrayInputStream(out.toByteArray()));
        }
    }

    public void save(OutputStream stream, int saveFormat) throws Exception {
        if (saveFormat != SaveFormat.PDF) {
            throw new IllegalArgumentException("Unsupported save format: " + saveFormat);
        }
        PdfConverter.getInstance().convert(document, stream, PdfOptions.create());
    }
}
