// Stand-in for Aspose.Words (not served by any registry here): only the members this project calls.
package com.aspose.words;

/**
 * Output formats accepted by {@link Document#save(java.io.OutputStream, int)}.
 */
public final class SaveFormat {
    public static final int PDF = 40;

    private SaveFormat() {
    }
}
