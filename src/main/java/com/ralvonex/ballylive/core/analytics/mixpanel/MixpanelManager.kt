/*
 * Wraps a Mixpanel instance as an AnalyticsTracker and keeps a session id in the
 * "analytics_session" SharedPreferences with a sliding 30-minute expiry. initialize must run
 * first: until it creates the instance with a usable token, the Mixpanel-backed methods return
 * without effect. Each track call refreshes the session, re-registers session_id as a super
 * property if it changed, logs the payload in debug builds, then sends the event. After a reset or
 * a null user id, device_platform and session_id are registered again, because the reset leaves
 * the next events without them.
 */
package com.ralvonex.ballylive.core.analytics.mixpanel

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.core.content.edit
import com.ralvonex.ballylive.BuildConfig
import com.ralvonex.ballylive.core.analytics.AnalyticsTracker
import com.ralvonex.ballylive.core.analytics.event.AnalyticsEvent
import com.mixpanel.android.mpmetrics.MixpanelAPI
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import org.json.JSONException
import org.json.JSONObject

/**
 * Manages Mixpanel analytics instance with:
 * - 30-minute session timeout
 * - super properties (device_platform, session_id)
 * - identify / reset on login / logout
 * - opt-in / opt-out support
 * - debug-mode event payload logging
 */
