// Small working replacement for OpenCV's Android loader (org.opencv.android is not part of the openpnp
// OpenCV build used here): initDebug() loads openpnp's bundled native library for this JVM.
package org.opencv.android;

public class OpenCVLoader {

    private OpenCVLoader() {
    }

    /**
     * Loads the OpenCV natives with {@code nu.pattern.OpenCV.loadLocally()}. Returns true when they are
     * loaded, false if loading failed (no native library for this platform, or an I/O or link error).
     */
    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
