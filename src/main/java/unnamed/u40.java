/*
 * Options of a barcode scan: a holds the extras for the capture intent, b the formats to decode,
 * and c the capture activity class, or null for the default.
 */
package unnamed;

import java.util.HashMap;
import java.util.List;

public final class u40 {
    public final HashMap<String, Object> a = new HashMap<>();
    public List<String> b;
    public Class<?> c;
}
