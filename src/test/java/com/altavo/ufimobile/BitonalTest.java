/*
 * Checks the black-and-white conversion screen on a real image. A JPEG with a grey 120 left half
 * and a white right half is saved to external storage, and its path is placed under lastimgfile.
 * Native graphics mode makes drawn pixels readable. At threshold 0 the preview must hold no black.
 * After the slider moves to 128, the grey half must turn black. Done must overwrite the same file
 * as an upright PNG and open ImgProcessing.
 */
package com.altavo.ufimobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitonalTest {

    /**
     * Draws the view into an offscreen bitmap and counts exactly opaque black pixels on a 4-pixel
     * grid; a 400x300 view gives 100x75 = 7500 samples. Results are only compared with 0, so the
     * sparse grid is enough.
     */
    private static int blackPixels(View view) {
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        int black = 0;
        for (int y = 0; y < shot.getHeight(); y += 4)
            for (int x = 0; x < shot.getWidth(); x += 4)
                if (shot.getPixel(x, y) == 0xFF000000)
                    black++;
        return black;
    }

    @Test
    public void sliderPreviewsTheThresholdAndDoneWritesTheImage() throws Exception {
        File ext = TestSupport.storage();
        // A landscape scan: the left half mid grey (120), the right half white.
        Bitmap scan = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        scan.eraseColor(0xFFFFFFFF);
        Canvas left = new Canvas(scan);
        left.clipRect(0, 0, 400, 600);
        // 0xFF787878 is grey 120 in each channel. The clip limits the fill to x 0 to 399.
        left.drawColor(0xFF787878);
        File file = new File(ext, "scanned.jpeg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            scan.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        TestSupport.device().getSharedPreferences("uFollowit", 0).edit().putString("lastimgfile", file.getPath()).commit();

        Bitonal bitonal = Robolectric.buildActivity(Bitonal.class).setup().get();
        View preview = bitonal.findViewById(R.id.imageView1);
        SeekBar slider = bitonal.findViewById(R.id.seekBar1);
        assertEquals("The value is: 0", ((TextView) bitonal.findViewById(R.id.textViewProgress)).getText().toString());
        assertEquals(0, blackPixels(preview));
        slider.setProgress(128);
        // The test calls the listener's end-of-drag method itself after setting the progress. The
        // label then reads 50 for progress 128, not the raw value.
        bitonal.onStopTrackingTouch(slider);
        assertEquals("The value is: 50", ((TextView) bitonal.findViewById(R.id.textViewProgress)).getText().toString());
        assertEquals(true, blackPixels(preview) > 0);

        ViewGroup screen = (ViewGroup) preview.getParent();
        ((Button) screen.getChildAt(screen.getChildCount() - 1)).performClick(); // Done

        byte[] magic = new byte[4];
        try (RandomAccessFile written = new RandomAccessFile(file, "r")) {
            written.readFully(magic);
        }
        // The first four bytes, read as ISO-8859-1, must be the start of the PNG signature. This
        // shows the JPEG at that path was replaced by a PNG.
        assertEquals("\u0089PNG", new String(magic, "ISO-8859-1"));
        Bitmap result = BitmapFactory.decodeFile(file.getPath());
        // Turned upright on opening: the grey half is now the bottom half, and it is black.
        assertEquals(600, result.getWidth());
        assertEquals(0xFF000000, result.getPixel(300, 600));
        assertEquals(0xFFFFFFFF, result.getPixel(300, 200));
        assertEquals(ImgProcessing.class.getName(), shadowOf(bitonal).getNextStartedActivity().getComponent().getClassName());
    }
}
