/*
 * Typed lookup of a Parcelable extra, available from API 33.
 */
package unnamed;

import android.content.Intent;

public final class zm {
    private zm() {
    }

    public static <T> T c(Intent intent, String name, Class<T> cls) {
        return intent.getParcelableExtra(name, cls);
    }
}
