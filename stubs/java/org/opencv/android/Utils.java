// Small working replacement for OpenCV's Android Utils (org.opencv.android is not part of the openpnp
// OpenCV build used here): copies pixels between an android.graphics.Bitmap and an OpenCV Mat through
// Bitmap.getPixels/setPixels.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

    private Utils() {
    }

    /**
     * Makes {@code mat} a CV_8UC4 Mat with rows = bitmap height and cols = bitmap width, holding the
     * bitmap's pixels in R, G, B, A byte order.
     */
    public static void bitmapToMat(Bitmap bitmap, Mat mat) {
        if (bitmap == null || mat == null) {
            throw new IllegalArgumentException("bitmap and mat are required");
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        byte[] bytes = new byte[pixels.length * 4];
        // getPixels gives non-premultiplied colours, so translucent pixels keep their full R, G
        // and B here, while OpenCV's bitmapToMat copies the bitmap's premultiplied memory unless
        // told to unpremultiply.
        for (int i = 0, j = 0; i < pixels.length; i++, j += 4) {
            int argb = pixels[i];
            bytes[j] = (byte) (argb >> 16);     // R
            bytes[j + 1] = (byte) (argb >> 8);  // G
            bytes[j + 2] = (byte) argb;         // B
            bytes[j + 3] = (byte) (argb >>> 24); // A
        }
        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, bytes);
    }

    /**
     * Writes {@code mat} into {@code bitmap} (which must be mutable and of the same size). The Mat may be
     * CV_8UC4 (R, G, B, A), CV_8UC3 (R, G, B; opaque) or CV_8UC1 (grey; opaque).
     */
    public static void matToBitmap(Mat mat, Bitmap bitmap) {
        if (bitmap == null || mat == null) {
            throw new IllegalArgumentException("mat and bitmap are required");
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (mat.rows() != height || mat.cols() != width) {
            throw new IllegalArgumentException("Mat is " + mat.cols() + "x" + mat.rows()
                    + " but the bitmap is " + width + "x" + height);
        }
        int type = mat.type();
        int channels;
        if (type == CvType.CV_8UC4) {
            channels = 4;
        } else if (type == CvType.CV_8UC3) {
            channels = 3;
        } else if (type == CvType.CV_8UC1) {
            channels = 1;
        } else {
            throw new IllegalArgumentException("Mat type must be CV_8UC1, CV_8UC3 or CV_8UC4, not "
                    + CvType.typeToString(type));
        }

        Mat source = mat.isContinuous() ? mat : mat.clone();
        byte[] bytes = new byte[width * height * channels];
        source.get(0, 0, bytes);
        if (source != mat) {
            source.release();
        }

        int[] pixels = new int[width * height];
        for (int i = 0, j = 0; i < pixels.length; i++, j += channels) {
            int r;
            int g;
            int b;
            int a = 0xFF;
            if (channels == 1) {
                r = g = b = bytes[j] & 0xFF;
            } else {
                r = bytes[j] & 0xFF;
                g = bytes[j + 1] & 0xFF;
                b = bytes[j + 2] & 0xFF;
                if (channels == 4) {
                    a = bytes[j + 3] & 0xFF;
                }
            }
            pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        // setPixels premultiplies these colours itself, while OpenCV's matToBitmap copies the
        // Mat's bytes unchanged unless told to premultiply, so translucent pixels come out
        // different.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
