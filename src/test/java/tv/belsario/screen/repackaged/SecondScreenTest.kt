/*
 * Runs the SDK end to end as the app starts it, through BelsarioWrapper, against the local backend
 * that BelsarioHost runs, with sender connections on its sync relay. Most tests call startActive
 * to initialise, attach the RecordingAdapter and wait for the active state. They then greet a
 * sender, send commands and poll with host.await for replies, metrics, adapter calls or player
 * changes. One test drives the real MainActivity player instead of the adapter. @After closes the
 * activity and then the host, so each test starts from a new host.
 */
package tv.belsario.screen.repackaged

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.ralvonex.ballylive.CastUtil
import com.ralvonex.ballylive.belsario.BelsarioWrapper
import com.ralvonex.ballylive.feature.presentation.navigation.MainActivity
import com.valsafen.android.internal.player.PlaceholderPlayer
import com.valsafen.android.internal.player.PlayerImpl
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import tv.belsario.config.api.ConfigManager
import tv.belsario.screen.api.Belsario
import tv.belsario.screen.api.BelsarioOptions
import tv.belsario.screen.api.messages.AdStatus
import tv.belsario.screen.api.messages.PlaybackStatus
import tv.belsario.screen.api.messages.VideoInfo
import tv.belsario.screen.repackaged.BelsarioHost.Companion.command

/**
 * The second-screen SDK as the app starts it (BelsarioWrapper), against the stand-in backend: the
 * config service, the sync relay with a stand-in sender, the metrics backend and a DIAL responder.
 */
