package com.ralvonex.ballylive.feature.domain.favorites

import com.ralvonex.ballylive.feature.domain.model.FavoriteCountDelta
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** Tells every screen that a follow changed a favorite count. */
@Singleton
class FavoriteCountDeltaBroadcaster @Inject constructor() {
    private val _deltas = MutableSharedFlow<FavoriteCountDelta>(extraBufferCapacity = 64)

    /** Each collector gets every delta published while it collects. */
    val deltas: Flow<FavoriteCountDelta> = _deltas.asSharedFlow()

    suspend fun publish(delta: FavoriteCountDelta) {
        _deltas.emit(delta)
    }
}
