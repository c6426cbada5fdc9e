package tv.ixlelor.easelivesdk.util;

import android.util.Log;

/**
 * Logging helpers of the IxleLor SDK: one tag prefix for every class.
 */
public final class LogUtils {

    private static final String PREFIX = "IxleLor_";
    private static final int MAX_TAG_LENGTH = 23;

    private LogUtils() {
    }

    public static String makeLogTag(String name) {
        String tag = PREFIX + name;
        return tag.length() > MAX_TAG_LENGTH ? tag.substring(0, MAX_TAG_LENGTH) : tag;
    }

    public static void LOGD(String tag, String message) {
        Log.d(tag, message);
    }
}
