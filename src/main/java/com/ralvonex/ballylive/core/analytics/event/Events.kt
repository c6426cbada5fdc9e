/*
 * Defines analytics events as a name plus a property map. PropertiesEvent turns the pairs that a
 * subclass passes to its constructor into that map once, at construction, and each event class
 * fixes its own name and keys. Trackers read only name and properties, so the snake_case keys
 * given here reach analytics and the Kotlin field names do not.
 */
package com.ralvonex.ballylive.core.analytics.event

interface AnalyticsEvent {
    val name: String
    val properties: Map<String, Any?>
}

/** An event whose properties are the given pairs. */
abstract class PropertiesEvent(override val name: String, vararg pairs: Pair<String, Any?>) : AnalyticsEvent {
    /**
     * mapOf keeps the pairs in order, and a repeated key keeps its last value. Null values stay in
     * the map, so a ChannelSelected with a null placement still carries "placement" to null.
     */
    override val properties: Map<String, Any?> = mapOf(*pairs)
}

/**
 * This event has no properties and never changes, so one shared instance is enough.
 */
object AppInitialized : PropertiesEvent("App Initialized")

object CrowdChatQrCodeViewed : PropertiesEvent("Crowd Chat QR Code Viewed")

/**
 * A class rather than an object, so each use makes a new instance; with no properties, every
 * instance is tracked the same way.
 */
class FavoriteTeamsViewed : PropertiesEvent("Favorite Teams Viewed")

data class BoxTeamSelected(val teamName: String) : PropertiesEvent("Box Team Selected", "team_name" to teamName)

data class ChannelSelected(val channelId: String, val logoName: String, val placement: String?) :
    PropertiesEvent("Channel Selected", "channel_id" to channelId, "logo_name" to logoName, "placement" to placement)

data class CrowdChatViewed(
    val gameId: String,
    val homeTeamId: String,
    val homeTeamName: String,
    val awayTeamName: String,
    val awayTeamId: String,
    val chatId: String,
    val screenLocation: String,
    val sportName: String,
) : PropertiesEvent(
    "Crowd Chat Viewed",
    "game_id" to gameId, "home_team_id" to homeTeamId, "home_team_name" to homeTeamName, "away_team_name" to awayTeamName,
    "away_team_id" to awayTeamId, "chat_id" to chatId, "screen_location" to screenLocation, "sport_name" to sportName,
)

data class IxleLorIconViewed(val gameId: String, val channelId: String, val airId: String) :
    PropertiesEvent("IxleLor Icon Viewed", "game_id" to gameId, "channel_id" to channelId, "air_id" to airId)

data class IxleLorOpen(val gameId: String, val channelId: String, val airId: String) :
    PropertiesEvent("IxleLor Open", "game_id" to gameId, "channel_id" to channelId, "air_id" to airId)

data class IxleLorClose(val gameId: String, val channelId: String, val airId: String) :
    PropertiesEvent("IxleLor Close", "game_id" to gameId, "channel_id" to channelId, "air_id" to airId)

data class IxleLorLoadError(val gameId: String, val channelId: String, val airId: String, val error: String?) :
    PropertiesEvent("IxleLor Load Error", "game_id" to gameId, "channel_id" to channelId, "air_id" to airId, "error" to error)

data class VideoPlayerLaunched(val launchLocation: String) :
    PropertiesEvent("Video Player Launched", "launch_location" to launchLocation)

/**
 * teamName and position default to "" and leagueLevel to null. playerProperties sends an empty
 * position as null but still sends an empty teamName as "".
 */
data class FavoritePlayerAdded(
    val playerId: String,
    val playerName: String,
    val teamId: String,
    val teamName: String = "",
    val sourceScreen: String,
    val leagueLevel: String? = null,
    val position: String = "",
) : PropertiesEvent("Favorite Player Added", *playerProperties(playerId, playerName, teamId, teamName, sourceScreen, leagueLevel, position))

data class FavoritePlayerRemoved(
    val playerId: String,
    val playerName: String,
    val teamId: String,
    val teamName: String = "",
    val sourceScreen: String,
    val leagueLevel: String? = null,
    val position: String = "",
) : PropertiesEvent("Favorite Player Removed", *playerProperties(playerId, playerName, teamId, teamName, sourceScreen, leagueLevel, position))

data class FavoriteTeamAdded(val teamId: String, val teamName: String, val sourceScreen: String, val leagueLevel: String? = null) :
    PropertiesEvent("Favorite Team Added", "team_id" to teamId, "team_name" to teamName, "source_screen" to sourceScreen, "league_level" to leagueLevel)

data class FavoriteTeamRemoved(val teamId: String, val teamName: String, val sourceScreen: String, val leagueLevel: String? = null) :
    PropertiesEvent("Favorite Team Removed", "team_id" to teamId, "team_name" to teamName, "source_screen" to sourceScreen, "league_level" to leagueLevel)

/**
 * The added and removed player events both use this, so they report the same seven keys in the
 * same order. position.ifEmpty { null } turns "" into null: a position of "" gives "position" to
 * null, while "SS" is kept.
 */
private fun playerProperties(
    playerId: String, playerName: String, teamId: String, teamName: String, sourceScreen: String, leagueLevel: String?, position: String,
) = arrayOf(
    "player_id" to playerId, "player_name" to playerName, "team_id" to teamId, "team_name" to teamName,
    "source_screen" to sourceScreen, "league_level" to leagueLevel, "position" to position.ifEmpty { null },
)
