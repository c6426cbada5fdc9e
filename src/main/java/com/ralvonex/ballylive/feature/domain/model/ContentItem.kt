package com.ralvonex.ballylive.feature.domain.model

import com.ralvonex.ballylive.feature.data.network.dto.PlaybackDto
import com.ralvonex.ballylive.feature.presentation.common.resolvePlaybackUrl

/**
 * One playable thing: a program (game, show, MiLB game, prospect) or a linear channel. Times are
 * epoch ms; team ids are the backend's numeric ids.
 */
data class ContentItem(
    val id: String,
    val uuid: String? = null,
    val title: String,
    val subtitle: String? = null,
    val milbLevel: String? = null,
    val homeTeamId: Long? = null,
    val awayTeamId: Long? = null,
    val homeTeamShortName: String? = null,
    val awayTeamShortName: String? = null,
    val homeTeamLogoUrl: String? = null,
    val awayTeamLogoUrl: String? = null,
    /** The id under which the program is saved to For You; blank when it cannot be saved. */
    val saveProgramId: String = "",
    val chatId: String? = null,
    val gameId: Long? = null,
    val isChannel: Boolean = false,
    val broadcastType: String? = null,
    val channelName: String? = null,
    val startTime: Long? = null,
    val endTime: Long? = null,
    val isFinal: Boolean = false,
    val isReplayable: Boolean = false,
    val vodUrl: String? = null,
    val playbackInfo: PlaybackDto? = null,
    val isNonLinearEvent: Boolean = false,
    val isUpcoming: Boolean = false,
    val isLive: Boolean = false,
    val isAiring: Boolean = false,
    val favoritePlayersCount: Int? = null,
    val favoriteTeamsCount: Int? = null,
    val isProspect: Boolean = false,
    val playerTeamId: String? = null,
    val playerTeamName: String? = null,
) {
    /** A prospect row is saved under "<kind>_<playerId>": the player it is about. */
    fun prospectPlayerId(): String? =
        if (isProspect) saveProgramId.substringAfterLast('_').takeIf { it.isNotBlank() } else null
}

/** Whether the item has something to play now. */
fun ContentItem.isWatchable(): Boolean = resolvePlaybackUrl(this) != null
