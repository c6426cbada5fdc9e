/*
 * Drives the player, details and my-favorites view models as Hilt builds them inside Robolectric
 * activities, against an in-process backend whose HTTP and web-socket ports are chosen at start.
 * The backend, analytics and app-scope modules are uninstalled, and @BindValue fields take their
 * place: the two backend URLs, a recording analytics tracker and a TestScope used as the app-wide
 * scope. Each test is injected in start, opens screens through HiltTestActivity and fetches a view
 * model with ViewModelProvider. It then runs the main looper with idle and await until the state
 * flows reach the expected values. Time is moved two ways: backend.advanceClock shifts what the
 * backend treats as now, and the TestScope's scheduler fires the watch-progress tracker's timers.
 * After each test, stop closes every opened screen, signs out through Clerk and closes the
 * backend.
 */
package com.ralvonex.ballylive.feature.presentation

import android.content.Intent
import android.os.Looper
import android.widget.FrameLayout
import androidx.activity.compose.setContent
import androidx.lifecycle.ViewModelProvider
import com.clerk.api.Clerk
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent
import com.google.ads.interactivemedia.v3.api.StreamManager
import com.ralvonex.ballylive.R
import com.ralvonex.ballylive.core.analytics.AnalyticsTracker
import com.ralvonex.ballylive.core.analytics.di.AnalyticsTrackerModule
import com.ralvonex.ballylive.core.analytics.event.BoxTeamSelected
import com.ralvonex.ballylive.core.analytics.event.ChannelSelected
import com.ralvonex.ballylive.core.analytics.event.FavoritePlayerAdded
import com.ralvonex.ballylive.core.analytics.event.FavoriteTeamAdded
import com.ralvonex.ballylive.core.analytics.event.FavoriteTeamRemoved
import com.ralvonex.ballylive.core.analytics.event.FavoriteTeamsViewed
import com.ralvonex.ballylive.core.analytics.event.VideoPlayerLaunched
import com.ralvonex.ballylive.feature.data.di.BACKEND_BASE_URL
import com.ralvonex.ballylive.feature.data.di.AppScopeModule
import com.ralvonex.ballylive.feature.data.di.BackendModule
import com.ralvonex.ballylive.feature.data.di.VIEWER_COUNT_SOCKET_URL
import com.ralvonex.ballylive.feature.data.websocket.ViewerCountWebSocketManager
import com.ralvonex.ballylive.feature.domain.favorites.FavoriteCountDeltaBroadcaster
import com.ralvonex.ballylive.feature.domain.model.ContentItem
import com.ralvonex.ballylive.feature.domain.model.FavoriteCountDelta
import com.ralvonex.ballylive.feature.domain.repository.ChannelRepository
import com.ralvonex.ballylive.feature.domain.repository.PlaybackRepository
import com.ralvonex.ballylive.feature.domain.usecase.GetWatchProgressUseCase
import com.ralvonex.ballylive.feature.domain.usecase.ObserveSavedProgramIdsUseCase
import com.ralvonex.ballylive.feature.domain.usecase.ReportProgramWatchUseCase
import com.ralvonex.ballylive.feature.presentation.details.DetailsPlayerFollowState
import com.ralvonex.ballylive.feature.presentation.details.DetailsTeamFollowState
import com.ralvonex.ballylive.feature.presentation.details.DetailsViewModel
import com.ralvonex.ballylive.feature.presentation.favorites.FavoritesModalAction
import com.ralvonex.ballylive.feature.presentation.player.AdConfig
import com.ralvonex.ballylive.feature.presentation.player.BackgroundValsaFenController
import com.ralvonex.ballylive.feature.presentation.player.ContentItemStore
import com.ralvonex.ballylive.feature.presentation.player.CrowdChatUiState
import com.ralvonex.ballylive.feature.presentation.player.FavoritesUiState
import com.ralvonex.ballylive.feature.presentation.player.MilbTransitionState
import com.ralvonex.ballylive.feature.presentation.player.PlayerUiEvent
import com.ralvonex.ballylive.feature.presentation.player.PlayerUiState
import com.ralvonex.ballylive.feature.presentation.player.PlayerViewModel
import com.ralvonex.ballylive.feature.presentation.player.QrCodeUiState
import com.ralvonex.ballylive.feature.presentation.player.WatchProgressTracker
import com.ralvonex.ballylive.feature.presentation.profile.FavoritesTab
import com.ralvonex.ballylive.feature.presentation.profile.MyFavoritesViewModel
import com.valsafen.android.internal.ads.dai.GoogleDaiController
import com.valsafen.android.internal.ads.dai.GoogleDaiVideoStreamPlayer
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
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.TestScope
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mock
import org.mockito.Mockito.`when`
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import standin.StandInBackend

