/*
 * Checks the smaller rules behind the second-screen flows, with no backend: how the status
 * sanitiser rewrites player states and times, one volume step, cloud channel id templates, command
 * retries, malformed sync messages and a null status send. Each test builds its pieces directly
 * under Robolectric. The @After hook resets the SDK afterwards, because the sync tests build on
 * the shared ScreenController and AppStateMonitor instances.
 */
package tv.belsario.screen.repackaged

import android.media.AudioManager
import android.os.Looper
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tv.belsario.config.api.SyncChannelConfig
import tv.belsario.screen.api.BelsarioStatusCodes
import tv.belsario.screen.api.messages.PlaybackStatus
import tv.belsario.screen.api.messages.PlaybackStatus.BUFFERING
import tv.belsario.screen.api.messages.PlaybackStatus.FINISHED
import tv.belsario.screen.api.messages.PlaybackStatus.INTERRUPTED
import tv.belsario.screen.api.messages.PlaybackStatus.LOADING
import tv.belsario.screen.api.messages.PlaybackStatus.PAUSED_BY_AD
import tv.belsario.screen.api.messages.PlaybackStatus.PAUSED_BY_UNKNOWN
import tv.belsario.screen.api.messages.PlaybackStatus.PAUSED_BY_USER
import tv.belsario.screen.api.messages.PlaybackStatus.PLAYING
import tv.belsario.screen.api.messages.PlaybackStatus.UNKNOWN
import tv.belsario.screen.api.messages.PlaybackStatus.ZOMBIED
import tv.belsario.screen.api.messages.VideoInfo
import tv.belsario.screen.api.messages.VideoStatus
import tv.belsario.screen.repackaged.BelsarioHost.Companion.command
import tv.belsario.sync.SyncProcessor
import tv.belsario.sync.channel.factory.SyncChannelConfigFactory
import tv.belsario.utils.BelsarioError
import tv.belsario.utils.Command
import tv.belsario.utils.ICommandCallback
import tv.belsario.utils.appstatemonitor.AppStateMonitor

