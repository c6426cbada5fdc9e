package com.ralvonex.ballylive.feature.domain.repository

import com.ralvonex.ballylive.feature.domain.model.ContentItem
import com.ralvonex.ballylive.feature.domain.model.PlaybackInfo

/**
 * Both lookups are keyed by program id and report failure as a Result.
 */
interface PlaybackRepository {
    /**
     * Fetches playback info for a program.
     */
    suspend fun getPlayback(programId: String): Result<PlaybackInfo>

    /**
     * Fetches only content metadata for a program.
     */
    suspend fun getContentItem(programId: String): Result<ContentItem>
}
