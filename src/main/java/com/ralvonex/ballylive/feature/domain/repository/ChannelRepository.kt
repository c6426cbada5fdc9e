package com.ralvonex.ballylive.feature.domain.repository

import com.ralvonex.ballylive.feature.domain.model.ChannelPlaybackInfo
import com.ralvonex.ballylive.feature.domain.model.ContentItem

interface ChannelRepository {

    /**
     * Returns a plain list rather than a Result, unlike getChannelContentItem.
     */
    suspend fun getAllChannels(): List<ChannelPlaybackInfo>

    /** Looks up a channel's ContentItem by UUID. */
    suspend fun getChannelContentItem(uuid: String): Result<ContentItem>

    /** Default live channel shown to non-auth users. */
    suspend fun getDefaultChannelForNonAuth(): ChannelPlaybackInfo
}
