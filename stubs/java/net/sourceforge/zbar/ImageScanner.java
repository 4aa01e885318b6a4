// Small working replacement for ZBar's ImageScanner (the native ZBar library is not available here): it
// decodes with ZXing core (RGBLuminanceSource -> HybridBinarizer -> MultiFormatReader, TRY_HARDER,
// several symbols per image through GenericMultipleBarcodeReader), limited to ZBar's kinds of symbol
// (EAN/UPC, Code 128/39/93, Interleaved 2 of 5, Codabar, DataBar, QR Code).
package net.sourceforge.zbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ImageScanner {

    private static final Set<BarcodeFormat> FORMATS = EnumSet.of(
            BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E,
            BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.ITF,
            BarcodeFormat.CODABAR, BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED,
            BarcodeFormat.QR_CODE);

    private SymbolSet results = new SymbolSet(Collections.<Symbol>emptyList());

    public ImageScanner() {
    }

    /**
     * Scans {@code image} and returns how many symbols were found (0 if none could be decoded). The
     * symbols are then available from {@link #getResults()}.
     */
    public int scanImage(Image image) {
        if (image.data == null) {
            throw new IllegalStateException("image has no data (setData was not called)");
        }
        List<Symbol> found = new ArrayList<Symbol>();
        try {
            RGBLuminanceSource source = new RGBLuminanceSource(image.width, image.height, image.data);
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
            Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            hints.put(DecodeHintType.POSSIBLE_FORMATS, FORMATS);
            Result[] decoded = new GenericMultipleBarcodeReader(new MultiFormatReader())
                    .decodeMultiple(bitmap, hints);
            // The same symbol can be found from several sub-regions; report each text once.
            Set<String> seen = new LinkedHashSet<String>();
            for (Result result : decoded) {
                if (result.getText() != null && seen.add(result.getBarcodeFormat() + "\u0000" + result.getText())) {
                    found.add(new Symbol(result.getText()));
                }
            }
        } catch (ReaderException e) {
            // NotFound, Checksum or Format: no symbol could be decoded.
        }
        results = new SymbolSet(found);
        return found.size();
    }

    /** The symbols found by the last scan (empty before any scan). */
    public SymbolSet getResults() {
        return results;
    }
}
