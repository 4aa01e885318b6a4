/*
 * Decodes an image file, hands its pixels to the ZBar scanner and, when a symbol is found, stores
 * the first symbol's text in the static lastBarcode and returns true. It returns false when the
 * file does not decode or nothing is recognised, and in those cases lastBarcode keeps its previous
 * value, so it only describes the latest call after a true result.
 */
package com.altavo.ufimobile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.util.Iterator;

import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class CheckBarcode {

	private static String logTag = "ufimobile-CheckBarcode";
	public static String[] results = new String[10];
	public static int resultCount = 0;
	public static String lastBarcode = "";

	//sets lastbarcode to value of barcode
	public static boolean scanBarcode(String filename) {
		boolean barcodeFound = false;
		Log.d(logTag, " start checkbarcode4 " + filename);
		Image barcode;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 2;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		Log.d(logTag, "Load BMP ");
		Bitmap bitmap = BitmapFactory.decodeFile(filename);
		if (bitmap == null) {
			return barcodeFound;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// One int per pixel: a 2000 by 1500 image needs 3,000,000 ints, about 12 MB, on top of the
		// bitmap itself.
		int[] pixels = new int[width * height];

		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

		Log.d(logTag, "gotpixels ");

		barcode = new Image(width, height, "RGB4");
		Log.d(logTag, "gotimage ");
		barcode.setData(pixels);
		Log.d(logTag, "after setdata ");

		ImageScanner scanner = new ImageScanner();
		Log.d(logTag, "after scanner null ");

		// The pixels are converted to the Y800 greyscale format before scanning; the result is the
		// number of symbols found, so 0 means none.
		int scanResult = scanner.scanImage(barcode.convert("Y800"));
		Log.d(logTag, "after result " + scanResult );

		if (scanResult != 0) {
			Log.d(logTag, "result not 0 ");
			
			
			SymbolSet syms = scanner.getResults();
			
			if(!syms.isEmpty()){
				// get first result !
				Iterator<Symbol> symIterator = syms.iterator();
				// Only the first symbol from the set is used, even when several were found.
				if (symIterator.hasNext()) {
					Symbol sym = symIterator.next();
					Log.d(logTag, "barcode result " + sym.getData() );
					lastBarcode = sym.getData();
					return true;
				}

			}
		}

		Log.d(logTag, "after if result ");

		return barcodeFound;

	}

}
