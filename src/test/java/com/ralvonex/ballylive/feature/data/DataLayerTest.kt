/*
 * Runs the data layer's repositories and use cases as Hilt injects them. BackendModule is
 * uninstalled and its two URL settings are bound to a StandInBackend on OS-chosen loopback ports.
 * Each test injects in @Before, then calls repositories or use cases, often after signing in
 * through Clerk, and checks what the server's data yields. Some tests move the server's clock or
 * close it to reach the later-in-time or failing branches. @After signs out and closes the server,
 * since the sign-in is held by Clerk itself rather than by the test instance.
 */
package com.ralvonex.ballylive.feature.data

import android.graphics.Bitmap
import com.clerk.api.Clerk
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.ralvonex.ballylive.feature.domain.model.AuthState
import com.ralvonex.ballylive.feature.domain.repository.AuthRepository
import com.ralvonex.ballylive.feature.domain.repository.ChannelRepository
import com.ralvonex.ballylive.feature.domain.repository.ChatRepository
import com.ralvonex.ballylive.feature.domain.repository.HomeRepository
import com.ralvonex.ballylive.feature.domain.repository.PlaybackRepository
import com.ralvonex.ballylive.feature.domain.repository.QrCodeTarget
import com.ralvonex.ballylive.feature.domain.usecase.GetDefaultChannelUseCase
import com.ralvonex.ballylive.feature.domain.usecase.GetFavoritesDataUseCase
import com.ralvonex.ballylive.feature.domain.usecase.GetNextMilbContentUseCase
import com.ralvonex.ballylive.feature.domain.usecase.GetPublicPlayersDataUseCase
import com.ralvonex.ballylive.feature.domain.usecase.GetQrCodeUseCase
import com.ralvonex.ballylive.feature.domain.usecase.GetWatchProgressUseCase
import com.ralvonex.ballylive.feature.domain.usecase.LoadMoreHomeSectionUseCase
import com.ralvonex.ballylive.feature.domain.usecase.ObserveCurrentProgramUseCase
import com.ralvonex.ballylive.feature.domain.usecase.ObserveSavedProgramIdsUseCase
import com.ralvonex.ballylive.feature.domain.usecase.ReportProgramWatchUseCase
import com.ralvonex.ballylive.feature.domain.usecase.ToggleFavoritePlayerUseCase
import com.ralvonex.ballylive.feature.domain.usecase.ToggleFavoriteTeamUseCase
import com.ralvonex.ballylive.feature.domain.usecase.ToggleSavedProgramUseCase
import com.ralvonex.ballylive.feature.data.di.BACKEND_BASE_URL
import com.ralvonex.ballylive.feature.data.di.BackendModule
import com.ralvonex.ballylive.feature.data.di.VIEWER_COUNT_SOCKET_URL
import dagger.hilt.android.testing.BindValue
import dagger.hilt.android.testing.HiltAndroidRule
import dagger.hilt.android.testing.HiltAndroidTest
import dagger.hilt.android.testing.HiltTestApplication
import dagger.hilt.android.testing.UninstallModules
import javax.inject.Inject
import javax.inject.Named
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.StandInBackend

/** The data layer as Hilt wires it, against the backend stand-in on a free loopback port. */
@HiltAndroidTest
@UninstallModules(BackendModule::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = HiltTestApplication::class)
class DataLayerTest {
    @get:Rule
    val hilt = HiltAndroidRule(this)

