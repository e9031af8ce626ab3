package com.md.util;

import com.aspose.words.License;

import java.io.InputStream;

/**
 * Registers the Aspose.Words licence that WordUtil reads; a refused licence propagates to the caller.
 */
public class Word2PdfAsposeUtil {

    public static void getLicense(InputStream in) throws Exception {
        new License().setLicense(in);
    }
}
