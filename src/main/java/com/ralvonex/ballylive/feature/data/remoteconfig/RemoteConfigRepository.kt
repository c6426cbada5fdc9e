package com.ralvonex.ballylive.feature.data.remoteconfig

import android.util.Log
import com.ralvonex.ballylive.feature.data.network.ApiService
import com.ralvonex.ballylive.feature.data.network.dto.RemoteConfigDto
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The backend's remote config; the defaults hold until a refresh succeeds. */
@Singleton
class RemoteConfigRepository @Inject constructor(private val api: ApiService) {
    @Volatile private var config = RemoteConfigDto()
    private val _traceSampleRate = MutableStateFlow<Float?>(null)

    /** The trace sample rate (percent) once the remote config has one. */
    val traceSampleRate: StateFlow<Float?> = _traceSampleRate.asStateFlow()

    /** Fetches the remote config; false when it could not, keeping the previous values. */
    suspend fun refresh(): Boolean = try {
        config = api.getRemoteConfig()
        _traceSampleRate.value = config.traceSampleRate
        true
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.w("RemoteConfigRepository", "Remote config refresh failed", e)
        false
    }

    /** The oldest app version allowed to run; 0 for any. */
    fun minVersionCode(): Int = config.minVersionCode ?: 0

    fun isWatchSessionIdEnabled(): Boolean = config.watchSessionIdEnabled ?: false
}
