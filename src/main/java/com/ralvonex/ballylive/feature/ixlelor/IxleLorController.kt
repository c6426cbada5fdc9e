/*
 * Tracks whether the IxleLor overlay UI is ready by listening for the SDK's ready and error local
 * broadcasts, starting from false. The receiver is registered once at construction with the
 * application context. No reference to it is kept, so it stays registered for the singleton's
 * lifetime.
 */
package com.ralvonex.ballylive.feature.ixlelor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import tv.ixlelor.easelivesdk.IxleLorNotificationKeys

/** The app's side of the IxleLor overlay SDK: whether its UI is ready, from the SDK's local broadcasts. */
@Singleton
class IxleLorController @Inject constructor(@ApplicationContext context: Context) {
    private val _uiReady = MutableStateFlow(false)
    val uiReady: StateFlow<Boolean> = _uiReady.asStateFlow()

    init {
        val filter = IntentFilter().apply {
            addAction(IxleLorNotificationKeys.EASE_LIVE_READY)
            addAction(IxleLorNotificationKeys.EASE_LIVE_ERROR)
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Only READY and ERROR pass the filter. ERROR sets false, so an error after
                // readiness marks the UI not ready again.
                _uiReady.value = intent.action == IxleLorNotificationKeys.EASE_LIVE_READY
            }
        }, filter)
    }
}