/** The rules the second-screen jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class SecondScreenRulesTest {

    @After
    fun reset() = BelsarioHost.resetSdk()

    private fun status(state: PlaybackStatus, position: Int = 10_000, duration: Int = 600_000) =
        VideoStatus().apply { mPlaybackStatus = state; this.position = position; this.duration = duration }

    /**
     * Sanitises the status in place and asserts that the sanitiser kept it, then returns the
     * rewritten state. The last flag passed to sanitize is false in every call made here.
     */
    private fun VideoStatusSanitizer.after(status: VideoStatus, adPlaying: Boolean = false, inAdPod: Boolean = false) =
        status.also { assertTrue(sanitize(it, adPlaying, inAdPod, false)) }.mPlaybackStatus

    @Test
    fun theStatusSanitiserTurnsPlayerStatesIntoWhatSendersSee() {
        // One sanitiser serves every step because it remembers earlier statuses. For example, the
        // zero times further down are filled from the 13000 and 600000 reported just before them.
        val sanitizer = VideoStatusSanitizer()
        assertFalse("a sign-off before any status is dropped", sanitizer.sanitize(status(INTERRUPTED), false, false, false))
        assertEquals(PLAYING, sanitizer.after(status(UNKNOWN)))
        // The in-ad-pod flag turns PLAYING into BUFFERING. An ad that is actually playing turns it
        // into PAUSED_BY_AD instead.
        assertEquals(BUFFERING, sanitizer.after(status(PLAYING, 11_000), inAdPod = true))
        assertEquals(PAUSED_BY_AD, sanitizer.after(status(PLAYING, 12_000), adPlaying = true))
        assertEquals(PAUSED_BY_USER, sanitizer.after(status(PAUSED_BY_UNKNOWN, 13_000)))

        // A position and duration of zero count as unknown, so they are replaced by the last known
        // 13000 and 600000 while the state stays PLAYING.
        val unknownTimes = status(PLAYING, 0, 0)
        assertEquals(PLAYING, sanitizer.after(unknownTimes))
        assertEquals(13_000 to 600_000, unknownTimes.position to unknownTimes.duration)

        // A position 1500 short of a 600000 duration already reads as FINISHED here.
        assertEquals(FINISHED, sanitizer.after(status(PLAYING, 598_500)))
        // After FINISHED, a PLAYING status back near the start comes out as ZOMBIED rather than
        // PLAYING.
        assertEquals(ZOMBIED, sanitizer.after(status(PLAYING, 1_000)))
    }

    @Test
    fun aPositionPastTheDurationReadsAsLoading() {
        // A position of 700000 past a 600000 duration is not kept: both times become -1 and the
        // state becomes LOADING.
        val past = status(PLAYING, 700_000, 600_000)
        assertEquals(LOADING, VideoStatusSanitizer().after(past))
        assertEquals(-1 to -1, past.position to past.duration)
    }

    @Test
    fun oneVolumeStepUpRaisesTheStream() {
        val app = RuntimeEnvironment.getApplication()
        val audio = app.getSystemService(AudioManager::class.java)
        // The music stream is set to 7 with no flags, so one step up through adjustVolume must
        // land on 8.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0)
        VolumeController(app).adjustVolume(1)
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test
    fun cloudChannelIdsTakeTheDevicesDataOrFallBack() {
        // The lambda supplies the device data. Placeholders in braces are filled from it and a
        // template without any passes through unchanged. A key the data lacks, such as ext_ip,
        // gives an empty id.
        val factory = SyncChannelConfigFactory()
        val data = mapOf("app_id" to "app-1", "device_id" to "uuid:2f4d6b8a0c1e")
        assertEquals("tv-app-1-uuid:2f4d6b8a0c1e", factory.getEnrichedSyncChannelConfig(SyncChannelConfig("tv-{app_id}-{device_id}")) { data }.channelId)
        assertEquals("fixed", factory.getEnrichedSyncChannelConfig(SyncChannelConfig("fixed")) { data }.channelId)
        assertEquals("", factory.getEnrichedSyncChannelConfig(SyncChannelConfig("tv-{ext_ip}")) { data }.channelId)
    }

    /**
     * Fails its first `failures` attempts with the message "attempt N", then succeeds with "done".
     * It counts every call to action.
     */
    private class Flaky(private val failures: Int) : Command<String>() {
        var attempts = 0

        override fun action(callback: ICommandCallback<String>) {
            attempts++
            if (attempts <= failures) callback.onFailure(BelsarioError.newError("FLAKY", "attempt $attempts")) else callback.onSuccess("done")
        }
    }

    @Test
    fun commandsAreRetriedUpToTheirRetriesBeforeFailing() {
        val results = mutableListOf<String>()
        val callback = object : ICommandCallback<String> {
            override fun onSuccess(result: String) { results += result }
            override fun onFailure(error: BelsarioError) { results += error.message!! }
        }
        // Two failures with two retries make three attempts and end in "done". With one retry, the
        // second failure is final and its message reaches onFailure.
        val recovers = Flaky(2)
        recovers.setRetries(2).execute(callback)
        val gives = Flaky(2)
        gives.setRetries(1).execute(callback)

        assertEquals(listOf("done", "attempt 2"), results)
        assertEquals(3 to 2, recovers.attempts to gives.attempts)
    }

    @Test
    fun badOrUnknownMessagesAreDroppedAndTheScreenGoesOn() {
        val sync = SyncController(false, ScreenController.getInstance(), AppStateMonitor.getInstance())
        fun receive(body: String) = sync.processMessageBody(JSONObject(body))

        // Each of these bodies must be dropped without throwing: islive given as a string, an
        // unknown command, a wrong namespace and an empty object. None of them sets a current
        // video.
        receive(command("start_video") { put("vinfo", JSONObject().put("id", "prog-1").put("islive", "maybe")) })
        receive(command("dance"))
        receive(JSONObject().put("cmd", JSONObject().put("ns", "music").put("name", "start_video")).toString())
        receive("{}")
        assertNull(sync.currentVideoGuid)

        // The same start_video with islive as a real boolean is accepted, so the first rejection
        // came from that field's type alone.
        receive(command("start_video") { put("vinfo", JSONObject().put("id", "prog-1").put("islive", true)) })
        assertEquals("prog-1", sync.currentVideoGuid)

        // fromString falls back to STOPPED for null, for NONE and for unparseable text. The
        // numeric 101 maps to STOPPED_BY_USER.
        assertEquals(BelsarioStatusCodes.STOPPED, BelsarioStatusCodes.fromString(null))
        assertEquals(BelsarioStatusCodes.STOPPED, BelsarioStatusCodes.fromString("NONE"))
        assertEquals(BelsarioStatusCodes.STOPPED, BelsarioStatusCodes.fromString("soon"))
        assertEquals(BelsarioStatusCodes.STOPPED_BY_USER, BelsarioStatusCodes.fromString("101"))
    }

    @Test
    fun aNullStatusIsReportedOnceAndNotSent() {
        val sync = SyncController(false, ScreenController.getInstance(), AppStateMonitor.getInstance())
        // The controller is marked connected with a remote present and given a processor that does
        // nothing. The one failure expected is therefore the null status itself.
        sync.connected = true
        sync.remoteDeviceConnected = true
        sync.syncProcessor = SyncProcessor { }
        val failures = mutableListOf<String?>()

        sync.sendStatus(VideoInfo().apply { setGUID("prog-1") }, null, null, object : ICommandCallback<Boolean> {
            override fun onSuccess(result: Boolean) {}
            override fun onFailure(error: BelsarioError) { failures += error.message }
        })
        // The sleep gives any background work time to finish, and idling the main looper delivers
        // posted callbacks. The list must then hold exactly one failure.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf<String?>("Null Status"), failures)
    }
}
