/*
 * Scores the sharpness of the image saved as scanned.jpeg in external storage. computeSharpness
 * decodes it at reduced size, makes it gray with toGrayscale and takes the gray difference between
 * each pixel and the next in row-major order. It then maps the base-10 log of the variance of
 * those differences onto a score capped at 100. Blurry images give small differences and so low,
 * possibly negative, scores, and any exception yields 0.
 */
package com.altavo.ufimobile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class FocusScorer {
    private static int[] pixels;
    private static Bitmap bitmap;
    private static String logTag = "ufimobile-EagleBrainsAndroid";

    public static final int computeSharpness() {

        int iScore = 0;
        try {
            Log.d(logTag, " start eaglebrains ");
            File cameraFile = new File(Environment.getExternalStorageDirectory(), "scanned.jpeg");
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Sampling every second pixel in each direction keeps a quarter of the pixels, which
            // bounds memory and loop time.
            options.inSampleSize = 2;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inPurgeable = true;
            options.inTempStorage = new byte[ 16 * 1024 ];
            Bitmap cameraBitMap = BitmapFactory.decodeFile(cameraFile.getPath(), options);
            bitmap = toGrayscale(cameraBitMap);
            System.gc();
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // get all the pixels of the image
            pixels = new int[width * height];
            // Rows are copied back to back with stride equal to width, so the loop below also
            // pairs the last pixel of a row with the first pixel of the next row.
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            bitmap.recycle();
            // create an array for edges from our loop
            int[] edges = new int[width * height - 1];
            Log.d(logTag, " bitmap "+width+" "+height+"  "+cameraFile.getName() );
            // keep track of the number of edges
            int j = 0, d = 0, min = 56000, max =- min;
            double average = 0.0;
            long nt = System.currentTimeMillis();
            // using a simple high pass filter, loop through each pixel
            for (int i = 0, to = pixels.length - 1; i < to; i++) {
                // get the difference between consecutive pixels
                d = Color.red(pixels[ i ]) - Color.red(pixels[ i + 1 ]);
                // After desaturation the red channel holds the gray level, so the difference lies
                // in -255..255, and scaling by 256 gives -65280..65280.
                d = d * 256;

                // keep track of min and max values
                average += d;
                    edges[j++] = d;
                    if (d < min)
                        min = d;
                    if (d > max)
                        max = d;

            }
            // we don't need the pixels anymore
            pixels = null;
            Log.d(logTag, " time "+(System.currentTimeMillis()-nt)/1000);
            System.gc();
            // use some arithmetic to get the mean and variance of the edges
            int valueCount = edges.length;



            average /= valueCount;

            double variance = 0;
            double differenceFromAverage;
            for (int i = 0; i < valueCount; i++){
                differenceFromAverage = edges[i] - average;
                variance += differenceFromAverage * differenceFromAverage;
            }


            variance /= valueCount;
            double l10 = Math.log10(variance);

            // Example: a variance of 10^7 gives log10 = 7 and (7 - 5.75) * 35 = 43.75, which the
            // int cast truncates to 43; a variance of 10^5 gives -26.25, then -26. Only the top is
            // capped, and a variance of 0 gives negative infinity, which the cast turns into
            // Integer.MIN_VALUE.
            l10 = (l10 - 5.75) * 35.0;
            double cappedScore = Math.min(100.0,l10);
            Log.d(logTag, " log10 " + Math.log10(variance));
            System.gc();

            iScore = (int)cappedScore ;

        }
        catch (Exception ex) {Log.d(logTag, ""+ex.toString());}

        return iScore;
    }

    public static Bitmap toGrayscale(Bitmap src)
    {
        int         height  = src.getHeight();
        Bitmap bmpGrayscale = Bitmap.createBitmap(src.getWidth(), height, Bitmap.Config.RGB_565);
        Canvas                      c = new Canvas(bmpGrayscale);
        Paint                    paint = new Paint();
        ColorMatrix              cm    = new ColorMatrix();
        // Saturation 0 makes red, green and blue equal for every drawn pixel, giving a gray copy
        // of the same size and leaving src unchanged.
        cm.setSaturation(0);
        ColorMatrixColorFilter   f     = new ColorMatrixColorFilter(cm);
        paint.setColorFilter(f);
        c.drawBitmap(src, 0, 0, paint);

        return bmpGrayscale;
    }
}
