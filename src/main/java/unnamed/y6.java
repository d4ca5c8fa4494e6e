/*
 * Result of a barcode scan: the decoded contents in b, then the format name, raw bytes,
 * orientation, error correction level, saved image path and the intent it was read from.
 */
package unnamed;

import android.content.Intent;

public final class y6 {
    public final String b;
    public final String c;
    public final byte[] d;
    public final Integer e;
    public final String f;
    public final String g;
    public final Intent h;

    public y6(String contents, String formatName, byte[] rawBytes, Integer orientation,
            String errorCorrectionLevel, String imagePath, Intent data) {
        this.b = contents;
        this.c = formatName;
        this.d = rawBytes;
        this.e = orientation;
        this.f = errorCorrectionLevel;
        this.g = imagePath;
        this.h = data;
    }
}
