/*
 * Turns backend DTOs into domain models. Channels become ContentItems that are always live, plus
 * ChannelPlaybackInfo. Programs get their live, upcoming, final and airing flags from the status
 * text and the times. Playback DTOs yield the FreeWheel config and the ad asset key. Missing
 * optional fields become false, empty strings or null rather than failing.
 */
package com.ralvonex.ballylive.feature.data.mapper

import com.ralvonex.ballylive.feature.data.network.dto.ChannelDto
import com.ralvonex.ballylive.feature.data.network.dto.ChatMessageDto
import com.ralvonex.ballylive.feature.data.network.dto.FreewheelConfigDto
import com.ralvonex.ballylive.feature.data.network.dto.PlaybackDto
import com.ralvonex.ballylive.feature.data.network.dto.PlayerDto
import com.ralvonex.ballylive.feature.data.network.dto.ProgramDto
import com.ralvonex.ballylive.feature.domain.model.BaseballPlayer
import com.ralvonex.ballylive.feature.domain.model.ChannelPlaybackInfo
import com.ralvonex.ballylive.feature.domain.model.ChatMessage
import com.ralvonex.ballylive.feature.domain.model.ContentItem
import com.ralvonex.ballylive.feature.domain.model.EventStatus
import com.ralvonex.ballylive.feature.domain.model.FreewheelConfig
import com.ralvonex.ballylive.feature.presentation.common.resolvePlaybackUrl

object ChannelMappers {

    /**
     * A channel counts as live and airing at every moment, with the fixed broadcast type "linear".
     * The raw PlaybackDto is passed through so the URL can be resolved later.
     */
    fun toContentItem(dto: ChannelDto): ContentItem = ContentItem(
        id = dto.id,
        uuid = dto.uuid,
        title = dto.name,
        chatId = dto.chatId,
        isChannel = true,
        broadcastType = "linear",
        channelName = dto.name,
        playbackInfo = dto.playback,
        isLive = true,
        isAiring = true,
    )

    /**
     * resolvePlaybackUrl runs even when playback is null, while the ad key and the FreeWheel
     * config are simply null without playback.
     */
    fun toPlaybackInfo(dto: ChannelDto): ChannelPlaybackInfo = ChannelPlaybackInfo(
        uuid = dto.uuid,
        name = dto.name,
        streamUrl = resolvePlaybackUrl(dto.playback),
        adAssetKey = dto.playback?.let(PlaybackMappers::adAssetKey),
        freewheelConfig = dto.playback?.freewheelConfig?.let(PlaybackMappers::toDomain),
    )
}

object ProgramMappers {

    /**
     * The status text decides live, upcoming and final; airing means the time now is inside the
     * program's start and end.
     */
    fun toContentItem(dto: ProgramDto, now: Long = System.currentTimeMillis()): ContentItem = with(dto) {
        // Inside this with block the parsed status shadows the DTO's raw text, so every status
        // check below compares EventStatus values.
        val status = EventStatus.fromApi(status)
        val start = startTime
        val end = endTime
        // uuid falls back to the channel's uuid. isAiring uses a half-open range: with start 1000
        // and end 2000 it is true at now 1000 and at 1999 but false at 2000, and it is false
        // whenever either time is missing.
        ContentItem(
            id = id,
            uuid = uuid ?: channelUuid,
            title = title,
            subtitle = subtitle,
            milbLevel = milbLevel,
            homeTeamId = homeTeam?.id,
            awayTeamId = awayTeam?.id,
            homeTeamShortName = homeTeam?.shortName,
            awayTeamShortName = awayTeam?.shortName,
            homeTeamLogoUrl = homeTeam?.logoUrl,
            awayTeamLogoUrl = awayTeam?.logoUrl,
            saveProgramId = saveProgramId.orEmpty(),
            chatId = chatId,
            gameId = gameId,
            broadcastType = broadcastType,
            channelName = channelName,
            startTime = start,
            endTime = end,
            isFinal = status == EventStatus.POST_SHOW || status == EventStatus.CONCLUDED,
            isReplayable = replayable == true,
            vodUrl = vodUrl,
            playbackInfo = playback,
            isNonLinearEvent = nonLinear == true,
            isUpcoming = status == EventStatus.UPCOMING || status == EventStatus.PRE_SHOW,
            isLive = status == EventStatus.LIVE,
            isAiring = start != null && end != null && now in start until end,
            favoritePlayersCount = favoritePlayersCount,
            favoriteTeamsCount = favoriteTeamsCount,
            isProspect = prospect == true,
            playerTeamId = playerTeamId,
            playerTeamName = playerTeamName,
        )
    }
}

/**
 * adAssetKey skips blank values: a blank "amazon_firetv" key falls back to the top-level key, and
 * a blank top-level key gives null.
 */
object PlaybackMappers {

    /**
     * A config with only enabled set maps to an enabled config whose other five fields are empty
     * strings.
     */
    fun toDomain(dto: FreewheelConfigDto): FreewheelConfig = FreewheelConfig(
        isEnabled = dto.enabled == true,
        afid = dto.afid.orEmpty(),
        caid = dto.caid.orEmpty(),
        csidBase = dto.csidBase.orEmpty(),
        profBase = dto.profBase.orEmpty(),
        sfid = dto.sfid.orEmpty(),
    )

    /** The Fire TV stream's DAI asset key, else the playback's own. */
    fun adAssetKey(dto: PlaybackDto): String? =
        dto.platforms?.get("amazon_firetv")?.adAssetKey?.takeIf { it.isNotBlank() }
            ?: dto.adAssetKey?.takeIf { it.isNotBlank() }
}

object UserMappers {

    /**
     * isFollowed comes from the caller, not from the DTO; teamId and leagueLevel pass through,
     * nullable.
     */
    fun toDomain(dto: PlayerDto, isFollowed: Boolean): BaseballPlayer =
        BaseballPlayer(id = dto.id, name = dto.name, isFollowed = isFollowed, leagueLevel = dto.leagueLevel, teamId = dto.teamId)

    /**
     * Message DTOs carry no chat id, so the caller's chatId is used.
     */
    fun toDomain(chatId: String, dto: ChatMessageDto): ChatMessage =
        ChatMessage(chatId = chatId, timetoken = dto.timetoken, userName = dto.userName, text = dto.text, likeCount = dto.likeCount, likedByMe = dto.likedByMe)
}
