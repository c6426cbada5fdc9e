/*
 * Gson shapes for backend JSON; list replies come wrapped in a data field. A class whose every
 * field has a default gets a no-arg constructor that Gson uses, so defaults apply there. For the
 * other classes Gson builds the object without running the constructor, so a missing key leaves
 * even a non-null field null.
 */
package com.ralvonex.ballylive.feature.data.network.dto

/** A stream per platform key ("amazon_firetv", "connected_tv", …), with the ad settings. */
data class PlaybackDto(
    val platforms: Map<String, PlatformPlaybackDto>? = null,
    val adAssetKey: String? = null,
    val freewheelConfig: FreewheelConfigDto? = null,
)

/**
 * One entry of PlaybackDto.platforms. For the "amazon_firetv" entry, PlaybackMappers.adAssetKey
 * prefers a non-blank adAssetKey here over the top-level one.
 */
data class PlatformPlaybackDto(
    val defaultAbr: String? = null,
    val adAssetKey: String? = null,
)

data class FreewheelConfigDto(
    val enabled: Boolean? = null,
    val afid: String? = null,
    val caid: String? = null,
    val csidBase: String? = null,
    val profBase: String? = null,
    val sfid: String? = null,
)

data class ChannelDto(
    val id: String,
    val uuid: String,
    val name: String,
    val logoUrl: String? = null,
    val chatId: String? = null,
    val playback: PlaybackDto? = null,
)

/**
 * Team references inside programs have Long ids, while TeamDto from the favorites call uses String
 * ids.
 */
data class TeamRefDto(
    val id: Long,
    val shortName: String? = null,
    val logoUrl: String? = null,
)

/** A program; times are epoch ms, status is the backend's event status text. */
data class ProgramDto(
    val id: String,
    val uuid: String? = null,
    val title: String,
    val subtitle: String? = null,
    val status: String? = null,
    val broadcastType: String? = null,
    val channelUuid: String? = null,
    val channelName: String? = null,
    val milbLevel: String? = null,
    val homeTeam: TeamRefDto? = null,
    val awayTeam: TeamRefDto? = null,
    val saveProgramId: String? = null,
    val chatId: String? = null,
    val gameId: Long? = null,
    val startTime: Long? = null,
    val endTime: Long? = null,
    val replayable: Boolean? = null,
    val vodUrl: String? = null,
    val nonLinear: Boolean? = null,
    val playback: PlaybackDto? = null,
    val favoritePlayersCount: Int? = null,
    val favoriteTeamsCount: Int? = null,
    val prospect: Boolean? = null,
    val playerTeamId: String? = null,
    val playerTeamName: String? = null,
)

data class ChannelsResponse(val data: List<ChannelDto>)

/**
 * nextCursor is null when the reply has none; getSectionItems takes its cursor as a String.
 */
data class ProgramsResponse(val data: List<ProgramDto>, val nextCursor: String? = null)

data class SectionDto(
    val id: String,
    val title: String,
    val type: String,
    val componentType: String,
    val apiType: String,
    val items: List<ProgramDto>,
    val nextCursor: String? = null,
    val limit: Int? = null,
)

data class SectionsResponse(val data: List<SectionDto>)

data class ProfileDto(val userId: String, val displayName: String? = null)

data class TeamDto(val id: String, val name: String, val logoUrl: String? = null)

data class TeamsResponse(val data: List<TeamDto>)

data class PlayerDto(val id: String, val name: String, val teamId: String? = null, val leagueLevel: String? = null)

data class PlayersResponse(val data: List<PlayerDto>)

data class PlayerIdsBody(val playerIds: List<String>)

data class IdsResponse(val data: List<String>)

/**
 * Whole seconds, read and written by the watch-progress calls; the field may be absent.
 */
data class WatchProgressDto(val offsetSeconds: Int? = null)

data class ChatMessageDto(
    val timetoken: Long,
    val userName: String,
    val text: String,
    val likeCount: Int,
    val likedByMe: Boolean,
)

data class ChatMessagesResponse(val data: List<ChatMessageDto>)

/**
 * Each setting may be missing from the reply and is then null.
 */
data class RemoteConfigDto(
    val minVersionCode: Int? = null,
    val watchSessionIdEnabled: Boolean? = null,
    val traceSampleRate: Float? = null,
)
