/*
 * Drives the real PlayerScreen inside a Robolectric activity that Hilt builds. BackendModule and
 * AnalyticsTrackerModule are uninstalled: the backend URLs point at a StandInBackend on free
 * loopback ports, and analytics go to a RecordingTracker. Each UI test puts a content item in the
 * injected ContentItemStore and builds HiltTestActivity with the item's id as the programId extra.
 * It then takes the activity's PlayerViewModel and sets the screen as content. After that it
 * clicks, sends D-pad keys, and waits on test tags, texts or view-model state. The last test calls
 * the focus helpers directly, with no screen at all.
 */
package com.ralvonex.ballylive.feature.presentation

import android.content.Intent
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.printToLog
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.semantics.SemanticsActions
import androidx.lifecycle.ViewModelProvider
import com.clerk.api.Clerk
import com.ralvonex.ballylive.core.analytics.AnalyticsTracker
import com.ralvonex.ballylive.core.analytics.di.AnalyticsTrackerModule
import com.ralvonex.ballylive.core.analytics.event.ChannelSelected
import com.ralvonex.ballylive.feature.data.di.BACKEND_BASE_URL
import com.ralvonex.ballylive.feature.data.di.BackendModule
import com.ralvonex.ballylive.feature.data.di.VIEWER_COUNT_SOCKET_URL
import com.ralvonex.ballylive.feature.data.websocket.ViewerCountWebSocketManager
import com.ralvonex.ballylive.feature.domain.model.ContentItem
import com.ralvonex.ballylive.feature.domain.model.HomeSection
import com.ralvonex.ballylive.feature.domain.model.HomeSectionType
import com.ralvonex.ballylive.feature.domain.repository.ChannelRepository
import com.ralvonex.ballylive.feature.domain.repository.PlaybackRepository
import com.ralvonex.ballylive.feature.presentation.player.BackgroundValsaFenController
import com.ralvonex.ballylive.feature.presentation.player.BrowsingRowFocusRequester
import com.ralvonex.ballylive.feature.presentation.player.ContentItemStore
import com.ralvonex.ballylive.feature.presentation.player.PlayerScreen
import com.ralvonex.ballylive.feature.presentation.player.PlayerViewModel
import com.ralvonex.ballylive.feature.presentation.player.moveFocusToBrowsingRow
import com.ralvonex.ballylive.feature.presentation.player.moveFocusToChannels
import com.ralvonex.ballylive.ui.theme.BallySportsLiveTheme
import com.valsafen.android.internal.player.PlayerImpl
import dagger.hilt.android.testing.BindValue
import dagger.hilt.android.testing.HiltAndroidRule
import dagger.hilt.android.testing.HiltAndroidTest
import dagger.hilt.android.testing.HiltTestApplication
import dagger.hilt.android.testing.UninstallModules
import java.time.Duration
import javax.inject.Inject
import javax.inject.Named
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.StandInBackend

/** The player screen as the app builds it, driven with clicks and the D-pad. */
@OptIn(ExperimentalTestApi::class)
@HiltAndroidTest
@UninstallModules(BackendModule::class, AnalyticsTrackerModule::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = HiltTestApplication::class, qualifiers = "w1280dp-h720dp-land")
class PlayerScreenTest {
    @get:Rule(order = 0)
    val hilt = HiltAndroidRule(this)

    /**
     * An empty compose rule, because show() builds the activity by hand instead of leaving it to
     * the rule.
     */
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * Started with the test instance, so the bound URLs below can read its ports.
     */
    private val backend = StandInBackend.start(0)

    @BindValue @JvmField @Named(BACKEND_BASE_URL)
    val backendUrl = "http://127.0.0.1:${backend.httpPort()}/api/"

    @BindValue @JvmField @Named(VIEWER_COUNT_SOCKET_URL)
    val viewerCountUrl = "ws://127.0.0.1:${backend.viewerCounts().port()}/viewer-counts"

    /**
     * Bound in place of the app's tracker, so tests can read the events it recorded.
     */
    @BindValue @JvmField
    val tracker: AnalyticsTracker = RecordingTracker()

