// Small working replacement for ZBar's Symbol (the native ZBar library is not available here): one decoded
// barcode, as found by ImageScanner through ZXing core.
package net.sourceforge.zbar;

/**
 * Unlike ZBar's Symbol, which wraps a native symbol, this one keeps only the decoded text.
 */
public class Symbol {

    private final String data;

    Symbol(String data) {
        this.data = data;
    }

    /** The decoded text. */
    public String getData() {
        return data;
    }
}
