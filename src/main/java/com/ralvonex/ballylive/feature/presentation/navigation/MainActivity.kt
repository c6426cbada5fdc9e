/*
 * Receives deep links and passes them to the Compose UI, and links the playback controller to the
 * system media session. Deep links from the launch intent and from later intents are parsed into a
 * DeepLinkRequest and stored in a StateFlow that FireTvRoot collects. The UI calls consumeDeepLink
 * to clear a request after handling it. A MediaSession sends play, pause and stop commands to the
 * controller. While the activity is started, the controller's state is copied back into that
 * session.
 */
package com.ralvonex.ballylive.feature.presentation.navigation

import android.content.Intent
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.ralvonex.ballylive.CastUtil
import com.ralvonex.ballylive.feature.domain.model.DeepLinkRequest
import com.ralvonex.ballylive.feature.presentation.player.BackgroundValsaFenController
import com.ralvonex.ballylive.ui.theme.BallySportsLiveTheme
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {

    /**
     * Hilt injects this during super.onCreate, so it is set before setupMediaSessionIntegration
     * uses it in the session callbacks and collector.
     */
    @Inject
    lateinit var backgroundPlayerController: BackgroundValsaFenController
    private var mediaSession: MediaSession? = null
    /**
     * Holds the latest parsed request until consumeDeepLink resets it. A StateFlow skips a value
     * equal to the current one, so clearing it lets a repeated equal link emit again.
     */
    private val _deepLinkRequest = MutableStateFlow<DeepLinkRequest?>(null)
    val deepLinkRequest: StateFlow<DeepLinkRequest?> = _deepLinkRequest.asStateFlow()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        keepScreenAwakeWhileVisible()
        setupMediaSessionIntegration()
        // Handles only the launch intent. Later intents arrive through onNewIntent.
        handleDeepLink(intent)
        setContent {
            BallySportsLiveTheme {
                FireTvRoot(deepLinkRequest = deepLinkRequest)
            }
        }
    }

    override fun onStart() {
        super.onStart()

        val intent = intent
        // Intents that CastUtil reports as handled end the method early.
        if (CastUtil.handleIntentByCastReceiver(intent)) {
            return
        }
    }

    override fun onDestroy() {
        // The session is released before super.onDestroy, and the field is nulled so it cannot be
        // released twice.
        mediaSession?.release()
        mediaSession = null
        super.onDestroy()
    }
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // Intents handled by CastUtil are never parsed as deep links.
        if (CastUtil.handleIntentByCastReceiver(intent)) {
            return
        }

        handleDeepLink(intent)
    }

    fun consumeDeepLink() {
        _deepLinkRequest.value = null
    }

    private fun handleDeepLink(intent: Intent?) {
        val data: Uri = intent?.data ?: return
        val request = parseDeepLink(data)
        Log.d("DEEP_LINK", "Received deep link: $data -> $request")
        // An unparseable link leaves any pending request in place.
        request?.let {
            _deepLinkRequest.value = it
        }
    }

    private fun parseDeepLink(uri: Uri): DeepLinkRequest? {
        // Query parameters are checked before the host. A non-blank programId wins over
        // channelUuid, for any host. For example, "?programId=42&channelUuid=x" gives
        // Program("42").
        uri.getQueryParameter("programId")?.takeIf { it.isNotBlank() }?.let { programId ->
            return DeepLinkRequest.Program(programId = programId)
        }

        uri.getQueryParameter("channelUuid")?.takeIf { it.isNotBlank() }?.let { channelUuid ->
            return DeepLinkRequest.Channel(channelUuid = channelUuid)
        }

        // The path form is accepted only with host "play" and at least one segment.
        if (uri.host != "play" || uri.pathSegments.isEmpty()) {
            return null
        }

        // "play/channel/abc" gives Channel("abc"). "play/xyz" gives Program("xyz"). "play/channel"
        // has only one segment, so it gives Program("channel").
        return if (uri.pathSegments.size >= 2 && uri.pathSegments[0].equals("channel", ignoreCase = true)) {
            DeepLinkRequest.Channel(channelUuid = uri.pathSegments[1].trim())
        } else {
            DeepLinkRequest.Program(programId = uri.pathSegments.first().trim())
        }
    }

    private fun keepScreenAwakeWhileVisible() {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun setupMediaSessionIntegration() {
        val session = MediaSession(this, TAG_MEDIA_SESSION).apply {
            setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS or MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS)
            setCallback(object : MediaSession.Callback() {
                override fun onPlay() {
                    backgroundPlayerController.resumeIfPossible()
                }

                override fun onPause() {
                    backgroundPlayerController.pause()
                }

                override fun onStop() {
                    backgroundPlayerController.stop()
                }
            })
        }
        mediaSession = session

        // Mirror the player's state into the media session while the activity is started
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                backgroundPlayerController.playbackSessionState.collect { state ->
                    val position = (backgroundPlayerController.currentTimeSec * 1000.0).toLong()
                    val mediaState = PlaybackState.Builder()
                        .setActions(
                            PlaybackState.ACTION_PLAY or
                                PlaybackState.ACTION_PAUSE or
                                PlaybackState.ACTION_STOP or
                                PlaybackState.ACTION_PLAY_PAUSE
                        )
                        .setState(
                            when {
                                // isPlaying is checked first, so a state that is both playing and
                                // buffering reports PLAYING.
                                state.isPlaying -> PlaybackState.STATE_PLAYING
                                state.isBuffering -> PlaybackState.STATE_BUFFERING
                                else -> PlaybackState.STATE_PAUSED
                            },
                            position,
                            if (state.isPlaying) 1f else 0f
                        )
                        .build()
                    session.setPlaybackState(mediaState)
                    // The session is active only while the controller reports an active session.
                    session.isActive = state.isActive
                }
            }
        }
    }

    companion object {
        private const val TAG_MEDIA_SESSION = "BallyLivePlaybackSession"
    }
}
