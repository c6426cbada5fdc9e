/*
 * Fans each analytics call out to a fixed pair of trackers. Callers use the interface, and
 * AnalyticsTrackers implements it by forwarding every call, in list order, first to the Mixpanel
 * manager and then to the Amplitude manager.
 */
package com.ralvonex.ballylive.core.analytics

import com.ralvonex.ballylive.core.analytics.amplitude.AmplitudeManager
import com.ralvonex.ballylive.core.analytics.event.AnalyticsEvent
import com.ralvonex.ballylive.core.analytics.mixpanel.MixpanelManager
import javax.inject.Inject
import javax.inject.Singleton

interface AnalyticsTracker {
    fun track(event: AnalyticsEvent)
    fun setUserId(userId: String?)
    fun reset()

    /** Only some services keep user profiles; the others ignore them. */
    fun setUserProfile(properties: Map<String, Any?>) {}
}

/** The app's tracker: every call goes to Mixpanel and to Amplitude. */
@Singleton
class AnalyticsTrackers @Inject constructor(
    mixpanel: MixpanelManager,
    amplitude: AmplitudeManager,
) : AnalyticsTracker {
    /**
     * The list order is the delivery order, and nothing catches exceptions, so an exception thrown
     * by the first tracker stops the second from getting that call.
     */
    private val trackers = listOf<AnalyticsTracker>(mixpanel, amplitude)

    override fun track(event: AnalyticsEvent) = trackers.forEach { it.track(event) }
    override fun setUserId(userId: String?) = trackers.forEach { it.setUserId(userId) }
    override fun reset() = trackers.forEach { it.reset() }
    override fun setUserProfile(properties: Map<String, Any?>) = trackers.forEach { it.setUserProfile(properties) }
}
