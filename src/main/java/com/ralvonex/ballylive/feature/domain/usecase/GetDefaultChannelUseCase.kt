package com.ralvonex.ballylive.feature.domain.usecase

import com.ralvonex.ballylive.feature.domain.model.ChannelPlaybackInfo
import com.ralvonex.ballylive.feature.domain.repository.ChannelRepository
import javax.inject.Inject

/**
 * Wraps [ChannelRepository.getDefaultChannelForNonAuth] in a `Result` so
 * callers can branch on success vs. failure.
 */
class GetDefaultChannelUseCase @Inject constructor(
    private val repository: ChannelRepository,
) {
    /**
     * runCatching also catches CancellationException, so a cancelled coroutine becomes a failure
     * here instead of propagating.
     */
    suspend operator fun invoke(): Result<ChannelPlaybackInfo> = runCatching {
        repository.getDefaultChannelForNonAuth()
    }
}
