package com.ralvonex.ballylive.core.analytics.datadog

import com.ralvonex.ballylive.feature.data.remoteconfig.RemoteConfigRepository
import javax.inject.Inject
import kotlinx.coroutines.flow.filterNotNull

/** The trace sample rate from remote config. */
class RemoteTraceSampleRateSource @Inject constructor(private val remoteConfig: RemoteConfigRepository) {

    /** Hands every rate the remote config gives to the provider. */
    suspend fun collectRemoteRate(provider: TraceSampleRateProvider) {
        remoteConfig.traceSampleRate.filterNotNull().collect(provider::setRate)
    }
}
