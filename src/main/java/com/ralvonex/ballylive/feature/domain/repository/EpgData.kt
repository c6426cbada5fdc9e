package com.ralvonex.ballylive.feature.domain.repository

import com.ralvonex.ballylive.feature.data.network.dto.PlaybackDto
import com.ralvonex.ballylive.feature.presentation.epg.EpgChannel
import com.ralvonex.ballylive.feature.presentation.epg.EpgProgram

/**
 * Bundles the EPG channels list with their programs and each channel's
 * playback info.
 */
data class EpgData(
    val channels: List<EpgChannel>,
    val programsByChannel: Map<String, List<EpgProgram>>,
    /** Playback info keyed by channel. */
    val channelPlayback: Map<String, PlaybackDto> = emptyMap(),
)