@RunWith(RobolectricTestRunner::class)
class SecondScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var host: BelsarioHost
    private val adapter = RecordingAdapter()
    /**
     * Set only by the test that launches MainActivity and null otherwise, hence the safe call when
     * closing.
     */
    private var app: ActivityController<MainActivity>? = null

    @Before
    fun start() {
        host = BelsarioHost()
    }

    @After
    fun stop() {
        app?.close()
        host.close()
    }

    /**
     * The adapter is attached before the foreground, which the SDK waits for before going active.
     * The adapter is then in place when the screen becomes active.
     */
    private fun startActive() {
        BelsarioWrapper.initialize(host.app)
        Belsario.getInstance().videoAdapter = adapter
        host.foreground()
        host.awaitActive()
    }

    /** A sender that has said hello, so the screen counts a remote as connected. */
    private fun greetedSender(id: String = "phone-1") = host.sender(id).also { sender ->
        sender.send(command("hello", "int"))
        // The screen's own hello request is the sign that it has registered this sender.
        host.await("the screen's hello") { host.received(sender, "hello", "req").isNotEmpty() }
    }

    private fun video(guid: String = "prog-42") = VideoInfo().apply {
        setGUID(guid)
        title = "Game $guid"
    }

    /**
     * Reads the session's sanitised status, not the adapter's raw state, so a raw
     * PAUSED_BY_UNKNOWN has to be awaited as PAUSED_BY_USER.
     */
    private fun awaitStatus(status: PlaybackStatus) = host.await("the video to be $status") {
        host.controller().playbackSession.videoStatus?.mPlaybackStatus == status
    }

    /**
     * Messages logged under the wrapper's tag. The sender test counts these to see joins and
     * leaves reach the app.
     */
    private fun wrapperLogs() = ShadowLog.getLogsForTag("BelsarioWrapper").map { it.msg }

    @Test
    fun initWaitsForTheForegroundThenGoesLanConfigSyncActive() {
        BelsarioWrapper.initialize(host.app)
        // Until the foreground, initialize has left no visible trace: no app adapter and no screen
        // controller.
        host.settle()
        assertNull(Belsario.getInstance().appAdapter)
        assertNull(ScreenController.instance)

        host.foreground()
        host.awaitActive()
        assertTrue(Belsario.getInstance().appAdapter != null)
        // The expected channel is the id ConfigManager derives from the wrapper's app id, the
        // device type and the DIAL short USN, with /video appended.
        val channel = ConfigManager.getInstance().getChannelIDWithMD5Hash("YOUR_BELSARIO_APP_ID", "firetv", BelsarioHost.SHORT_USN)
        assertEquals("$channel/video", host.screenChannel())
    }

    @Test
    fun aDroppedSyncChannelIsJoinedAgain() {
        startActive()
        // Dropping every relay connection must make the screen join again, and both joins must
        // name the same channel.
        host.backend.relay().disconnectAll()

        host.await("a second join") { host.backend.relay().joins().size == 2 }
        host.awaitActive()
        assertEquals(host.backend.relay().joins()[0], host.backend.relay().joins()[1])
    }

    @Test
    fun withoutLanOrActiveModeTheSdkStaysInactiveUntilTheLanComes() {
        // In PASSIVE mode the config is fetched, but the SDK neither goes active nor joins the
        // relay.
        host.backend.mode = "PASSIVE"
        BelsarioWrapper.initialize(host.app)
        host.foreground()
        host.await("the config fetch") { ScreenController.instance?.isConfigFetched == true }
        host.settle(500)
        assertFalse(host.controller().isSdkActive)
        assertTrue(host.backend.relay().joins().isEmpty())

        // Second phase: a fresh SDK in ACTIVE mode with no LAN must not fetch config until LAN
        // returns and a connectivity broadcast announces it.
        host.background()
        BelsarioHost.resetSdk()
        host.backend.mode = "ACTIVE"
        host.setLan(false)
        // Initialised directly rather than through the wrapper, with config requests pointed at
        // the local backend on port 8460.
        Belsario.getInstance().initialize(host.app, "app-1", null, BelsarioOptions.Builder().setConfigServiceProxyHost("127.0.0.1:8460").build())
        host.foreground()
        host.settle(500)
        assertFalse(host.controller().isConfigFetched)

        host.setLan(true)
        host.app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        host.awaitActive()
    }

    @Test
    fun findsTheTvsOwnIdentityOverSsdpDial() {
        startActive()
        // The callback must fire during this call, because found is read on the next line.
        // startActive has already waited for the active state.
        var found: SsdpServiceInstance? = null
        SsdpIdManager.getInstance().whenDeviceIdReady { found = it }

        val self = found!!
        assertEquals(BelsarioHost.SHORT_USN, self.uuid)
        assertEquals("127.0.0.1", self.internalIp)
        assertEquals("Stand-in TV", self.friendlyName)
        assertEquals("SN-0001", self.serialNumber)
        assertEquals("http://127.0.0.1:8460/dial/apps/", self.controlUrl)
    }

    @Test
    fun theChannelComesFromTheDeviceIpOrTheCloudConfig() {
        val config = ConfigManager.getInstance()
        // Each round resets the SDK, initialises it with the given options and reads the joined
        // channel. It then backgrounds the app so the next round starts over.
        fun channelFor(options: BelsarioOptions.Builder): String {
            BelsarioHost.resetSdk()
            Belsario.getInstance().initialize(host.app, "app-1", null, options.setConfigServiceProxyHost("127.0.0.1:8460").build())
            host.foreground()
            host.awaitActive()
            return host.screenChannel().also { host.background() }
        }

        val byIp = channelFor(BelsarioOptions.Builder().setDeviceIPSyncChannel(true))
        assertEquals(config.getChannelIDWithMD5Hash("app-1", "firetv", "127.0.0.1:127.0.0.1") + "/video", byIp)

        // A cloud template whose placeholders are all known is filled in and used as it stands.
        host.backend.syncChannelId = "tv-{app_id}-{device_id}"
        assertEquals("tv-app-1-${BelsarioHost.SHORT_USN}/video", channelFor(BelsarioOptions.Builder()))

        // An unknown placeholder leaves the template empty, so the channel falls back to the id
        // derived from the USN.
        host.backend.syncChannelId = "tv-{unknown_key}"
        assertEquals(config.getChannelIDWithMD5Hash("app-1", "firetv", BelsarioHost.SHORT_USN) + "/video", channelFor(BelsarioOptions.Builder()))
    }

    @Test
    fun answersHelloAndEachVideoCommand() {
        startActive()
        val sender = greetedSender()
        sender.send(command("hello", "req"))
        host.await("the hello rsp") { host.received(sender, "hello", "rsp").isNotEmpty() }

        // start_video does not reach the adapter: it opens the app's deep link for the program,
        // inside the app's own package.
        sender.send(command("start_video", param = "5000") { put("vinfo", JSONObject().put("id", "prog-7")) })
        host.await("the app to open the program") { shadowOf(host.visibleActivity()).peekNextStartedActivity() != null }
        val opened = shadowOf(host.visibleActivity()).nextStartedActivity
        assertEquals(Uri.parse("ballylive://play?programId=prog-7"), opened.data)
        assertEquals(host.app.packageName, opened.`package`)

        // Commands reach the adapter only once a video is selected. Before that, the controller
        // refuses them as not playing.
        host.controller().setSelectedVideo(video())
        awaitStatus(PlaybackStatus.PLAYING)
        for ((name, param) in listOf("pause" to "NONE", "seek" to "20000", "vol_up" to "NONE", "vol_down" to "NONE", "mute" to "NONE", "status" to "NONE")) {
            sender.send(command(name, param = param))
        }
        host.await("the commands") { adapter.calls.size == 6 }
        // Seek reaches the adapter through both overloads, long first. Each volume step moves 0.1
        // from the adapter's fixed 0.5. Status makes no adapter call, so six commands give six
        // calls.
        assertEquals(listOf("pause", "seek long 20000", "seek int 20000", "volume 0.6", "volume 0.4", "mute"), adapter.calls)

        adapter.state = PlaybackStatus.PAUSED_BY_UNKNOWN
        awaitStatus(PlaybackStatus.PAUSED_BY_USER)
        sender.send(command("play"))
        sender.send(command("stop", param = "101"))
        // Stop with param 101 produces both stop() and stop(101), so play and stop add three calls
        // to the six.
        host.await("play and stop") { adapter.calls.size == 9 }
        assertEquals(listOf("play", "stop", "stop 101"), adapter.calls.drop(6))
    }

    @Test
    fun aSendersVideoPlaysInTheAppsPlayerWhichItsCommandsDriveAndWhoseStatusTheyHear() {
        BelsarioWrapper.initialize(host.app)
        // Launches the real MainActivity, so commands drive its player rather than the recording
        // adapter.
        app = Robolectric.buildActivity(MainActivity::class.java).setup()
        val controller = app!!.get().backgroundPlayerController
        // The placeholder content player inside PlayerImpl is what the checks read: its source,
        // time, volume and mute state.
        val player = (controller.view.player as PlayerImpl).contentPlayer as PlaceholderPlayer
        // Each check first runs all pending main-looper work, so state posted there is visible to
        // the condition. The wait gives up after 10000 ms.
        fun playerUntil(condition: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }
        playerUntil { controller.playbackSessionState.value.isActive }
        host.awaitActive()
        val sender = greetedSender()

        // Before any video is selected a command leaves the player alone.
        sender.send(command("stop", param = "101"))
        // The refusal shows only in the controller's log, and the session must still be active
        // after it.
        host.await("the refused stop") { ShadowLog.getLogsForTag("VZBSDK_ScreenController").any { "not playing" in it.msg } }
        assertTrue(controller.playbackSessionState.value.isActive)

        // The deep link the SDK starts is fed back to the activity as a new intent, which loads
        // the program's stream. The param becomes the start time: 5000 ms turns into 5.0 s.
        fun startVideo(positionMs: String) {
            sender.send(command("start_video", param = positionMs) { put("vinfo", JSONObject().put("id", "milb_1002")) })
            host.await("the app to open the program") { shadowOf(app!!.get()).peekNextStartedActivity() != null }
            app!!.newIntent(shadowOf(app!!.get()).nextStartedActivity)
            playerUntil { player.source?.sources?.single()?.src == "https://stream.example/milb/1002.m3u8" }
        }
        startVideo("5000")
        assertEquals(5.0, player.currentTime, 0.0)
        // The stand-in player plays nothing itself: the stream is a minute into its three hours.
        player.setDuration(10_800.0)
        player.currentTime = 60.0
        fun reported(positionMs: Int) = host.received(sender, "status", "upd").any {
            it.getJSONObject("vinfo").getString("id") == "milb_1002" && it.getJSONObject("vstatus").getInt("po") == positionMs
        }
        host.await("a status report of the program") { reported(60_000) }
        host.await("the view start") { host.metrics("screenTVViewStart").any { it.getString("guid") == "milb_1002" } }

        for ((name, param) in listOf("pause" to "NONE", "seek" to "120000", "vol_down" to "NONE", "mute" to "NONE")) {
            sender.send(command(name, param = param))
        }
        // Mute is last in the batch, so once it shows, the pause, the seek and the volume step
        // have landed as well. A seek of 120000 ms is 120 s, and one step down leaves the volume
        // at 0.9.
        host.await("the commands") { player.isMuted }
        assertTrue(player.isPaused)
        assertFalse(controller.isPlayingNow())
        assertEquals(120.0, player.currentTime, 0.0)
        assertEquals(0.9, player.volume, 1e-6)
        host.await("a report of the new position") { reported(120_000) }

        sender.send(command("stop", param = "101"))
        // Stop 101 ends the player session and clears the player's source.
        host.await("the stop") { !controller.playbackSessionState.value.isActive }
        assertNull(player.source)

        // Once the SDK has taken the stop in, the same video plays again, from the sender's position, and is reported again.
        playerUntil { !host.controller().playbackSession.isPlaying() }
        // Restarting at 7000 means the report checked next shows the new start, not the 120000
        // left from before.
        startVideo("7000")
        assertTrue(controller.isPlayingNow())
        host.await("a report of the video started again") { reported(7_000) }
    }

    @Test
    fun reportsTheSanitisedStatusOfTheSelectedVideo() {
        startActive()
        val sender = greetedSender()
        // Selecting a video starts status updates to greeted senders. The first must carry the id,
        // the sanitised state and the title under vinfoext.
        host.controller().setSelectedVideo(video("prog-9"))

        host.await("a status report") { host.received(sender, "status", "upd").isNotEmpty() }
        val report = host.received(sender, "status", "upd").first()
        assertEquals("prog-9", report.getJSONObject("vinfo").getString("id"))
        assertEquals("PLAYING", report.getJSONObject("vstatus").getString("st"))
        assertEquals("Game prog-9", report.getJSONObject("vinfoext").getString("title"))

        // Clearing the selection sends a final update whose state is INTERRUPTED.
        host.controller().clearSelectedVideo()
        host.await("the sign-off") {
            host.received(sender, "status", "upd").any { it.getJSONObject("vstatus").getString("st") == "INTERRUPTED" }
        }
    }

    @Test
    fun aResetControllerStopsPollingAndHearsNoMoreOfTheAppOrTheNetwork() {
        startActive()
        val dropped = host.controller()
        dropped.setSelectedVideo(video())
        host.await("a status poll") { dropped.playbackSession.videoStatus != null }

        // After the reset, the old controller must stop polling. The position, which
        // RecordingAdapter moves on 500 at each poll, has to stay the same through 1600 ms.
        ScreenController.resetInstance()
        host.settle(100)
        val position = dropped.playbackSession.videoStatus.position
        host.background()
        host.settle(1_600)
        assertEquals(position, dropped.playbackSession.videoStatus.position)
        // The later backgrounding must not reach the dropped controller, and its connectivity
        // receiver must be gone too.
        assertTrue("still in the foreground for itself", BelsarioHost.field(dropped, "inForeground") as Boolean)
        assertTrue(shadowOf(host.app).getReceiversForIntent(Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty())
    }

    @Test
    fun sendersArrivingAndLeavingReachTheAppAcrossBackgroundAndForeground() {
        startActive()
        val first = host.sender("phone-1")
        // A sender joining without any hello is enough for the wrapper to log the join.
        host.await("senders active") { "Senders joined" in wrapperLogs() }

        host.background()
        // Backgrounding sends the sender an olleh, and the wrapper logs that the senders left.
        host.await("the olleh") { host.received(first, "olleh").isNotEmpty() }
        assertEquals(listOf("Senders joined", "Senders left"), wrapperLogs())

        host.foreground()
        // After the return, two senders come and go, and the log gains only one entry: a final
        // Senders left once both have gone.
        val second = host.sender("phone-2")
        host.settle()
        first.close()
        second.close()
        host.await("the last sender to leave") { wrapperLogs().size == 3 }
        assertEquals("Senders left", wrapperLogs().last())
    }

    @Test
    fun customEventsGoBothWays() {
        startActive()
        val sender = greetedSender()
        // An event from the app reaches the sender as an event req whose einfo holds the type and
        // the data.
        host.controller().sendEvent("score.update", JSONObject().put("home", 3))
        host.await("the event") { host.received(sender, "event", "req").isNotEmpty() }
        val event = host.received(sender, "event", "req").single().getJSONObject("einfo")
        assertEquals("score.update", event.getString("type"))
        assertEquals(3, event.getJSONObject("data").getInt("home"))

        // The friendly name in remoteinfo becomes the sender name on the CustomEvent that the
        // adapter receives.
        sender.send(command("event") {
            put("einfo", JSONObject().put("type", "app.ping").put("data", JSONObject().put("n", 1)))
            put("remoteinfo", JSONObject().put("remoteFriendlyName", "Ada's phone").put("remoteDeviceId", "phone-1"))
        })
        host.await("the app to get the event") { adapter.events.isNotEmpty() }
        assertEquals("app.ping", adapter.events.single().eventType)
        assertEquals(1, adapter.events.single().eventData.getInt("n"))
        assertEquals("Ada's phone", adapter.events.single().senderInfo.name)
    }

    @Test
    fun aSignInEventShowsTheWelcomeToast() {
        startActive()
        val sender = greetedSender()
        // This event type must show a toast built from userFullName and send a screenTVSignin
        // metric carrying userLogin.
        sender.send(command("event") {
            put("einfo", JSONObject().put("type", "tv.belsario.homesign.signin").put("data",
                JSONObject().put("authInfo", JSONObject().put("userFullName", "Ada Lovelace").put("userLogin", "ada"))))
        })

        host.await("the toast") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Welcome Ada Lovelace", ShadowToast.getTextOfLatestToast())
        host.await("the sign-in metric") { host.metrics("screenTVSignin").isNotEmpty() }
        assertEquals("ada", host.metrics("screenTVSignin").single().getString("userLogin"))
    }

    @Test
    fun viewAdAndRemoteMetricsReachTheMetricsBackend() {
        startActive()
        val sender = host.sender()
        // A hello int with remoteinfo must trigger the screenRemoteConnected metric carrying that
        // info.
        sender.send(command("hello", "int") {
            put("remoteinfo", JSONObject().put("remoteFriendlyName", "Ada's phone").put("remoteDeviceId", "phone-1"))
        })
        host.await("the remote metric") { host.metrics("screenRemoteConnected").isNotEmpty() }
        assertEquals("phone-1", host.metrics("screenRemoteConnected").single().getJSONObject("remoteInfo").getString("remoteDeviceId"))

        host.controller().setSelectedVideo(video("prog-3"))
        host.await("the view start") { host.metrics("screenTVViewStart").isNotEmpty() }
        assertEquals("prog-3", host.metrics("screenTVViewStart").single().getString("guid"))

        // The adapter reports this ad. Its start is then fired through the SDK's own listener,
        // which must produce screenAdView for ad-7.
        adapter.ad = AdStatus().apply { mGUID = "ad-7"; mPlaybackStatus = PlaybackStatus.PLAYING; duration = 15_000 }
        adapter.adListener!!.onAdStart("ad-7")
        host.await("the ad view") { host.metrics("screenAdView").isNotEmpty() }
        assertEquals("ad-7", host.metrics("screenAdView").single().getString("adId"))
    }

    @Test
    fun aDialLaunchIsDetectedAndReported() {
        BelsarioWrapper.initialize(host.app)
        // An intent carrying the DIAL param extra counts as a cast launch, while a plain deep link
        // does not. The extra is URL-encoded and must yield spring-promo as the vzb value.
        val dialLaunch = Intent(host.app, Activity::class.java).putExtra("com.amazon.extra.DIAL_PARAM", "vzb%3Dspring-promo")
        assertTrue(CastUtil.handleIntentByCastReceiver(dialLaunch))
        assertFalse(CastUtil.handleIntentByCastReceiver(Intent(Intent.ACTION_VIEW, Uri.parse("ballylive://play/prog-1"))))

        host.foreground(dialLaunch)
        // A resume in an earlier test may still report its plain launch here.
        host.await("the launch metric", 15) { host.metrics("screenLaunched").any { it.getBoolean("launchedFromBelsario") } }
        assertEquals("spring-promo", host.metrics("screenLaunched").single { it.getBoolean("launchedFromBelsario") }.getString("vzb"))
    }
}
