/*
 * Checks the document-image pipeline on real bitmaps: corner detection, perspective correction,
 * crop-box layout, the signature pad's saved size, and size-limited compression. Each test draws a
 * synthetic 1600-pixel-wide photo with TestSupport.photo into the storage folder chosen in setUp.
 * It then drives the static corner points on ImageProcessor or the static cropView on CropImage.
 * Those fields are shared across tests, so each test sets every value it later reads.
 */
package com.altavo.ufimobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes decoded bitmaps hold real pixels, which the pixel checks need. The
 * "land" qualifier gives a wide screen, which the narrow-image crop test relies on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "land")
public class ImagePipelineTest {

    /**
     * Folder returned by TestSupport.storage(); every photo and output file in these tests is
     * written here.
     */
    private File ext;

    @Before
    public void setUp() {
        // Loads OpenCV's native code before any ImageProcessor work runs.
        OpenCVLoader.initDebug();
        TestSupport.device();
        ext = TestSupport.storage();
    }

    @Test
    public void cornersAreThePagesAndQuadrantsWithoutPageKeepTheirImageCorner() {
        // A sheet lying in the top-left quarter of the photo only (a quarter of its size in the preview).
        File photo = TestSupport.photo(new File(ext, "scanned.jpeg"), 1600, 1200, new float[] { 200, 150, 700, 150, 700, 500, 200, 500 }, null, false);

        // The corners come back in preview pixels, a quarter of the photo's size in each
        // direction, so this photo's preview is 400x300.
        ImageProcessor.detectCorners(photo.getPath(), "");

        // The sheet's photo corner (200,150) divided by 4 is (50,37.5); the tolerance of 2 allows
        // for rounding and edge detection.
        assertEquals(50, ImageProcessor.topLeft.x, 2);
        assertEquals(37, ImageProcessor.topLeft.y, 2);
        // The sheet's other corners, (175,37.5), (175,125) and (50,125) in preview pixels, also
        // lie in the top-left quadrant. The other three quadrants therefore find no page corner
        // and keep the preview corners (400,0), (0,300) and (400,300).
        assertEquals("top right", "{400.0, 0.0}", ImageProcessor.topRight.toString());
        assertEquals("bottom left", "{0.0, 300.0}", ImageProcessor.bottomLeft.toString());
        assertEquals("bottom right", "{400.0, 300.0}", ImageProcessor.bottomRight.toString());
    }

    @Test
    public void tiltedPageIsStraightenedToFillTheImage() {
        float[] sheet = { 350, 200, 1250, 200, 1450, 1050, 150, 1050 };
        TestSupport.photo(new File(ext, "scanned.jpeg"), 1600, 1200, sheet, null, false);
        // The crop box's corners, in preview pixels (a quarter of the photo), as CropImageView hands them on.
        ImageProcessor.sampleSize = 4;
        ImageProcessor.leftTop.set(new double[] { sheet[0] / 4, sheet[1] / 4 });
        ImageProcessor.rightTop.set(new double[] { sheet[2] / 4, sheet[3] / 4 });
        ImageProcessor.rightBottom.set(new double[] { sheet[4] / 4, sheet[5] / 4 });
        ImageProcessor.leftBottom.set(new double[] { sheet[6] / 4, sheet[7] / 4 });
        File out = new File(ext, "straight.jpg");

        ImageProcessor.correctPerspective(out.getPath());

        Bitmap page = BitmapFactory.decodeFile(out.getPath());
        int w = page.getWidth(), h = page.getHeight();
        // The sheet is 900 to 1300 pixels wide and 850 tall, so the straightened page must come
        // out landscape and over 1000 pixels wide.
        assertTrue(w + "x" + h, w > h && w > 1000);
        // No dark table is left in the corners or along the edges: the sheet fills the image.
        for (int[] p : new int[][] { { 4, 4 }, { w - 5, 4 }, { 4, h - 5 }, { w - 5, h - 5 }, { w / 2, 4 }, { w / 2, h - 5 }, { 4, h / 2 }, { w - 5, h / 2 } })
            assertTrue(p[0] + "," + p[1], (page.getPixel(p[0], p[1]) & 0xFF) > 180);
    }

