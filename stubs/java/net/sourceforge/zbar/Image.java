// Small working replacement for ZBar's Image (the native ZBar library is not available here): it holds the
// pixel data handed to ImageScanner, which decodes it with ZXing core.
package net.sourceforge.zbar;

public class Image {

    final int width;
    final int height;
    final String format;
    // Packed 32-bit ARGB pixels (as from Bitmap.getPixels), row-major, stride = width.
    int[] data;

    public Image(int width, int height, String format) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("bad image size " + width + "x" + height);
        }
        this.width = width;
        this.height = height;
        this.format = format;
    }

    /** Takes the packed pixels (ARGB ints, at least width*height of them). */
    public void setData(int[] data) {
        if (data == null || data.length < width * height) {
            throw new IllegalArgumentException("need " + width * height + " pixels, got "
                    + (data == null ? 0 : data.length));
        }
        this.data = data;
    }

    /**
     * Returns the image in {@code format} (e.g. "Y800", grey). The pixels are shared, not recomputed:
     * the scanner takes the luminance of the packed pixels itself.
     */
    public Image convert(String format) {
        Image converted = new Image(width, height, format);
        converted.data = data;
        return converted;
    }
}
