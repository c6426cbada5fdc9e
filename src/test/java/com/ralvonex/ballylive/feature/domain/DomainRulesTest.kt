/*
 * Checks the plain rules beneath the data layer using hand-built values. The rules cover how a
 * FavoriteCountDelta changes one ContentItem or a list, how EventStatus.fromApi reads status text,
 * and how the program, channel and playback mappers turn DTOs into domain items. Nothing is
 * injected or fetched: each test builds DTOs or items and compares the result field by field, or
 * by instance where no change is expected.
 */
package com.ralvonex.ballylive.feature.domain

import com.ralvonex.ballylive.feature.data.mapper.ChannelMappers
import com.ralvonex.ballylive.feature.data.mapper.PlaybackMappers
import com.ralvonex.ballylive.feature.data.mapper.ProgramMappers
import com.ralvonex.ballylive.feature.data.network.dto.ChannelDto
import com.ralvonex.ballylive.feature.data.network.dto.FreewheelConfigDto
import com.ralvonex.ballylive.feature.data.network.dto.PlatformPlaybackDto
import com.ralvonex.ballylive.feature.data.network.dto.PlaybackDto
import com.ralvonex.ballylive.feature.data.network.dto.ProgramDto
import com.ralvonex.ballylive.feature.data.network.dto.TeamRefDto
import com.ralvonex.ballylive.feature.domain.model.ContentItem
import com.ralvonex.ballylive.feature.domain.model.EventStatus
import com.ralvonex.ballylive.feature.domain.model.FavoriteCountDelta
import com.ralvonex.ballylive.feature.domain.model.applyFavoriteCountDelta
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the data jobs rest on: favorite count deltas, event status text, the mappers. */
class DomainRulesTest {

    /**
     * A game between teams 101 and 102 that starts with 1 favorite player and 2 favorite teams,
     * and every delta below starts from it.
     */
    private val game = ContentItem(
        id = "milb_1001", title = "Tides at Bulls", homeTeamId = 101, awayTeamId = 102,
        saveProgramId = "milb_1001", favoritePlayersCount = 1, favoriteTeamsCount = 2,
    )
    /**
     * A prospect row whose saveProgramId is prospect_1001 and which has no favorite team count.
     */
    private val prospect = ContentItem(id = "p-row", title = "Ada", saveProgramId = "prospect_1001", isProspect = true)

    @Test
    fun playerDeltasApplyByTeamOrLinkedProgramAndNeverGoNegative() {
        // Adding 1 for a player on team 102 raises 1 to 2. Adding −3 on team 101 would give −2, so
        // it stops at 0.
        assertEquals(2, game.applyFavoriteCountDelta(FavoriteCountDelta.Players(1, playerTeamId = "102")).favoritePlayersCount)
        assertEquals(0, game.applyFavoriteCountDelta(FavoriteCountDelta.Players(-3, playerTeamId = "101")).favoritePlayersCount)
        // A linked program id with another prefix but the same 1001 still applies, both to the
        // game and to the prospect row, whose count ends at 1.
        assertEquals(2, game.applyFavoriteCountDelta(FavoriteCountDelta.Players(1, linkedProgramId = "vod_1001")).favoritePlayersCount)
        assertEquals(1, prospect.applyFavoriteCountDelta(FavoriteCountDelta.Players(1, linkedProgramId = "milb_1001")).favoritePlayersCount)
        // A team outside the game, a zero delta, or the unmatched link p_row each return the very
        // same instance, not an equal copy.
        assertSame(game, game.applyFavoriteCountDelta(FavoriteCountDelta.Players(1, playerTeamId = "999")))
        assertSame(game, game.applyFavoriteCountDelta(FavoriteCountDelta.Players(0, playerTeamId = "101")))
        assertSame(prospect, prospect.applyFavoriteCountDelta(FavoriteCountDelta.Players(1, linkedProgramId = "p_row")))
    }

    @Test
    fun teamDeltasApplyToEitherTeamAndListsKeepTheirInstanceWhenUnchanged() {
        // Adding 1 on the away team gives 2 + 1 = 3. Adding −5 would reach −3, so it stops at 0. A
        // team name instead of an id matches neither side.
        assertEquals(3, game.applyFavoriteCountDelta(FavoriteCountDelta.Teams(1, "102")).favoriteTeamsCount)
        assertEquals(0, game.applyFavoriteCountDelta(FavoriteCountDelta.Teams(-5, "101")).favoriteTeamsCount)
        assertSame(game, game.applyFavoriteCountDelta(FavoriteCountDelta.Teams(1, "Bulls")))

        val rows = listOf(game, prospect)
        // When no row changes, the list itself is returned. When one does, only the game changes
        // and the prospect keeps its null count.
        assertSame(rows, rows.applyFavoriteCountDelta(FavoriteCountDelta.Teams(1, "777")))
        assertEquals(listOf(3, null), rows.applyFavoriteCountDelta(FavoriteCountDelta.Teams(1, "101")).map { it.favoriteTeamsCount })
    }

