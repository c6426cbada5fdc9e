package com.ralvonex.ballylive.feature.presentation

import com.ralvonex.ballylive.core.analytics.AnalyticsTracker
import com.ralvonex.ballylive.core.analytics.event.AnalyticsEvent

/** Stands where Mixpanel and Amplitude receive the app's analytics. */
class RecordingTracker : AnalyticsTracker {
    val events = mutableListOf<AnalyticsEvent>()
    override fun track(event: AnalyticsEvent) { events += event }
    override fun setUserId(userId: String?) {}
    override fun reset() {}
}
