/*
 * Registers a broadcast receiver before API 33, where the only flag the system knows is 1
 * (visible to instant apps); the export flags are dropped.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;

public final class ud {
    private ud() {
    }

    public static void a(Context context, BroadcastReceiver receiver, IntentFilter filter,
            String permission, Handler handler, int flags) {
        context.registerReceiver(receiver, filter, permission, handler, flags & 1);
    }
}
