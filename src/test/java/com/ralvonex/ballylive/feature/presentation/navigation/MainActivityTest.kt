/*
 * Runs the app's main activity under Robolectric against a StandInBackend on DEFAULT_PORT. It
 * checks what the user sees through Compose semantics nodes found by test tag and text, and what
 * the player does: the default channel at launch, each deep-link form at launch and while running,
 * the channel's countdown slot, media-session control, saved watch progress, and the details and
 * favourites panels. Each test either launches the activity fully, so a link is consumed at once,
 * or only creates it, so links stay pending in deepLinkRequest. JUnit builds a new instance per
 * test, so every test gets its own backend, and stop tears down the activity, the sign-in and the
 * backend in turn.
 */
package com.ralvonex.ballylive.feature.presentation.navigation

import android.content.Intent
import android.media.session.PlaybackState
import android.net.Uri
import android.os.Looper
import android.view.WindowManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.clerk.api.Clerk
import com.ralvonex.ballylive.feature.domain.model.DeepLinkRequest
import com.valsafen.android.internal.player.PlayerImpl
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import standin.StandInBackend

/** MainActivity as Android starts it inside the real app (TvApp), with the backend stand-in on the app's ports. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land", shadows = [RecordingMediaSession::class])
class MainActivityTest {
    /**
     * The empty rule owns no activity; its waits and finders see whatever Compose content the
     * activity from launch or create has put up, so they work only after one of those has run.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Started when the test instance is built, which happens once per test, and closed in stop; if
     * left open it would keep DEFAULT_PORT from the next test's backend.
     */
    private val backend = StandInBackend.start(StandInBackend.DEFAULT_PORT)
    private lateinit var screen: ActivityController<MainActivity>
    /**
     * Reads the controller on each access, so it fails if neither launch nor create has run.
     */
    private val activity get() = screen.get()

    @After
    fun stop() {
        // A test that fails before launch or create leaves screen unset, and touching an unset
        // lateinit would throw here and skip the cleanup below.
        if (::screen.isInitialized) screen.close()
        // Signs out so that a user signed in by one test does not carry over into the next.
        Clerk.signOut()
        backend.close()
    }

    private fun link(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri))

    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)) {
        // setup runs create, start, resume and visible, so a link in the intent is consumed during
        // this call.
        screen = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /** Created but not yet shown, so nothing consumes a link yet. */
    private fun create(intent: Intent = Intent(Intent.ACTION_MAIN)) {
        // The later lifecycle steps are then run by the test itself through screen.
        screen = Robolectric.buildActivity(MainActivity::class.java, intent).create()
    }

    /**
     * Polls for up to 10 seconds until at least one node matches and throws a timeout error
     * otherwise; it never checks how many nodes match.
     */
    private fun waitFor(matcher: SemanticsMatcher) = compose.waitUntil(10_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    private fun waitForTitle(title: String) = waitFor(hasTestTag("overlay-title") and hasText(title))

    /**
     * A channel row counts as current only when its tag carries the id and it shows the "Now
     * playing" label.
     */
    private fun waitForChannel(id: String) = waitFor(hasTestTag("channel-$id") and hasText("Now playing"))

    private fun system() = RecordingMediaSession.of(activity)

    /**
     * Counts player launches by the log line the tracking manager writes for each one while it is
     * uninitialised; switching items in the same player adds none, as the link test shows.
     */
    private fun playersLaunched() = ShadowLog.getLogsForTag("MixpanelManager").count { it.msg == "track(Video Player Launched): Mixpanel not initialized" }

    /**
     * Null when the app has not yet set a playback state on its session.
     */
    private fun sessionState() = system().state?.state

    @Test
    fun launchWithoutALinkKeepsTheScreenOnAndPlaysTheDefaultChannelForASignedOutUser() {
        launch()
        waitForChannel("ch-1")
        // FLAG_KEEP_SCREEN_ON must be set among the window flags after launch.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertTrue(activity.backgroundPlayerController.playbackSessionState.value.isActive)
        // Exactly one player is launched for the default channel.
        assertEquals(1, playersLaunched())
    }

    @Test
    fun eachDeepLinkFormOpensThePlayerOnItsItemAtLaunchAndWhileRunning() {
        launch(link("ballylive://play/milb_1001"))
        waitForTitle("Tides at Bulls")
        // A consumed link is cleared back to null.
        assertNull(activity.deepLinkRequest.value)
        assertEquals(1, playersLaunched())

        // Links sent to the running activity switch the item in the same player: a channel path, a
        // programId query and a channelUuid query each reach their item, and the launch count
        // stays at 1.
        screen.newIntent(link("ballylive://play/channel/$CHANNEL_TWO"))
        waitForChannel("ch-2")
        screen.newIntent(link("ballylive://play?programId=milb_1002"))
        waitForTitle("Stripers at Knights")
        screen.newIntent(link("ballylive://play?channelUuid=$CHANNEL_ONE"))
        waitForChannel("ch-1")
        assertEquals(1, playersLaunched())
    }

    @Test
    fun theChannelsMilbSlotCountsDownToTheNextGameAndCancelKeepsTheChannel() {
        // The stand-in's clock goes back into "Minor League Spotlight", minutes 60 to 150 of Bally Live One's 3-hour schedule.
        val cycle = 180 * 60_000L
        // Worked example: cycle is 10,800,000 ms and target is 3,660,000 ms, one minute into the
        // slot. If intoCycle is 1,000,000, the advance is 3,660,000 − 1,000,000 − 10,800,000 =
        // −8,140,000; if it is 5,000,000, the advance is −1,340,000. Both land on 3,660,000 within
        // the cycle, and the advance is never positive, so the clock only moves back.
        val target = 61 * 60_000L
        // floorMod keeps the position within the cycle non-negative.
        val intoCycle = Math.floorMod(System.currentTimeMillis(), cycle)
        backend.advanceClock(target - intoCycle - if (intoCycle < target) cycle else 0)
        launch()
        waitFor(hasTestTag("milb-countdown"))
        // Each poll idles the main looper for half a second, so the countdown runs on until the
        // next game's title appears in the overlay.
        compose.waitUntil(15_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            compose.onAllNodes(hasTestTag("overlay-title") and hasText("Tides at Bulls")).fetchSemanticsNodes().isNotEmpty()
        }

        // The clock stands still but for single frames, so the countdown cannot run out before Cancel.
        compose.mainClock.autoAdvance = false
        // Another link to the same channel brings the countdown back while frames are stepped by
        // hand.
        screen.newIntent(link("ballylive://play/channel/$CHANNEL_ONE"))
        compose.waitUntil(10_000) { compose.mainClock.advanceTimeByFrame(); compose.onAllNodes(hasTestTag("milb-countdown")).fetchSemanticsNodes().isNotEmpty() }
        // Runs the Cancel node's click action directly rather than through a touch gesture.
        compose.onNodeWithText("Cancel").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(5_000) { compose.mainClock.advanceTimeByFrame(); compose.onAllNodes(hasTestTag("milb-countdown")).fetchSemanticsNodes().isEmpty() }
        // With automatic frames back on, six seconds of looper time let any delayed work run
        // before checking that channel ch-1 is still the current one.
        compose.mainClock.autoAdvance = true
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        waitForChannel("ch-1")
    }

    @Test
    fun anUnparseableLinkLeavesThePendingOneAndTheSameLinkComesAgainAfterItIsConsumed() {
        // Only created, so this link waits in deepLinkRequest.
        create(link("ballylive://play/milb_1001"))
        // Neither a link with another host nor a play link with no item replaces the pending
        // request.
        screen.newIntent(link("ballylive://other/milb_1002"))
        screen.newIntent(link("ballylive://play"))
        assertEquals(DeepLinkRequest.Program("milb_1001"), activity.deepLinkRequest.value)
        // Finishing the lifecycle shows the screen, which consumes the pending link and clears it.
        screen.start().postCreate(null).resume().visible()
        waitForTitle("Tides at Bulls")
        assertNull(activity.deepLinkRequest.value)

        // Moves to another channel so that reopening the same link below is a real change.
        waitFor(hasTestTag("channel-ch-2"))
        compose.onNodeWithTag("channel-ch-2").performClick()
        waitForChannel("ch-2")
        // The same link as before is acted on again once the earlier one has been consumed.
        screen.newIntent(link("ballylive://play/milb_1001"))
        waitForTitle("Tides at Bulls")
    }

    @Test
    fun anIntentTheCastReceiverTakesNeverReachesDeepLinkParsing() {
        create()
        // With the DIAL extra the intent goes to the cast receiver, so no deep link is recorded
        // even though the URI is valid; the same URI without the extra is parsed and, with the
        // activity only created, stays pending.
        screen.newIntent(link("ballylive://play/milb_1001").putExtra("com.amazon.extra.DIAL_PARAM", "launch"))
        assertNull(activity.deepLinkRequest.value)
        screen.newIntent(link("ballylive://play/milb_1001"))
        assertEquals(DeepLinkRequest.Program("milb_1001"), activity.deepLinkRequest.value)
    }

    @Test
    fun mediaKeysReachThePlayerAndTheSessionMirrorsItsState() {
        launch()
        waitForChannel("ch-1")
        // The session first reports buffering as the default channel starts.
        compose.waitUntil(5_000) { sessionState() == PlaybackState.STATE_BUFFERING }
        // The callback the app gave its session; calling it plays the system delivering media
        // keys.
        val controls = system().callback!!

        controls.onPause()
        compose.waitUntil(5_000) { sessionState() == PlaybackState.STATE_PAUSED }
        assertFalse(activity.backgroundPlayerController.isPlayingNow())
        controls.onPlay()
        compose.waitUntil(5_000) { sessionState() == PlaybackState.STATE_PLAYING }
        assertTrue(activity.backgroundPlayerController.isPlayingNow())
        // Stop deactivates both the session and the controller's session state.
        controls.onStop()
        compose.waitUntil(5_000) { !system().activeNow }
        assertFalse(activity.backgroundPlayerController.playbackSessionState.value.isActive)
        // A link to the stopped channel plays it again.
        screen.newIntent(link("ballylive://play/channel/$CHANNEL_ONE"))
        compose.waitUntil(5_000) { activity.backgroundPlayerController.playbackSessionState.value.isActive }
    }

    /** The player is driven from the main looper, which runs between the checks. */
    private fun playerUntil(condition: () -> Boolean) = compose.waitUntil(10_000) {
        // idle runs every main-looper task that is due before each check.
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /**
     * Null when the content player has no source; single throws if the source holds more than one
     * entry.
     */
    private fun playerSource() = ((activity.backgroundPlayerController.view.player as PlayerImpl).contentPlayer.source)?.sources?.single()?.src

    @Test
    fun anItemStartsAtTheSignedInUsersSavedProgressAndSignedOutAtTheBeginning() {
        Clerk.signIn(Clerk.User("user_2fan"))
        // Stores 300 seconds of progress for milb_1002 on the backend's watch-progress endpoint
        // for this user; 204 is the expected no-content reply.
        val put = URL("http://127.0.0.1:${backend.httpPort()}/api/users/user-user_2fan/watch-progress/milb_1002").openConnection() as HttpURLConnection
        put.requestMethod = "PUT"
        put.doOutput = true
        put.outputStream.use { it.write("""{"offsetSeconds":300}""".toByteArray()) }
        assertEquals(204, put.responseCode)

        launch(link("ballylive://play/milb_1002"))
        // Opening the item while signed in starts it at the saved 300 seconds.
        playerUntil { activity.backgroundPlayerController.currentTimeSec == 300.0 }
        assertEquals(MILB_1002_STREAM, playerSource())

        Clerk.signOut()
        // Switching to another channel first changes the source, so the wait below cannot pass on
        // the old one.
        screen.newIntent(link("ballylive://play/channel/$CHANNEL_TWO"))
        playerUntil { playerSource() != MILB_1002_STREAM }
        screen.newIntent(link("ballylive://play/milb_1002"))
        playerUntil { playerSource() == MILB_1002_STREAM }
        // Signed out, the same item starts at 0.
        assertEquals(0.0, activity.backgroundPlayerController.currentTimeSec, 0.0)
    }

    /** Opens the game's details panel as a signed-in user and follows one of its teams there. */
    private fun followFromDetails(teamId: String, name: String) {
        Clerk.signIn(Clerk.User("user_2fan"))
        launch(link("ballylive://play/milb_1001"))
        waitForTitle("Tides at Bulls")
        // Opens the details panel; the team row's label toggles from Follow to Unfollow on click.
        compose.onNodeWithText("Details").performClick()
        waitFor(hasTestTag("details-team-$teamId") and hasText("Follow $name"))
        compose.onNodeWithTag("details-team-$teamId").performClick()
        waitFor(hasTestTag("details-team-$teamId") and hasText("Unfollow $name"))
    }

    @Test
    fun theDetailsPanelSavesTheItemAndFollowsItsTeams() {
        followFromDetails("101", "Bulls")
        // The save row toggles its label the same way once the team is followed.
        waitFor(hasTestTag("details-save") and hasText("Save to For You"))
        compose.onNodeWithTag("details-save").performClick()
        waitFor(hasTestTag("details-save") and hasText("Remove from For You"))
    }

    @Test
    fun myFavoritesListsTheFollowedTeamsAndTogglesThem() {
        followFromDetails("102", "Tides")
        // The team followed in details is listed in My Favorites as followed, and clicking it
        // unfollows.
        compose.onNodeWithText("My Favorites").performClick()
        waitFor(hasTestTag("my-favorite-102") and hasText("Unfollow"))
        compose.onNodeWithTag("my-favorite-102").performClick()
        waitFor(hasTestTag("my-favorite-102") and hasText("Follow"))
        // After Players is chosen, the team row is no longer shown.
        compose.onNodeWithText("Players").performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(hasTestTag("my-favorite-102")).fetchSemanticsNodes().isEmpty() }
    }

    companion object {
        /**
         * Channel UUIDs that the backend's channels ch-1 and ch-2 answer to in links.
         */
        private const val CHANNEL_ONE = "6f1c2a9e-3b7d-4c1a-9e2f-0a1b2c3d4e01"
        private const val CHANNEL_TWO = "6f1c2a9e-3b7d-4c1a-9e2f-0a1b2c3d4e02"
        /**
         * The stream URL the backend gives for milb_1002, used to tell which item the player has
         * loaded.
         */
        private const val MILB_1002_STREAM = "https://stream.example/milb/1002.m3u8"
    }
}
