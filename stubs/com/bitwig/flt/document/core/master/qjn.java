/* Stand-in for the host's audio file reference; not the real host. */
package com.bitwig.flt.document.core.master;

import java.io.File;

public record qjn(File file) {
    public File LaE() { return file; }
}