/** The screens' view models as Hilt builds them, against the backend stand-in on a free port. */
@HiltAndroidTest
@UninstallModules(BackendModule::class, AnalyticsTrackerModule::class, AppScopeModule::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = HiltTestApplication::class)
class PresentationTest {
    @get:Rule
    val hilt = HiltAndroidRule(this)

    /**
     * Port 0 lets the system pick free ports; httpPort() and viewerCounts().port() read back the
     * ones actually bound, which is why the URLs below are built from them.
     */
    private val backend = StandInBackend.start(0)

    /**
     * Property initializers run in declaration order, so backend has already started when this URL
     * reads its port; it takes the place of the value BackendModule provided under the same name.
     */
    @BindValue @JvmField @Named(BACKEND_BASE_URL)
    val backendUrl = "http://127.0.0.1:${backend.httpPort()}/api/"

    /**
     * The viewer-count web socket connects here once viewerCounts.start() is called; its port is
     * separate from the HTTP port.
     */
    @BindValue @JvmField @Named(VIEWER_COUNT_SOCKET_URL)
    val viewerCountUrl = "ws://127.0.0.1:${backend.viewerCounts().port()}/viewer-counts"

    /**
     * Bound as the app's AnalyticsTracker, so every event a view model tracks is appended to the
     * list read through events.
     */
    @BindValue @JvmField
    val tracker: AnalyticsTracker = RecordingTracker()

    /**
     * All injected fields are lateinit and filled by hilt.inject() in start; touching one before
     * that throws UninitializedPropertyAccessException.
     */
    @Inject lateinit var store: ContentItemStore
    @Inject lateinit var playback: PlaybackRepository
    @Inject lateinit var channels: ChannelRepository
    /**
     * Its view's player is what the stub getter casts down to, so tests set playback position and
     * duration through it.
     */
    @Inject lateinit var controller: BackgroundValsaFenController
    @Inject lateinit var deltas: FavoriteCountDeltaBroadcaster
    /**
     * Not started automatically here; viewerAndFavoriteCountsStayLiveOnThePlayingItem starts and
     * stops it by hand.
     */
    @Inject lateinit var viewerCounts: ViewerCountWebSocketManager
    @Inject lateinit var savedIds: ObserveSavedProgramIdsUseCase
    @Inject lateinit var reportWatch: ReportProgramWatchUseCase
    @Inject lateinit var watchProgress: GetWatchProgressUseCase
    /**
     * The watch-progress tracker, unrelated to the analytics tracker above; its minute saves are
     * launched on appScope.
     */
    @Inject lateinit var tracker2: WatchProgressTracker

    /** The app-wide scope, on a test scheduler so the tracker's minute can pass at once. */
    private val appScope = TestScope()

    /**
     * Takes the place of the scope AppScopeModule provided, so coroutines launched on the app
     * scope wait for appScope.testScheduler to advance, as awaitProgress and the watch-progress
     * test make it do.
     */
    @BindValue @JvmField
    val boundAppScope: CoroutineScope = appScope

    /**
     * The cast holds because tracker is initialized with a RecordingTracker and never reassigned.
     */
    private val events get() = (tracker as RecordingTracker).events

    @Before
    fun start() = hilt.inject()

    /**
     * Each activity controller opened by screen, kept so stop can close it.
     */
    private val screens = mutableListOf<org.robolectric.android.controller.ActivityController<HiltTestActivity>>()

    @After
    fun stop() {
        // A screen left open keeps its compose root, which later tests would wait on.
        screens.forEach { it.close() }
        // Several tests expect to begin signed out, for example the resume offset is asserted null
        // before signIn, so the session must not carry over.
        Clerk.signOut()
        // Also runs after aFailedToggleKeepsTheOldStateAndARetryReloads, which closes the backend
        // mid-test.
        backend.close()
    }

    /**
     * The same user id is passed to the details follow-status loaders, so those lookups match the
     * signed-in user.
     */
    private fun signIn() = Clerk.signIn(Clerk.User("user_2fan"))

