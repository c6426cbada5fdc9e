/*
 * Hands out one id per install: the first call reads it from private preferences, or makes a
 * random UUID and stores it there, and every later call returns the cached value.
 */
package tv.belsario.screen.repackaged;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** This install's SDK id: made once, then kept in preferences. */
public enum SdkIdStore {
    INSTANCE;

    private static final String PREFS_NAME = "belsario_sdk_id_store";
    private static final String PREF_SDK_ID = "belsario_sdk_id";

    private String sdkId;

    /**
     * Synchronized so two first calls cannot make two different ids; apply() writes to disk in the
     * background, but the id is already cached in memory.
     */
    public synchronized String get(Context context) {
        if (sdkId == null) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            sdkId = prefs.getString(PREF_SDK_ID, null);
            if (sdkId == null) {
                sdkId = UUID.randomUUID().toString();
                prefs.edit().putString(PREF_SDK_ID, sdkId).apply();
            }
        }
        return sdkId;
    }
}
