package tv.ixlelor.easelivesdk.util;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Sends the SDK's broadcasts inside the app's own process only.
 */
public final class LocalBroadcastUtils {

    private LocalBroadcastUtils() {
    }

    public static void sendBroadcast(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