    /**
     * These fields are filled by hilt.inject() with the app's own bindings, apart from the two
     * URLs bound below.
     */
    @Inject lateinit var auth: AuthRepository
    @Inject lateinit var channels: ChannelRepository
    @Inject lateinit var playback: PlaybackRepository
    @Inject lateinit var home: HomeRepository
    @Inject lateinit var chat: ChatRepository
    @Inject lateinit var defaultChannel: GetDefaultChannelUseCase
    @Inject lateinit var nextMilb: GetNextMilbContentUseCase
    @Inject lateinit var favoritesData: GetFavoritesDataUseCase
    @Inject lateinit var publicPlayers: GetPublicPlayersDataUseCase
    @Inject lateinit var teams: ToggleFavoriteTeamUseCase
    @Inject lateinit var players: ToggleFavoritePlayerUseCase
    @Inject lateinit var savedIds: ObserveSavedProgramIdsUseCase
    @Inject lateinit var toggleSaved: ToggleSavedProgramUseCase
    @Inject lateinit var reportWatch: ReportProgramWatchUseCase
    @Inject lateinit var watchProgress: GetWatchProgressUseCase
    @Inject lateinit var loadMore: LoadMoreHomeSectionUseCase
    @Inject lateinit var currentProgram: ObserveCurrentProgramUseCase
    @Inject lateinit var qrCode: GetQrCodeUseCase

    /**
     * Port 0 lets the OS pick a free port. The server starts as the test instance is built, before
     * the bound URL fields below read its ports.
     */
    private val backend = StandInBackend.start(0)

    /** The app's backend setting, pointed at the stand-in's free port. */
    @BindValue @JvmField @Named(BACKEND_BASE_URL)
    val backendUrl = "http://127.0.0.1:${backend.httpPort()}/api/"

    /**
     * The viewer-count socket has its own port, read from viewerCounts() rather than httpPort().
     */
    @BindValue @JvmField @Named(VIEWER_COUNT_SOCKET_URL)
    val viewerCountUrl = "ws://127.0.0.1:${backend.viewerCounts().port()}/viewer-counts"

    @Before
    fun start() = hilt.inject()

    @After
    fun stop() {
        // Signing out here keeps one test's Clerk user from reaching the next test.
        Clerk.signOut()
        backend.close()
    }

    /**
     * Signs in as GLOBAL_ID, the same id the favorites calls below are queried with.
     */
    private fun signIn() = Clerk.signIn(Clerk.User(GLOBAL_ID))

    @Test
    fun listsTheChannels() = runBlocking {
        // Names come back in the server's order, the off-air channel included.
        assertEquals(listOf("Bally Live One", "Bally Live Two", "Bally Live Off Air"), channels.getAllChannels().map { it.name })
    }

    @Test
    fun looksUpAChannelAndAProgramAsContentItems() = runBlocking {
        val channel = channels.getChannelContentItem(CHANNEL_ONE).getOrThrow()
        assertTrue(channel.isChannel)
        assertEquals("Bally Live One", channel.channelName)

        // milb_1001 maps to home team 101 and away team 102 and is live, while milb_404 is unknown
        // to the server and must give a failed Result rather than throw.
        val game = playback.getContentItem("milb_1001").getOrThrow()
        assertEquals(101L to 102L, game.homeTeamId to game.awayTeamId)
        assertTrue(game.isLive)
        assertEquals("dai-asset-milb-1001", playback.getPlayback("milb_1001").getOrThrow().adAssetKey)
        assertTrue(playback.getContentItem("milb_404").isFailure)
    }

    @Test
    fun aSignedOutUserGetsTheFirstChannelWithAStreamOrAFailure() = runBlocking {
        // With nobody signed in, the use case picks the first channel that has a stream, here
        // CHANNEL_ONE.
        val channel = defaultChannel().getOrThrow()
        assertEquals(CHANNEL_ONE, channel.uuid)
        assertEquals("https://stream.example/ch-1/master.m3u8", channel.streamUrl)

        // With the server closed, the use case reports a failed Result instead of throwing.
        backend.close()
        assertTrue(defaultChannel().isFailure)
    }

    @Test
    fun nextMilbGameThenTheDefaultChannelThenError() = runBlocking {
        val current = playback.getContentItem("milb_1001").getOrThrow()
        // From milb_1001 the next game is milb_1002, returned as the MilbGame case.
        assertEquals("milb_1002", (nextMilb(current) as GetNextMilbContentUseCase.Result.MilbGame).item.id)

        // A day later there is no next game, so the use case falls back to channel ch-1, and once
        // the server is closed it gives Error.
        backend.advanceClock(DAY_MS)
        assertEquals("ch-1", (nextMilb(current) as GetNextMilbContentUseCase.Result.DefaultChannel).item.id)

        backend.close()
        assertTrue(nextMilb(current) is GetNextMilbContentUseCase.Result.Error)
    }