    @Test
    fun eventStatusReadsTheBackendsSpellings() {
        // The backend's text varies in case and in hyphens, underscores or spaces. In Progress
        // reads as LIVE and scheduled as UPCOMING, while unknown text and null both give null.
        assertEquals(EventStatus.PRE_SHOW, EventStatus.fromApi("Pre-Show"))
        assertEquals(EventStatus.POST_SHOW, EventStatus.fromApi("POST_SHOW"))
        assertEquals(EventStatus.CONCLUDED, EventStatus.fromApi("concluded"))
        assertEquals(EventStatus.LIVE, EventStatus.fromApi("In Progress"))
        assertEquals(EventStatus.UPCOMING, EventStatus.fromApi("scheduled"))
        assertNull(EventStatus.fromApi("postponed"))
        assertNull(EventStatus.fromApi(null))
    }

    @Test
    fun programsMapToContentItems() {
        // Runs from 1000 to 2000 with a pre-show status, and only the home team has a logo.
        val dto = ProgramDto(
            id = "milb_1001", title = "Tides at Bulls", status = "pre-show", milbLevel = "AAA", channelUuid = "ch-uuid",
            homeTeam = TeamRefDto(101, "Bulls", "home.png"), awayTeam = TeamRefDto(102, "Tides"),
            startTime = 1_000, endTime = 2_000, replayable = true,
        )
        // At now = 1500, inside 1000 to 2000, the item is airing. At 2000 it is not, so the end
        // time itself is excluded. Pre-show counts as upcoming, not live.
        val item = ProgramMappers.toContentItem(dto, now = 1_500)
        assertEquals("ch-uuid", item.uuid)
        assertEquals(101L to "Bulls", item.homeTeamId to item.homeTeamShortName)
        assertEquals(102L to null, item.awayTeamId to item.awayTeamLogoUrl)
        // With no saveProgramId in the DTO, the item gets an empty string rather than the program
        // id.
        assertEquals("", item.saveProgramId)
        assertTrue(item.isUpcoming && item.isAiring && item.isReplayable)
        assertFalse(item.isLive || item.isFinal || item.isChannel)
        assertFalse(ProgramMappers.toContentItem(dto, now = 2_000).isAiring)
        // A concluded status marks the item final whatever the time.
        assertTrue(ProgramMappers.toContentItem(dto.copy(status = "concluded"), now = 0).isFinal)

        // For a prospect row, the player id is the saveProgramId after its prospect_ prefix, and
        // other items give null.
        val row = ProgramMappers.toContentItem(dto.copy(prospect = true, saveProgramId = "prospect_p-11"))
        assertEquals("p-11", row.prospectPlayerId())
        assertNull(item.prospectPlayerId())
    }

    @Test
    fun channelsMapWithTheirStreamAndAds() {
        // Two platforms: web, and amazon_firetv, whose URL has spaces around it and whose own ad
        // key is empty.
        val playback = PlaybackDto(
            platforms = mapOf(
                "web" to PlatformPlaybackDto("https://s/web.m3u8", "web-key"),
                "amazon_firetv" to PlatformPlaybackDto(" https://s/ftv.m3u8 ", ""),
            ),
            adAssetKey = "top-key",
            freewheelConfig = FreewheelConfigDto(enabled = true, afid = "181"),
        )
        val channel = ChannelDto(id = "ch-1", uuid = "u-1", name = "One", chatId = "chat", playback = playback)

        val info = ChannelMappers.toPlaybackInfo(channel)
        // The amazon_firetv URL is chosen and trimmed, and the ad key is the top-level one rather
        // than web's.
        assertEquals("https://s/ftv.m3u8", info.streamUrl)
        assertEquals("top-key", info.adAssetKey)
        // A caid missing from the DTO maps to an empty string, and a FreewheelConfigDto with
        // default values maps to disabled.
        assertEquals("181" to "", info.freewheelConfig!!.afid to info.freewheelConfig!!.caid)
        assertTrue(info.freewheelConfig!!.isEnabled)
        assertFalse(PlaybackMappers.toDomain(FreewheelConfigDto()).isEnabled)

        val item = ChannelMappers.toContentItem(channel)
        assertTrue(item.isChannel)
        assertEquals("u-1" to "One", item.uuid to item.channelName)
        // The mapped item keeps the DTO's PlaybackDto instance as it is.
        assertSame(playback, item.playbackInfo)
    }
}