    @Inject lateinit var store: ContentItemStore
    @Inject lateinit var playback: PlaybackRepository
    @Inject lateinit var channels: ChannelRepository
    /**
     * The screen's player controller; one test reaches through its view to the content player.
     */
    @Inject lateinit var controller: BackgroundValsaFenController
    @Inject lateinit var viewerCounts: ViewerCountWebSocketManager

    private lateinit var screen: org.robolectric.android.controller.ActivityController<HiltTestActivity>
    private lateinit var activity: HiltTestActivity
    private lateinit var vm: PlayerViewModel
    private val logins = mutableListOf<Unit>()

    @Before
    fun start() = hilt.inject()

    @After
    fun stop() {
        // Only tests that called show() have an activity, which is taken through pause, stop and
        // destroy in that order.
        if (::screen.isInitialized) screen.pause().stop().destroy()
        Clerk.signOut()
        backend.close()
    }

    private fun show(item: ContentItem) {
        // The store must hold the item before the activity starts, since the intent carries only
        // its id.
        store.put(item)
        screen = Robolectric.buildActivity(HiltTestActivity::class.java, Intent().putExtra("programId", item.id)).setup()
        activity = screen.get()
        // The view model Hilt made for this activity, the same one the screen is given, so tests
        // can read its state.
        vm = ViewModelProvider(activity)[PlayerViewModel::class.java]
        activity.setContent { BallySportsLiveTheme { PlayerScreen(vm, controller, onNavigateToLogin = { logins += Unit }) } }
    }

    private fun showGame() = show(runBlocking { playback.getContentItem("milb_1001").getOrThrow() })

    private fun showChannel() = show(runBlocking { channels.getChannelContentItem(CHANNEL_ONE).getOrThrow() })