@Singleton
class MixpanelManager @Inject constructor(
    @param:ApplicationContext private val context: Context,
    @Named("mixpanelProjectToken") private val projectToken: String,
) : AnalyticsTracker {

    /**
     * Null until initialize succeeds; every method that needs it checks for null first and does
     * nothing without it.
     */
    private var mixpanel: MixpanelAPI? = null
    private val sessionPrefs: SharedPreferences =
        context.getSharedPreferences("analytics_session", Context.MODE_PRIVATE)

    companion object {
        private const val TAG = "MixpanelManager"
        private const val PAYLOAD_TAG = "MixpanelPayload"
        private const val KEY_DEVICE_PLATFORM = "device_platform"
        private const val KEY_SESSION_ID = "session_id"

        private const val PREF_SESSION_ID = "session_id"
        private const val PREF_SESSION_EXPIRY = "session_expiry"
        // 30 * 60 * 1000 = 1,800,000 ms, added to the current time on each getSessionId call.
        private const val SESSION_TIMEOUT_MS = 30 * 60 * 1000L // 30 minutes
    }

    fun initialize() {
        if (projectToken.isBlank() || projectToken == "YOUR_MIXPANEL_PROJECT_TOKEN") {
            Log.w(TAG, "Mixpanel project token not configured — skipping initialization")
            return
        }
        mixpanel = MixpanelAPI.getInstance(context, projectToken, false).also { mp ->
            val superProps = JSONObject().apply {
                put(KEY_DEVICE_PLATFORM, resolveDevicePlatform())
                // Calling getSessionId here also extends or creates the stored session, so startup
                // counts as activity.
                put(KEY_SESSION_ID, getSessionId())
            }
            mp.registerSuperProperties(superProps)
        }
        Log.d(TAG, "Mixpanel initialized")
    }

    /**
     * Returns the device platform string for the build's device flavor:
     * bsl_firetv, bsl_androidtv, or bsl_unknown.
     */
    private fun resolveDevicePlatform(): String = when (BuildConfig.FLAVOR_DEVICE) {
        "amazon_firetv" -> "bsl_firetv"
        "google_tv"     -> "bsl_androidtv"
        else            -> "bsl_unknown"
    }

    /**
     * Returns the resolved device platform string.
     */
    fun getDevicePlatform(): String = resolveDevicePlatform()

    // -------------------------------------------------------------------------
    // AnalyticsTracker implementation
    // -------------------------------------------------------------------------

    override fun track(event: AnalyticsEvent) {
        val mp = mixpanel
        if (mp == null) {
            Log.w(TAG, "track(${event.name}): Mixpanel not initialized")
            return
        }
        // Null values are dropped here so that neither the debug log nor the JSON payload sees
        // them.
        val cleanProps = event.properties.filterValues { it != null }
        // Runs before the debug log so that the logged session_id is the one this event is sent
        // with.
        ensureSessionFresh()
        if (BuildConfig.DEBUG) {
            logPayloadToLocal(event.name, cleanProps)
        }
        val json = JSONObject()
        cleanProps.forEach { (k, v) -> json.put(k, v) }
        mp.track(event.name, json)
        Log.d(TAG, "track: ${event.name}")
    }

    override fun setUserId(userId: String?) {
        val mp = mixpanel ?: return
        if (userId != null) {
            mp.identify(userId, true)
        } else {
            mp.reset()
            // Re-register super properties after reset
            reregisterSuperProperties(mp)
        }
    }

    override fun setUserProfile(properties: Map<String, Any?>) {
        val mp = mixpanel ?: return
        val json = JSONObject()
        // Null entries are skipped; an empty or all-null map still calls people.set with an empty
        // object.
        properties.forEach { (k, v) -> if (v != null) json.put(k, v) }
        mp.people.set(json)
        Log.d(TAG, "setUserProfile: ${properties.keys}")
    }

    override fun reset() {
        val mp = mixpanel ?: return
        // Mixpanel's reset clears registered super properties, so they are rebuilt at once with a
        // fresh session lookup.
        mp.reset()
        reregisterSuperProperties(mp)
    }

    private fun reregisterSuperProperties(mp: MixpanelAPI) {
        val superProps = JSONObject().apply {
            put(KEY_DEVICE_PLATFORM, resolveDevicePlatform())
            put(KEY_SESSION_ID, getSessionId())
        }
        mp.registerSuperProperties(superProps)
    }

    // -------------------------------------------------------------------------
    // Opt-out support
    // -------------------------------------------------------------------------

    fun setAnalyticsEnabled(enabled: Boolean) {
        // Before initialize this call is dropped and the choice is not kept for later.
        val mp = mixpanel ?: return
        if (enabled) {
            mp.optInTracking()
            Log.d(TAG, "Analytics opted IN")
        } else {
            mp.optOutTracking()
            Log.d(TAG, "Analytics opted OUT")
        }
    }

    // -------------------------------------------------------------------------
    // Utilities
    // -------------------------------------------------------------------------

    fun flush() {
        mixpanel?.flush()
    }

    fun getAnonymousId(): String? = mixpanel?.anonymousId

    fun getDistinctId(): String? = mixpanel?.distinctId

    // -------------------------------------------------------------------------
    // Session management
    // -------------------------------------------------------------------------

    /**
     * Ensures the registered super property session_id matches the current session.
     * Called before every track() so that session rotations
     * propagate into subsequent events automatically.
     */
    @Throws(JSONException::class)
    private fun ensureSessionFresh() {
        val mp = mixpanel ?: return
        val sessionId = getSessionId()
        // optString returns an empty string for a missing key and superProperties may be null;
        // either way the value differs from a real id, so registration runs.
        val current = mp.superProperties?.optString(KEY_SESSION_ID)
        if (current != sessionId) {
            val props = JSONObject().apply { put(KEY_SESSION_ID, sessionId) }
            mp.registerSuperProperties(props)
        }
    }

    /**
     * Returns the current session ID, rotating it if the 30-minute inactivity window has elapsed.
     * The inactivity window resets on every call (i.e. on every track event).
     */
    @Synchronized
    fun getSessionId(): String {
        val now = System.currentTimeMillis()
        val storedId = sessionPrefs.getString(PREF_SESSION_ID, null)
        val expiry = sessionPrefs.getLong(PREF_SESSION_EXPIRY, 0L)

        // The stored id is kept only if it exists, MixpanelSessionUuid can read a timestamp from
        // it, and it has not expired. Example: expiry 2,800,000; a call at 2,799,999 keeps it and
        // moves expiry to 4,599,999, while a call at 2,800,000 rotates.
        val isSessionValid = storedId != null
            && MixpanelSessionUuid.timestampMillisOrNull(storedId) != null
            && now < expiry

        return if (isSessionValid) {
            // Slide the inactivity window forward on every active use
            sessionPrefs.edit { putLong(PREF_SESSION_EXPIRY, now + SESSION_TIMEOUT_MS) }
            // Cannot be null here because isSessionValid requires a non-null storedId.
            storedId!!
        } else {
            // Missing, unparseable or expired ids all get a new session.
            rotateSession(now)
        }
    }

    /**
     * Also reached from the synchronized getSessionId; the lock is reentrant, so the nested call
     * proceeds on the same thread.
     */
    @Synchronized
    private fun rotateSession(now: Long): String {
        // The new id is built from the same now that sets its expiry.
        val newId = MixpanelSessionUuid.create(now)
        // edit applies the write in the background by default; the id is returned directly, so
        // callers don't wait on the write.
        sessionPrefs.edit {
            putString(PREF_SESSION_ID, newId)
            putLong(PREF_SESSION_EXPIRY, now + SESSION_TIMEOUT_MS)
        }
        return newId
    }

    // -------------------------------------------------------------------------
    // Debug logging
    // -------------------------------------------------------------------------

    private fun logPayloadToLocal(eventName: String, properties: Map<String, Any?>) {
        // Read after ensureSessionFresh, so session_id reflects any rotation made for this event.
        val superProps = mixpanel?.superProperties
        val payload = buildString {
            append("event_name=\"$eventName\"")
            append(" | session_id=${superProps?.optString(KEY_SESSION_ID)}")
            append(" | device_platform=${superProps?.optString(KEY_DEVICE_PLATFORM)}")
            append(" | distinct_id=\"${getDistinctId()}\"")
            append(" | device_id=\"${getAnonymousId()}\"")
            // The event_properties section is left out entirely when the event has no non-null
            // properties.
            if (properties.isNotEmpty()) {
                append(" | event_properties=")
                append(
                    properties.entries.joinToString(", ") { (k, v) -> "$k=$v" }
                )
            }
        }
        Log.d(PAYLOAD_TAG, payload)
    }
}