    @Test
    fun favoritesDataForAGamesTeamsSignedInAndPublic() = runBlocking {
        // Follows team 101 and player p-21, so the result below has one followed entry on each
        // side.
        signIn()
        teams.follow("101")
        players.follow(listOf("p-21"))

        // Players are keyed by team id as a string. Only p-21 is marked followed, and 102 is
        // missing from favoriteTeamIds because only 101 was followed.
        val data = favoritesData(GLOBAL_ID, 101, 102)
        assertEquals(setOf(101L), data.favoriteTeamIds)
        assertEquals(listOf("p-11" to false, "p-12" to false), data.playersByTeam.getValue("101").map { it.id to it.isFollowed })
        assertEquals(listOf("p-21" to true, "p-22" to false), data.playersByTeam.getValue("102").map { it.id to it.isFollowed })

        // The public variant lists the same four players with none marked followed, even though
        // the user here is signed in and follows p-21.
        val public = publicPlayers(101, 102)
        assertEquals(listOf("p-11", "p-12", "p-21", "p-22"), public.values.flatten().map { it.id })
        assertTrue(public.values.flatten().none { it.isFollowed })
    }

    @Test
    fun followAndUnfollowATeamOnePlayerAndAList() = runBlocking {
        // Following needs a signed-in user. Signed out, the call throws, which runCatching turns
        // into a failure.
        runCatching { teams.follow("101") }.let { assertTrue("signed out", it.isFailure) }
        signIn()
        teams.follow("101")
        teams.follow("103")
        teams.unfollow("101")
        // Team ids are followed as strings but read back as Long. Following 101 and 103, then
        // unfollowing 101, leaves only 103.
        assertEquals(listOf(103L), favoritesData.getTeamIds(GLOBAL_ID).toList())

        // Three follows and one unfollow leave two players, and unfollowPlayers then removes a
        // whole list in one call.
        players.follow(listOf("p-11", "p-12", "p-31"))
        players.unfollow("p-11")
        assertEquals(setOf("p-12", "p-31"), favoritesData.getPlayerIds(GLOBAL_ID).toSet())
        players.unfollowPlayers(listOf("p-12", "p-31"))
        assertTrue(favoritesData.getPlayerIds(GLOBAL_ID).isEmpty())
    }

    @Test
    fun savedProgramsObserveAndToggle() = runBlocking {
        // Signed out, toggling fails. Signed in, it returns the new saved state, true and then
        // false, and savedIds() shows each change in its current value.
        assertTrue(toggleSaved("milb_1001").isFailure)
        signIn()
        assertEquals(Result.success(true), toggleSaved("milb_1001"))
        assertEquals(setOf("milb_1001"), savedIds().value)
        assertEquals(Result.success(false), toggleSaved("milb_1001"))
        assertEquals(emptySet<String>(), savedIds().value)
    }

    @Test
    fun watchProgressIsReportedAndReadBack() = runBlocking {
        // Signed out, the report is dropped, so nothing is read back for the program.
        reportWatch("milb_1001", 754)
        assertNull(watchProgress("milb_1001"))
        signIn()
        reportWatch("milb_1001", 754)
        assertEquals(754, watchProgress("milb_1001"))
        // A report without an offset, as at the start of watching, keeps the saved one.
        reportWatch("milb_1001")
        assertEquals(754, watchProgress("milb_1001"))
    }

