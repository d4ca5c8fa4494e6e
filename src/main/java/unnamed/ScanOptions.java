/*
 * Options of a barcode scan: the extras for the capture intent, the formats to decode, and the
 * capture activity class, or null for the default.
 */
package unnamed;

import java.util.HashMap;
import java.util.List;

public final class ScanOptions {
    public final HashMap<String, Object> moreExtras = new HashMap<>();
    public List<String> desiredBarcodeFormats;
    public Class<?> captureActivity;
}