    /**
     * Polls for up to 10 seconds until any node has the tag, and throws on timeout, which fails
     * the test.
     */
    private fun waitFor(tag: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Keys go to the root node, so they reach whichever node holds focus.
     */
    private fun press(key: Key) = compose.onRoot().performKeyInput { pressKey(key) }

    /**
     * Focus is requested through semantics, then the UI is let settle before any key is sent.
     */
    private fun focusChannel(id: String) {
        waitFor("channel-$id")
        compose.onNodeWithTag("channel-$id").performSemanticsAction(SemanticsActions.RequestFocus)
        compose.waitForIdle()
    }

    @Test
    fun theTrayShowsTheChannelsWithThePlayingOneMarked() {
        showChannel()
        waitFor("channel-ch-2")
        // Only the playing channel's tile carries the Now playing text.
        compose.onNode(hasTestTag("channel-ch-1") and hasText("Now playing")).assertExists()
        compose.onNode(hasTestTag("channel-ch-2") and hasText("Now playing")).assertDoesNotExist()
    }

    @Test
    fun theDpadMovesBetweenTheTrayAndTheRowsAndBackReturnsToTheTray() {
        showGame()
        focusChannel("ch-1")
        waitFor("item-for_you-milb_1001")
        // Down from the tray focuses the first card of the for_you row, and Up takes focus back to
        // channel ch-1.
        press(Key.DirectionDown)
        compose.waitUntil(5_000) { runCatching { compose.onNodeWithTag("item-for_you-milb_1001").assertIsFocused() }.isSuccess }

        press(Key.DirectionUp)
        compose.waitUntil(5_000) { runCatching { compose.onNodeWithTag("channel-ch-1").assertIsFocused() }.isSuccess }

        press(Key.DirectionDown)
        compose.waitUntil(5_000) { runCatching { compose.onNodeWithTag("item-for_you-milb_1001").assertIsFocused() }.isSuccess }
        // Back from a row moves focus to the Favorites button, and the row's cards are no longer
        // shown.
        activity.onBackPressedDispatcher.onBackPressed()
        compose.waitUntil(5_000) { runCatching { compose.onNodeWithText("Favorites").assertIsFocused() }.isSuccess }
        compose.onNodeWithTag("item-for_you-milb_1001").assertDoesNotExist()
    }

    @Test
    fun focusingNearARowsEndLoadsItsNextPageAndTheNewCardsTakeFocus() {
        showGame()
        focusChannel("ch-1")
        waitFor("item-for_you-milb_1001")
        press(Key.DirectionDown)
        waitFor("item-for_you-prospect_p-11")

        // Right moves from the row's first card to prospect_p-11.
        press(Key.DirectionRight)
        compose.waitUntil(5_000) { runCatching { compose.onNodeWithTag("item-for_you-prospect_p-11").assertIsFocused() }.isSuccess }
        // Up and then Down land on prospect_p-11 again, not on the row's first card, so the row
        // keeps its last focused card.
        press(Key.DirectionUp)
        compose.waitUntil(5_000) { runCatching { compose.onNodeWithTag("channel-ch-1").assertIsFocused() }.isSuccess }
        press(Key.DirectionDown)
        compose.waitUntil(5_000) { runCatching { compose.onNodeWithTag("item-for_you-prospect_p-11").assertIsFocused() }.isSuccess }
    }

    @Test
    fun aChannelClickSwitchesThePlayingItemAndABrowsingClickOpensTheItem() {
        showChannel()
        waitFor("channel-ch-2")
        // Clicking a tray tile switches the playing item and records ChannelSelected with that
        // channel's id.
        compose.onNodeWithTag("channel-ch-2").performClick()
        compose.waitUntil(5_000) { vm.currentPlayingItem.value?.id == "ch-2" }
        assertTrue((tracker as RecordingTracker).events.any { it is ChannelSelected && it.channelId == "ch-2" })

        focusChannel("ch-1")
        waitFor("item-for_you-milb_1001")
        // Clicking a browsing card makes it the playing item and shows its title in the overlay.
        compose.onNodeWithTag("item-for_you-milb_1001").performClick()
        compose.waitUntil(5_000) { vm.currentPlayingItem.value?.id == "milb_1001" }
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Tides at Bulls") and hasTestTag("overlay-title")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aViewerCountPushForThePlayingItemKeepsItPlayingWhereItIs() {
        // milb_1002 is shown directly, so the push below targets the playing item.
        show(runBlocking { playback.getContentItem("milb_1002").getOrThrow() })
        // Reaches the content player behind the controller's view to read its source and time.
        val player = (controller.view.player as PlayerImpl).contentPlayer
        compose.waitUntil(10_000) { player.source != null }
        val source = player.source
        // Sets a position that a reload of the stream would lose.
        player.currentTime = 100.0

        viewerCounts.start()
        // Pushes a count of 37 for milb_1002 over the viewer-count socket.
        backend.viewerCounts().setCount("milb_1002", 37)
        compose.waitUntil(10_000) {
            // Idling the main looper on each poll lets the pushed count reach the view model.
            shadowOf(Looper.getMainLooper()).idle()
            vm.currentPlayingItem.value!!.favoritePlayersCount == 37
        }
        compose.waitForIdle()
        // The time is still 100 and the source object is unchanged, so the count update did not
        // reload the stream.
        assertEquals(100.0, player.currentTime, 0.0)
        assertSame(source, player.source)
        viewerCounts.stop()
    }

    @Test
    fun theOverlayShowsTheTitleAndProgress() {
        showGame()
        waitFor("overlay-title")
        compose.onNode(hasTestTag("overlay-title") and hasText("Tides at Bulls")).assertExists()
        // Matches times such as 0:05 / 2:30 or 12:34 / 1:45:00, where only the second time may
        // have a third part.
        val clock = Regex("\\d+:\\d{2} / \\d+:\\d{2}(:\\d{2})?")
        compose.waitUntil(5_000) {
            // Reads each overlay-time node's list of texts and accepts the node if any entry
            // matches the pattern in full.
            compose.onAllNodes(hasTestTag("overlay-time")).fetchSemanticsNodes().any { node ->
                node.config.getOrElseNullable(androidx.compose.ui.semantics.SemanticsProperties.Text) { null }.orEmpty().any { clock.matches(it.text) }
            }
        }
    }

    @Test
    fun theFavoritesModalTogglesATeamAndAPlayer() {
        // Signed in before the screen is built, so the follow buttons act.
        Clerk.signIn(Clerk.User("user_2fan"))
        showGame()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Favorites")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Favorites").performClick()
        waitFor("team-101")
        compose.onNodeWithTag("team-101").performClick()
        // A followed team's row shows Unfollow, and the same holds for player p-21 after its
        // click.
        compose.waitUntil(5_000) { compose.onAllNodes(hasTestTag("team-101") and hasText("Unfollow")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("player-p-21").performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(hasTestTag("player-p-21") and hasText("Unfollow")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun crowdChatShowsTheMessagesAndTheQrCode() {
        showChannel()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Crowd chat")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Crowd chat").performClick()
        // On timeout, logs the chat's semantics tree and the view model's chat state, then
        // rethrows the failure.
        runCatching { compose.waitUntil(10_000) { compose.onAllNodes(hasText("bullsfan: What a catch!")).fetchSemanticsNodes().isNotEmpty() } }
            .onFailure { compose.onNodeWithTag("crowd-chat").printToLog("CHAT"); println("STATE " + vm.crowdChatState.value); throw it }
        waitFor("crowd-chat-qr")
    }

    @Test
    fun theMilbCountdownCountsAndCanBeCancelled() {
        showGame()
        waitFor("overlay-title")
        val seen = mutableListOf<Int>()
        // Unconfined runs the collector inline on each emission, so no countdown value is missed.
        val watching = CoroutineScope(Dispatchers.Unconfined).launch {
            vm.milbTransitionState.collect { (it as? com.ralvonex.ballylive.feature.presentation.player.MilbTransitionState.Countdown)?.let { c -> seen += c.remainingSeconds } }
        }
        vm.resolveNextMilbContent(vm.currentPlayingItem.value!!)
        // Resolving from milb_1001 offers milb_1002 with a countdown starting at 5.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Up next: Stripers at Knights in 5")).fetchSemanticsNodes().isNotEmpty() }
        compose.waitUntil(10_000) {
            // Each poll moves the main looper on by 500 ms, so the countdown runs out and
            // milb_1002 starts playing.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            vm.currentPlayingItem.value!!.id == "milb_1002"
        }
        // One value per second, from 5 down to 1.
        assertEquals(listOf(5, 4, 3, 2, 1), seen)

        // From here on, the compose clock moves only when stepped by hand.
        compose.mainClock.autoAdvance = false
        vm.resolveNextMilbContent(vm.currentPlayingItem.value!!)
        // The clock stands still but for single frames, so the countdown cannot run out first.
        compose.waitUntil(10_000) { compose.mainClock.advanceTimeByFrame(); compose.onAllNodes(hasTestTag("milb-countdown")).fetchSemanticsNodes().isNotEmpty() }
        // Cancel is clicked through its semantics action. The countdown goes away and the playing
        // item stays milb_1002.
        compose.onNodeWithText("Cancel").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(5_000) { compose.mainClock.advanceTimeByFrame(); compose.onAllNodes(hasTestTag("milb-countdown")).fetchSemanticsNodes().isEmpty() }
        assertEquals("milb_1002", vm.currentPlayingItem.value!!.id)
        watching.cancel()
    }

    @Test
    fun focusMovesToEmptyTraysOrRowsOrRowsOutOfRangeDoNothing() = runBlocking {
        // active starts at 3, so any change made by the helpers would show.
        val list = LazyListState()
        val active = mutableIntStateOf(3)
        val empty = HomeSection("empty", "Empty", HomeSectionType.HOME_HUB, emptyList())
        // An empty tray, and an empty row asked for index 0 or −1, move no focus.
        moveFocusToChannels(emptyList(), list, mutableIntStateOf(0), LazyListState(), FocusRequester(), active)
        moveFocusToBrowsingRow(listOf(empty), listOf(emptyList()), listOf(mutableIntStateOf(0)), list, listOf(LazyListState()), active, 0)
        moveFocusToBrowsingRow(listOf(empty), listOf(emptyList()), listOf(mutableIntStateOf(0)), list, listOf(LazyListState()), active, -1)
        assertEquals(3, active.intValue)

        // The requester reports whether an index is in range. −1 and 1 fall outside the single
        // section, while 0 is inside and gives true though the row is empty. active still stays 3.
        val rows = BrowsingRowFocusRequester(listOf(empty), CoroutineScope(Dispatchers.Unconfined), listOf(emptyList()), listOf(mutableIntStateOf(0)), list, listOf(LazyListState()), active)
        assertFalse(rows(-1))
        assertFalse(rows(1))
        assertTrue(rows(0))
        assertEquals(3, active.intValue)
    }

    private companion object {
        const val CHANNEL_ONE = "6f1c2a9e-3b7d-4c1a-9e2f-0a1b2c3d4e01"
    }
}
