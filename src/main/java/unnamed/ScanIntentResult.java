/*
 * Result of a barcode scan: the decoded contents, then the format name, raw bytes, orientation,
 * error correction level, saved image path and the intent it was read from.
 */
package unnamed;

import android.content.Intent;

public final class ScanIntentResult {
    public final String contents;
    public final String formatName;
    public final byte[] rawBytes;
    public final Integer orientation;
    public final String errorCorrectionLevel;
    public final String barcodeImagePath;
    public final Intent originalIntent;

    public ScanIntentResult(String contents, String formatName, byte[] rawBytes,
            Integer orientation, String errorCorrectionLevel, String barcodeImagePath,
            Intent originalIntent) {
        this.contents = contents;
        this.formatName = formatName;
        this.rawBytes = rawBytes;
        this.orientation = orientation;
        this.errorCorrectionLevel = errorCorrectionLevel;
        this.barcodeImagePath = barcodeImagePath;
        this.originalIntent = originalIntent;
    }
}
