// Stand-in for Aspose.Words (not served by any registry here): only the members this project calls.
package com.aspose.words;

import java.io.InputStream;

/**
 * Registers a licence. This stand-in holds no licence of its own and refuses every one it is given.
 */
public class License {

    public void setLicense(InputStream stream) throws Exception {
        throw new IllegalStateException("The Aspose.Words stand-in accepts no licence");
    }
}