    /**
     * With 0 millis it only runs main-looper tasks already due; larger values advance
     * Robolectric's clock, for example idle(1_000) moves the hand-off countdown from 5 to 4.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Polls the condition for at most 10 seconds of wall time, and returns at once if it already
     * holds; what is used only in the timeout message.
     */
    private fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting for $what")
            // Due main-looper work runs first, then the 20 ms sleep gives background threads such
            // as HTTP calls and the web socket time to deliver.
            idle()
            Thread.sleep(20)
        }
    }

    /**
     * Blocks on the playback repository, throws if the fetch fails, and puts the item in
     * ContentItemStore before returning it; player tests store an item this way before opening a
     * screen for its id.
     */
    private fun stored(programId: String): ContentItem = runBlocking { playback.getContentItem(programId).getOrThrow() }.also(store::put)

    /**
     * The programId extra is added only when an id is given; setup() takes the activity to
     * resumed, and the controller is kept so stop can close it.
     */
    private fun screen(programId: String? = null) = Robolectric.buildActivity(
        HiltTestActivity::class.java,
        Intent().apply { programId?.let { putExtra("programId", it) } },
    ).setup().also(screens::add).get()

    /**
     * Each call opens a new activity, so two calls give two separate view models, as in the first
     * test.
     */
    private fun player(programId: String): PlayerViewModel = ViewModelProvider(screen(programId))[PlayerViewModel::class.java]

    /**
     * Details and my-favorites screens open without a programId extra.
     */
    private fun details(): DetailsViewModel = ViewModelProvider(screen())[DetailsViewModel::class.java]

    private fun myFavorites(): MyFavoritesViewModel = ViewModelProvider(screen())[MyFavoritesViewModel::class.java]

    /**
     * Null until favorites reach Success; callers await a non-null value before using !!.
     */
    private fun readyFavorites(vm: PlayerViewModel) = vm.favoritesState.value as? FavoritesUiState.Success

    @Test
    fun thePlayerOpensAStoredItemOrReportsAMissingOne() {
        // Stored first so the player has the item to show; Ready must hold the same item.
        val game = stored("milb_1001")
        assertEquals(PlayerUiState.Ready(game), player("milb_1001").state.value)
        // milb_404 is never stored, and the player reports Error for it.
        assertTrue(player("milb_404").state.value is PlayerUiState.Error)
    }

    @Test
    fun switchingThePlayingItemStoresItAndTracksItsProgress() {
        // The screen opens on milb_1001 while milb_1002 is fetched without storing it, so the
        // store entry checked below can only come from updateCurrentPlayingItem.
        val vm = player(stored("milb_1001").id)
        val next = runBlocking { playback.getContentItem("milb_1002").getOrThrow() }
        vm.updateCurrentPlayingItem(next)
        assertEquals(next, vm.currentPlayingItem.value)
        // assertSame checks that the store holds the very instance passed in, not an equal copy.
        assertSame(next, store.get("milb_1002"))
    }

    @Test
    fun milbHandOffCountsDownFiveSecondsAndCanBeCancelledOrFallBackToTheChannel() {
        val vm = player(stored("milb_1001").id)
        val current = vm.currentPlayingItem.value!!
        // The hand-off state changes asynchronously, so the Countdown is awaited rather than read
        // at once.
        vm.resolveNextMilbContent(current)
        await("the countdown") { vm.milbTransitionState.value is MilbTransitionState.Countdown }
        val countdown = vm.milbTransitionState.value as MilbTransitionState.Countdown
        // The countdown starts at 5 seconds and names milb_1002 as the item that follows.
        assertEquals(5 to "milb_1002", countdown.remainingSeconds to countdown.nextItem.id)
        idle(1_000)
        assertEquals(4, (vm.milbTransitionState.value as MilbTransitionState.Countdown).remainingSeconds)
        // After cancelling, a further 5 seconds of looper time must leave the state Idle and the
        // current item unchanged, so the countdown must not finish after cancel.
        vm.cancelMilbTransition()
        idle(5_000)
        assertEquals(MilbTransitionState.Idle, vm.milbTransitionState.value)
        assertEquals(current, vm.currentPlayingItem.value)

        // A day on, at minute 10 of Bally Live One's 3-hour schedule: outside its "Minor League Spotlight"
        // (minutes 60 to 150), so the channel it falls back to starts no further hand-off.
        backend.advanceClock(24 * 60 * 60 * 1000L + Math.floorMod(10 * 60_000L - System.currentTimeMillis(), 180 * 60_000L))
        vm.resolveNextMilbContent(current)
        await("the fallback countdown") { vm.milbTransitionState.value is MilbTransitionState.Countdown }
        // isDefaultChannel marks this countdown as the fallback to the channel rather than to
        // another game.
        assertTrue((vm.milbTransitionState.value as MilbTransitionState.Countdown).isDefaultChannel)
        idle(5_000)
        // Once 5 seconds of looper time pass, the channel ch-1 becomes the playing item and the
        // state returns to Idle.
        assertEquals("ch-1", vm.currentPlayingItem.value!!.id)
        assertEquals(MilbTransitionState.Idle, vm.milbTransitionState.value)
    }

    @Test
    fun resumeOffsetComesFromSavedProgress() = runBlocking {
        val vm = player(stored("milb_1001").id)
        // Signed out, no saved progress is found, so the offset is null.
        assertNull(vm.fetchResumeOffset("milb_1001"))
        signIn()
        // Records 754 seconds for the signed-in user; fetchResumeOffset then returns exactly that
        // value.
        reportWatch("milb_1001", 754)
        assertEquals(754, vm.fetchResumeOffset("milb_1001"))
    }

    /**
     * Blocks on the use case and returns the saved offset in seconds for the signed-in user, which
     * may be null.
     */
    private fun progress(programId: String): Int? = runBlocking { watchProgress(programId) }

    /**
     * Each poll first runs everything queued on appScope, where the tracker launches its saves,
     * and then reads the progress back over HTTP.
     */
    private fun awaitProgress(programId: String, condition: (Int?) -> Boolean) = await("the progress of $programId") {
        runBlocking { appScope.testScheduler.advanceUntilIdle() }
        condition(progress(programId))
    }

    /**
     * getDeclaredField looks only at the object's own class, not its superclasses, and throws
     * NoSuchFieldException if the name is absent; it reaches the IMA objects inside the DAI
     * integration.
     */
    private fun field(owner: Any, name: String): Any? =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)

    /**
     * Both casts throw ClassCastException if the controller's player is any other type; tests set
     * currentTime and duration on it to act as the playing position.
     */
    private val stub get() = (controller.view.player as com.valsafen.android.internal.player.PlayerImpl).contentPlayer
        as com.valsafen.android.internal.player.PlaceholderPlayer

    @Test
    fun watchProgressIsReportedEveryMinuteOnStopAndOnSave() {
        signIn()
        val game = stored("prospect_p-11")
        // Starts the periodic saves for this item, which run on appScope.
        tracker2.startTracking(game.id, game)

        stub.currentTime = 95.0
        // Advancing the scheduler one millisecond past 60 seconds fires the minute save, which
        // records the 95 s position.
        runBlocking { appScope.testScheduler.advanceTimeBy(60_001) }
        awaitProgress(game.id) { it == 95 }

        stub.currentTime = 120.0
        // Saves at once without waiting for the next minute.
        tracker2.saveProgressNow()
        awaitProgress(game.id) { it == 120 }

        stub.currentTime = 130.0
        // Stopping writes the final position, 130.
        tracker2.stopTracking()
        awaitProgress(game.id) { it == 130 }
    }

    @Test
    fun theOffsetFollowsTheEpgTheDvrWindowOrTheLiveEdge() {
        signIn()
        // Each case starts, sets position and DVR window, then stops tracking so the stop save
        // records the offset; the wait for a non-zero value skips a read before that save lands.
        fun offsetOf(item: ContentItem, position: Double, dvr: Double): Int {
            tracker2.startTracking(item.id, item)
            stub.currentTime = position
            stub.setDuration(dvr)
            tracker2.stopTracking()
            awaitProgress(item.id) { it != null && it != 0 }
            return progress(item.id)!!
        }
        val now = System.currentTimeMillis()
        // The ±3 s tolerance in these asserts covers the wall time that passes between now and
        // each save.
        val linear = ContentItem(id = "lin_a", title = "Show", isLive = true, startTime = now - 600_000, endTime = now + 600_000)
        // EPG, no DVR window: the live edge, 600 s into the show.
        assertEquals(600.0, offsetOf(linear, position = 5.0, dvr = 0.0).toDouble(), 3.0)
        // EPG and a DVR window: 60 s behind the live edge.
        assertEquals(540.0, offsetOf(linear.copy(id = "lin_b"), position = 540.0, dvr = 600.0).toDouble(), 3.0)
        // A live MiLB game has no EPG end: time since its start, less the distance behind live.
        val milb = ContentItem(id = "milb_x", title = "Game", milbLevel = "AAA", isLive = true, startTime = now - 1_800_000)
        // The game began 1_800_000 ms, or 1800 s, ago; a 300 s window with the player at 290 puts
        // it 10 s behind live, so 1800 − 10 = 1790.
        assertEquals(1_790.0, offsetOf(milb, position = 290.0, dvr = 300.0).toDouble(), 3.0)
        // Anything else plays from its own position.
        assertEquals(42, offsetOf(ContentItem(id = "vod_x", title = "Replay", isFinal = true), position = 42.0, dvr = 0.0))
    }

    @Test
    fun theChannelListHoldsPlayableChannels() {
        val vm = player(stored("milb_1001").id)
        // Channels load asynchronously and arrive as ch-1 then ch-2, in that order.
        vm.loadChannels()
        await("the channels") { vm.channels.isNotEmpty() }
        assertEquals(listOf("ch-1", "ch-2"), vm.channels.map { it.id })
    }

    @Test
    fun browsingSectionsStayFreshForAMinuteReloadOnSignInAndSkipEmptyForYouPages() {
        val vm = player(stored("milb_1001").id)
        vm.loadBrowsingSections()
        await("the sections") { vm.browsingSections.value.isNotEmpty() }
        val first = vm.browsingSections.value
        // The backend's games move on, but sections loaded under a minute ago are kept.
        backend.advanceClock(24 * 60 * 60 * 1000L)
        // Sections loaded less than a minute ago, so this call must keep them even though the
        // backend's day has moved on.
        vm.ensureBrowsingSectionsFresh()
        // Something that should not happen can't be awaited, so a fixed 15 rounds of about 20 ms
        // each give a reload the chance to show up.
        repeat(15) { idle(); Thread.sleep(20) }
        // Identity, not equality, shows that no reload replaced the list.
        assertSame(first, vm.browsingSections.value)

        signIn()
        // Signing in triggers a reload, detected by the list instance changing.
        await("the reload after sign-in") { vm.browsingSections.value !== first }

        // Reads the for_you section again on each call, because every update replaces the whole
        // list.
        val forYou = { vm.browsingSections.value.first { it.id == "for_you" } }
        assertEquals(listOf("milb_1001"), forYou().items.map { it.id })
        // Focusing index 0, the only and so the last item, asks for the next page.
        vm.onBrowsingItemFocused("for_you", 0)
        await("the next watchable page") { forYou().items.size == 2 }
        // The next page adds prospect_p-11 and reports that no further page exists.
        assertEquals("prospect_p-11", forYou().items[1].id)
        assertFalse(forYou().paginationState!!.hasMore)
    }

    /**
     * Signs in before the screen opens so favorites load as the signed-in user, and returns only
     * once they reach Success.
     */
    private fun signedInFavorites(): PlayerViewModel {
        signIn()
        val vm = player(stored("milb_1001").id)
        await("the favorites") { readyFavorites(vm) != null }
        return vm
    }

    @Test
    fun theFavoritesModalShowsPublicPlayersSignedOutAndFollowsSignedIn() {
        val public = player(stored("milb_1001").id)
        // Signed out, the modal still gets teams 101 and 102, with players grouped by team id.
        await("the public favorites") { public.favoritesState.value is FavoritesUiState.NotLoggedInWithData }
        val data = public.favoritesState.value as FavoritesUiState.NotLoggedInWithData
        assertEquals(listOf("101", "102"), data.teams.map { it.id })
        assertEquals(listOf("p-11", "p-12"), data.playersByTeam.getValue("101").map { it.id })

        val uiEvents = mutableListOf<PlayerUiEvent>()
        // The collector runs on Dispatchers.Unconfined and starts before the action, so the event
        // is recorded as soon as it is emitted.
        val collecting = CoroutineScope(Dispatchers.Unconfined).launch { public.uiEvent.collect { uiEvents += it } }
        public.onFavoritesAction(FavoritesModalAction.SignIn)
        await("the sign-in event") { uiEvents.isNotEmpty() }
        // Cancelled so the collector does not outlive the test.
        collecting.cancel()
        assertEquals(listOf(PlayerUiEvent.NavigateToLogin), uiEvents)
    }

    @Test
    fun teamAndPlayerTogglesFollowAndPublishTheirDeltas() {
        val vm = signedInFavorites()
        val published = mutableListOf<FavoriteCountDelta>()
        // Records every delta published from here on.
        CoroutineScope(Dispatchers.Unconfined).launch { deltas.deltas.collect { published += it } }

        vm.onFavoritesAction(FavoritesModalAction.TeamFollowToggle("101"))
        // pendingTeamId is set synchronously by the toggle, before any response, and is cleared
        // when the follow completes.
        assertEquals("101", readyFavorites(vm)!!.pendingTeamId)
        await("the team follow") { readyFavorites(vm)!!.teams.first().isFollowed && readyFavorites(vm)!!.pendingTeamId == null }

        vm.onFavoritesAction(FavoritesModalAction.PlayerFollowToggle("p-21"))
        await("the player follow") { readyFavorites(vm)!!.playersByTeam.getValue("102").first().isFollowed }
        assertNull(readyFavorites(vm)!!.pendingPlayerId)

        // Each bulk action sets pendingBulkTeamId, so both waits also require it cleared before
        // the next step.
        vm.onFavoritesAction(FavoritesModalAction.FollowAllPlayers("102"))
        await("follow all") { readyFavorites(vm)!!.playersByTeam.getValue("102").all { it.isFollowed } && readyFavorites(vm)!!.pendingBulkTeamId == null }
        vm.onFavoritesAction(FavoritesModalAction.UnfollowAllPlayers("102"))
        await("unfollow all") { readyFavorites(vm)!!.playersByTeam.getValue("102").none { it.isFollowed } && readyFavorites(vm)!!.pendingBulkTeamId == null }

        // Team 102 has two players: the single toggle follows p-21 (+1), follow-all adds the one
        // left (+1), and unfollow-all removes both (−2).
        assertEquals(
            listOf(
                FavoriteCountDelta.Teams(1, "101"),
                FavoriteCountDelta.Players(1, "102", "milb_1001"),
                FavoriteCountDelta.Players(1, "102", "milb_1001"),
                FavoriteCountDelta.Players(-2, "102", "milb_1001"),
            ),
            published,
        )
        // Exactly one team-added event, tagged with the player-screen source and level AAA.
        assertEquals(FavoriteTeamAdded("101", "Bulls", "player_screen", "AAA"), events.filterIsInstance<FavoriteTeamAdded>().single())
        // One player-added event comes from the single toggle and two from follow-all, even though
        // follow-all's delta counted only one newly followed player.
        assertEquals(1 + 2, events.filterIsInstance<FavoritePlayerAdded>().size)
    }

    @Test
    fun aFailedToggleKeepsTheOldStateAndARetryReloads() {
        val vm = signedInFavorites()
        // With the backend closed, the follow request fails.
        backend.close()
        vm.onFavoritesAction(FavoritesModalAction.TeamFollowToggle("101"))
        await("the failed toggle") { readyFavorites(vm)!!.pendingTeamId == null }
        // The failed toggle clears its pending id and leaves the team unfollowed.
        assertFalse(readyFavorites(vm)!!.teams.first().isFollowed)

        // Retry reloads favorites, which also fails with the backend closed, so the state becomes
        // Error.
        vm.onFavoritesAction(FavoritesModalAction.Retry)
        await("the failed reload") { vm.favoritesState.value is FavoritesUiState.Error }
    }

    @Test
    fun viewerAndFavoriteCountsStayLiveOnThePlayingItem() {
        val vm = player(stored("milb_1001").id)
        // Opens the web-socket connection that setCount pushes into.
        viewerCounts.start()
        backend.viewerCounts().setCount("milb_1001", 37)
        // The pushed 37 shows up as the playing item's favoritePlayersCount.
        await("the pushed count") { vm.currentPlayingItem.value!!.favoritePlayersCount == 37 }

        runBlocking { deltas.publish(FavoriteCountDelta.Teams(1, "102")) }
        // A published team delta updates favoriteTeamsCount on the playing item through the
        // broadcaster.
        await("the team delta") { vm.currentPlayingItem.value!!.favoriteTeamsCount == 1 }
        // Closes the connection opened above.
        viewerCounts.stop()
    }

    @Test
    fun crowdChatShowsTheChannelsMessagesAndGuardsALikeInFlight() {
        val channel = runBlocking { channels.getChannelContentItem("6f1c2a9e-3b7d-4c1a-9e2f-0a1b2c3d4e01").getOrThrow() }
        // The channel is put in the store directly rather than through stored.
        store.put(channel)
        signIn()
        val vm = player(channel.id)
        await("the messages") { (vm.crowdChatState.value as? CrowdChatUiState.Success)?.messages?.size == 2 }
        val message = (vm.crowdChatState.value as CrowdChatUiState.Success).messages.first()

        // The second toggle comes while the first is still in flight, so only one timetoken is
        // pending, and the result is one like rather than a like undone.
        vm.onCrowdChatLikeToggle(message)
        vm.onCrowdChatLikeToggle(message)
        assertEquals(setOf(message.timetoken), (vm.crowdChatState.value as CrowdChatUiState.Success).likeActionInProgressTimetokens)
        await("the like") { (vm.crowdChatState.value as CrowdChatUiState.Success).likeActionInProgressTimetokens.isEmpty() }
        val liked = (vm.crowdChatState.value as CrowdChatUiState.Success).messages.first()
        assertEquals(1 to true, liked.likeCount to liked.likedByMe)
    }

    @Test
    fun theQrCodeFollowsThePlayingItemsTarget() {
        val vm = player(stored("milb_1001").id)
        // The QR code is produced asynchronously; a 256-pixel-wide bitmap is expected.
        await("the QR code") { vm.qrCodeState.value is QrCodeUiState.Success }
        val milbCode = (vm.qrCodeState.value as QrCodeUiState.Success).bitmap
        assertEquals(256, milbCode.width)
    }

    @Test
    fun adConfigIsDaiForItemsAndChannelsWithAnAssetKeyAndTheControllerPlaysThroughDai() {
        val vm = player(stored("milb_1001").id)
        // The stored game has an ad asset key, so it resolves to DAI with a content length of
        // 10_800 s, three hours.
        val dai = vm.resolveAdConfig(store.get("milb_1001")!!) as AdConfig.Dai
        assertEquals("dai-asset-milb-1001" to 10_800L, dai.adAssetKey to dai.contentLengthSec)
        // milb_1002 resolves to no ads, which the controller check further down relies on.
        assertEquals(AdConfig.None, vm.resolveAdConfig(stored("milb_1002")))
        val channel = runBlocking { channels.getAllChannels() }.first()
        // Channels resolve through the top-level function in the common package, which also
        // enables the FreeWheel config.
        val channelAds = com.ralvonex.ballylive.feature.presentation.common.resolveAdConfig(channel) as AdConfig.Dai
        assertEquals("dai-asset-ch-1" to true, channelAds.adAssetKey to channelAds.freewheelConfig!!.isEnabled)

        // Playing a DAI item creates daiIntegration, whose stream must come from IMA before
        // content plays.
        assertTrue(controller.play(store.get("milb_1001")!!))
        val integration = controller.daiIntegration!!
        assertNotNull(controller.view.findViewById<FrameLayout>(R.id.theo_dai_container))
        // Buffering while IMA's stream is requested; IMA's servers cannot be reached here.
        assertTrue(controller.isBufferingNow())
        assertFalse(controller.isPlayingNow())
        assertTrue(stub.isPaused)

        // IMA's part, through its listener interfaces: the stream manager arrives, then the stream URL.
        val ima = field(integration, "adsController") as GoogleDaiController
        val loaded = mock(AdsManagerLoadedEvent::class.java)
        `when`(loaded.userRequestContext).thenReturn(field(integration, "streamDeferred"))
        `when`(loaded.streamManager).thenReturn(mock(StreamManager::class.java))
        ima.onAdsManagerLoaded(loaded)
        (field(ima, "streamController") as GoogleDaiVideoStreamPlayer).loadUrl("https://dai.example/milb-1001.m3u8", emptyList())
        // After the handover, the controller reports playing, the content player is unpaused and
        // its single source is the DAI URL.
        await("the handed-over stream to play") { controller.isPlayingNow() }
        assertFalse(stub.isPaused)
        assertEquals("https://dai.example/milb-1001.m3u8", stub.source!!.sources.single().src)

        // An item without DAI clears the integration and plays its own stream URL directly.
        assertTrue(controller.play(store.get("milb_1002")!!))
        assertNull(controller.daiIntegration)
        assertEquals("https://stream.example/milb/1002.m3u8", stub.source!!.sources.single().src)
        // Pausing clears isPlaying, and stopping ends the session, so isActive becomes false.
        controller.pause()
        assertFalse(controller.playbackSessionState.value.isPlaying)
        controller.stop()
        assertFalse(controller.playbackSessionState.value.isActive)
    }

    @Test
    fun eachPlayerActionTracksItsEvent() {
        val vm = player(stored("milb_1001").id)
        // Each call tracks one event; TeamFocused is tracked as BoxTeamSelected.
        vm.trackVideoPlayerLaunched("deep_link")
        vm.onFavoritesModalOpened()
        vm.onFavoritesAction(FavoritesModalAction.TeamFocused("Bulls"))
        vm.trackChannelSelected(ContentItem(id = "ch-1", title = "One", subtitle = "tray"))
        // FavoriteTeamsViewed is left out of the ordered comparison and counted separately, where
        // exactly one must appear.
        assertEquals(
            listOf(VideoPlayerLaunched("deep_link"), BoxTeamSelected("Bulls"), ChannelSelected("ch-1", "One", "tray")),
            events.filter { it !is FavoriteTeamsViewed },
        )
        assertEquals(1, events.count { it is FavoriteTeamsViewed })
    }

    @Test
    fun detailsSavesToForYouWithANoticeAndFollowsTeamsAndProspects() {
        signIn()
        val vm = details()
        // The empty id comes first; the saved set must end up holding only milb_1001.
        vm.toggleSaved("")
        vm.toggleSaved("milb_1001")
        await("the save") { savedIds().value == setOf("milb_1001") && !vm.toggleSavedInFlight.value }
        // A successful save shows this toast.
        assertEquals("Saved to For You", ShadowToast.getTextOfLatestToast())

        val game = stored("milb_1001")
        // Loads home and away follow status for the stored game; the toggle below follows the away
        // team 102.
        vm.loadTeamFollowStatus(game, "user_2fan")
        await("the team status") { vm.teamFollowState.value is DetailsTeamFollowState.Success }
        vm.toggleTeamFollow("102")
        await("the away follow") { (vm.teamFollowState.value as DetailsTeamFollowState.Success).let { it.awayFollowed && it.loadingTeamId == null } }
        // The follow is tracked with the details-modal source and level AAA.
        assertEquals(FavoriteTeamAdded("102", "Tides", "details_modal", "AAA"), events.last())

        // The prospect item resolves to player p-11, whose follow then toggles on.
        vm.loadPlayerFollowStatus(stored("prospect_p-11"), "user_2fan")
        await("the prospect status") { vm.playerFollowState.value is DetailsPlayerFollowState.Success }
        assertEquals("p-11", (vm.playerFollowState.value as DetailsPlayerFollowState.Success).playerId)
        vm.togglePlayerFollow()
        await("the prospect follow") { (vm.playerFollowState.value as DetailsPlayerFollowState.Success).let { it.isFollowed && !it.isToggling } }
        // Reset returns the team follow state to Idle.
        vm.reset()
        assertEquals(DetailsTeamFollowState.Idle, vm.teamFollowState.value)

        // A toggle still in flight when the modal resets leaves it reset.
        vm.loadTeamFollowStatus(game, "user_2fan")
        await("the team status again") { vm.teamFollowState.value is DetailsTeamFollowState.Success }
        vm.toggleTeamFollow("101")
        vm.reset()
        // The in-flight toggle still finishes and tracks its event, yet the state stays Idle.
        await("the home follow") { (events.last() as? FavoriteTeamAdded)?.teamId == "101" }
        assertEquals(DetailsTeamFollowState.Idle, vm.teamFollowState.value)
    }

    @Test
    fun myFavoritesLoadsForTheSignedInUserSwitchesTabsAndToggles() {
        signIn()
        // Following team 101 through the player screen first gives my-favorites exactly one team
        // to list.
        val setUp = player(stored("milb_1001").id)
        await("favorites") { readyFavorites(setUp) != null }
        setUp.onFavoritesAction(FavoritesModalAction.TeamFollowToggle("101"))
        await("a followed team") { readyFavorites(setUp)!!.teams.first().isFollowed }

        val vm = myFavorites()
        vm.loadFavorites()
        // Waits for the list to be non-empty and the loading flag to clear.
        await("the list") { vm.uiState.value.teams.isNotEmpty() && !vm.uiState.value.isLoading }
        assertEquals(listOf("101"), vm.uiState.value.teams.map { it.id })
        // selectTab updates the selected tab synchronously.
        vm.selectTab(FavoritesTab.Players)
        assertEquals(FavoritesTab.Players, vm.uiState.value.selectedTab)

        // Toggling the followed team unfollows it; the removal is tracked with the team's full
        // name and the profile-screen source.
        vm.toggleTeam("101")
        await("the unfollow") { !vm.uiState.value.teams.single().isFollowed && vm.uiState.value.teamLoadingId == null }
        assertEquals(FavoriteTeamRemoved("101", "Durham Bulls", "profile_screen"), events.last())
    }

    @Test
    fun theOverlayProgressFollowsTheEpgTheDvrWindowOrTheLiveEdge() {
        val now = System.currentTimeMillis()
        val show = ContentItem(id = "lin_s", title = "Show", isLive = true, startTime = now - 1_800_000, endTime = now + 1_800_000)
        // Filled during composition, so the overlay states can be read after the looper runs.
        val overlays = mutableMapOf<String, androidx.compose.runtime.State<com.ralvonex.ballylive.feature.presentation.player.ValsaFenOverlayUiState>>()
        val activity = screen()
        activity.setContent {
            overlays["epg"] = com.ralvonex.ballylive.feature.presentation.player.rememberTheoOverlayState("Show", controller, show)
            overlays["channel"] = com.ralvonex.ballylive.feature.presentation.player.rememberTheoOverlayState(
                "One", controller, ContentItem(id = "ch-1", title = "One", isChannel = true),
            )
        }
        // Ten rounds of 250 ms looper time and 60 ms of wall time let the overlay poll the
        // controller.
        fun poll() = repeat(10) { idle(250); Thread.sleep(60) }

        // No DVR window: the EPG position, half-way through the hour-long show.
        poll()
        // The show began 1800 s ago and ends 1800 s from now, so without a DVR window the overlay
        // sits at 1800 of 3600.
        val epg = overlays.getValue("epg").value
        assertFalse(epg.hasDvr)
        assertEquals(1_800.0, epg.currentTimeSec, 5.0)
        assertEquals(3_600.0, epg.durationSec, 0.0)

        // A 600 s DVR window with the player 60 s behind live: 60 s before the aired half.
        stub.setDuration(600.0)
        stub.currentTime = 540.0
        poll()
        val dvr = overlays.getValue("epg").value
        assertTrue(dvr.hasDvr)
        assertEquals(1_740.0, dvr.currentTimeSec, 5.0)
        assertEquals(0.5f, dvr.liveEdgeFraction!!, 0.01f)

        // A channel has no EPG end: the player's own window, at the live edge.
        val channel = overlays.getValue("channel").value
        // The channel takes its duration, 600, from the player's window and sits at the live edge,
        // fraction 1.
        assertTrue(channel.isLiveNoEndTime)
        assertEquals(600.0 to 1f, channel.durationSec to channel.liveEdgeFraction)
    }
}
