/*
 * Accepts file names ending in the exact, lowercase text jpg.
 */
package com.altavo.ufimobile;

import java.io.File;
import java.io.FilenameFilter;

class JpgFilter implements FilenameFilter {
    public boolean accept(File dir, String name) {
        return name.endsWith("jpg");
    }
}
