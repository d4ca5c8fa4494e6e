/*
 * Registers a broadcast receiver before API 33, where the only flag the system knows is
 * RECEIVER_VISIBLE_TO_INSTANT_APPS; the export flags are dropped.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;

public final class ReceiverApi26 {
    private ReceiverApi26() {
    }

    public static void registerReceiver(Context context, BroadcastReceiver receiver,
            IntentFilter filter, String permission, Handler handler, int flags) {
        context.registerReceiver(receiver, filter, permission, handler,
                flags & Context.RECEIVER_VISIBLE_TO_INSTANT_APPS);
    }
}