    @Test
    public void cropBoxKeepsBothLeftCornersOnTheScreen() {
        TestSupport.photo(new File(ext, "scanned.jpeg"), 1600, 1200, TestSupport.PAGE, null, false);
        // Building CropImage fills the static cropView that the rest of the test drives.
        Robolectric.buildActivity(CropImage.class).setup();
        // Moves both left corners 40 preview pixels off the image, so layoutCropBox has to clamp
        // them.
        ImageProcessor.topLeft.x = -40;
        ImageProcessor.bottomLeft.x = -40;

        CropImage.cropView.layoutCropBox();

        assertTrue("upper left " + CropImage.cropView.upperLeftX, CropImage.cropView.upperLeftX >= 0);
        assertTrue("lower left " + CropImage.cropView.lowerLeftX, CropImage.cropView.lowerLeftX >= 0);
    }

    @Test
    public void signaturePadIgnoresASavedSignatureOfAnotherSize() throws Exception {
        File old = new File(ext, "old_signature.png");
        try (FileOutputStream out = new FileOutputStream(old)) {
            // A stored signature that is only 100x50, unlike the 480x200 the pad produces.
            Bitmap.createBitmap(100, 50, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // commit writes synchronously, so Capture reads this path when it is created.
        TestSupport.device().getSharedPreferences("uFollowit", 0).edit().putString("capture_file_path", old.getPath()).commit();
        Capture pad = Robolectric.buildActivity(Capture.class).setup().get();

        pad.findViewById(R.id.capture_button).performClick();

        String saved = pad.getSharedPreferences("uFollowit", 0).getString("capture_file_path", "");
        Bitmap signature = BitmapFactory.decodeFile(saved);
        // The newly saved signature has the pad's own size, 480x200, and does not keep the stored
        // 100x50 one.
        assertEquals(480, signature.getWidth());
        assertEquals(200, signature.getHeight());
    }

    @Test
    public void aLargeFileThatIsNoImageIsKeptAsItIs() throws Exception {
        File cutOff = new File(ext, "cut_off.jpeg");
        // 1600 KiB of zero bytes under a .jpeg name, which cannot be decoded as an image.
        java.nio.file.Files.write(cutOff.toPath(), new byte[1600 * 1024]);

        AppState.compressUnderLimit(cutOff.getPath());

        // An unchanged length shows the file was neither rewritten nor truncated.
        assertEquals(1600 * 1024, cutOff.length());
    }

    @Test
    public void blankPhotoKeepsTheImageCorners() {
        // No sheet at all: the photo is the table only, so no contour is found.
        File blank = TestSupport.photo(new File(ext, "scanned.jpeg"), 1600, 1200, new float[8], null, false);

        // All eight sheet coordinates are zero, so nothing but the table is drawn.
        ImageProcessor.detectCorners(blank.getPath(), "");

        // With no contour, the corners span the whole 400x300 preview.
        assertEquals("{0.0, 0.0}", ImageProcessor.topLeft.toString());
        assertEquals("{400.0, 300.0}", ImageProcessor.bottomRight.toString());
    }

    @Test
    public void cropBoxOfANarrowImageReachesItsTopAndBottom() {
        // Nearly square, so on the wide screen it is centred with broad margins left and right.
        TestSupport.photo(new File(ext, "scanned.jpeg"), 1600, 1500, TestSupport.PAGE, null, false);
        Robolectric.buildActivity(CropImage.class).setup();
        CropImageView box = CropImage.cropView;
        // Puts the top and bottom corners on the image's own top and bottom edges, in image
        // coordinates.
        ImageProcessor.topLeft.y = ImageProcessor.topRight.y = 0;
        ImageProcessor.bottomLeft.y = ImageProcessor.bottomRight.y = CropImage.imageHeight;

        box.layoutCropBox();

        // The box maps image rows onto the scaled, centred image: row 0 lands on offsetY and the
        // last row on offsetY plus scaledHeight, within a pixel.
        assertEquals(box.offsetY, box.upperLeftY, 1);
        assertEquals(box.offsetY + box.scaledHeight, box.lowerRightY, 1);
    }
}