    @Test
    fun inPlayerSectionsAndLoadMore() = runBlocking {
        val sections = home.getInPlayerBrowsingSections()
        // sections[1] below relies on milb_zone being second in this order.
        assertEquals(listOf("for_you", "milb_zone", "prospects"), sections.map { it.id })
        val milb = sections[1]
        assertEquals(listOf("milb_1001", "milb_1002"), milb.items.map { it.id })
        // The first page holds two items and a pagination state that says more exist.
        val state = milb.paginationState!!
        assertTrue(state.hasMore)

        // loadMore takes the section's component type, API type, cursor and limit. The page it
        // returns is the last one, with no more pages and no cursor.
        val next = loadMore(state.componentType, state.apiType, state.nextCursor!!, state.limit!!)
        // The server's order is kept, so milb_0999 comes after milb_1003.
        assertEquals(listOf("milb_1003", "milb_0999"), next.items.map { it.id })
        assertFalse(next.hasMore)
        assertNull(next.nextCursor)
    }

    @Test
    fun theCurrentAiringProgramAndItsChange() = runBlocking {
        // A known channel has an airing program, while an unknown channel gives null rather than a
        // failure.
        val airing = home.getCurrentAiringProgram(CHANNEL_ONE)!!
        assertTrue(airing.isAiring)
        assertNull(home.getCurrentAiringProgram("no-such-channel"))

        // Moves the server clock forward by the time left in the airing program, so the flow's
        // first value is the program that starts when it ends.
        backend.advanceClock(airing.endTime!! - System.currentTimeMillis())
        val next = currentProgram(CHANNEL_ONE, airing).first()
        assertEquals(airing.endTime, next.startTime)
        assertTrue(next.id != airing.id)
    }

    @Test
    fun crowdChatMessagesAndALike() = runBlocking {
        // The flow's first value holds two messages, in the server's order.
        val messages = chat.observeCrowdChat("chat-ch-1").first()
        assertEquals(listOf("What a catch!", "Replay that one"), messages.map { it.text })
        // Liking needs a signed-in user, so this fails before signIn().
        assertTrue(chat.toggleLike(messages[0]).isFailure)

        signIn()
        // Toggling returns the updated message: 0 likes becomes 1 with likedByMe true, and
        // toggling that returned copy goes back to 0 and false.
        val liked = chat.toggleLike(messages[0]).getOrThrow()
        assertEquals(1 to true, liked.likeCount to liked.likedByMe)
        val unliked = chat.toggleLike(liked).getOrThrow()
        assertEquals(0 to false, unliked.likeCount to unliked.likedByMe)
    }

    /**
     * Copies the bitmap's ARGB pixels row by row into one array and passes them to ZXing's QR
     * reader. decode throws if it finds no code, which fails the test.
     */
    private fun Bitmap.decoded(): String {
        val pixels = IntArray(width * height).also { getPixels(it, 0, width, 0, 0, width, height) }
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(width, height, pixels)))).text
    }

    @Test
    fun qrCodesLinkToAMilbProgramOrALinearChannel() = runBlocking {
        // A milb target links by program number, and a linear target links by channel name, with
        // its spaces sent as %20.
        assertEquals("ballylive://crowdchat/milb/1001", qrCode(QrCodeTarget.Milb("1001")).getOrThrow().decoded())
        assertEquals("ballylive://crowdchat/linear/Bally%20Live%20One", qrCode(QrCodeTarget.Linear("Bally Live One")).getOrThrow().decoded())
    }

    @Test
    fun authStateFollowsSignIn() = runBlocking {
        // first() takes the current state, so each check sees the state right after the sign-in
        // before it, or with no sign-in at all.
        assertEquals(AuthState.Unauthenticated, auth.authState.first())
        signIn()
        assertEquals(AuthState.Authenticated(GLOBAL_ID), auth.authState.first())
    }

    private companion object {
        /**
         * User id signed in through Clerk and passed to the favorites calls.
         */
        const val GLOBAL_ID = "user_2fan"
        const val CHANNEL_ONE = "6f1c2a9e-3b7d-4c1a-9e2f-0a1b2c3d4e01"
        /**
         * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
         */
        const val DAY_MS = 24 * 60 * 60 * 1000L
    }
}
