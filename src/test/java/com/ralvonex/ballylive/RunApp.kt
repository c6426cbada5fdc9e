package com.ralvonex.ballylive

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.session.PlaybackState
import android.net.Uri
import android.os.SystemClock
import android.view.InputEvent
import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.platform.app.InstrumentationRegistry
import com.ralvonex.ballylive.feature.presentation.navigation.MainActivity
import com.ralvonex.ballylive.feature.presentation.navigation.RecordingMediaSession
import java.io.File
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standin.StandInBackend

/**
 * The start command (see the README), not a test: it plays the host's part only. With the backend
 * stand-in running it lets Robolectric start TvApp, launches MainActivity with the deep link of
 * -Drun.link, presses the keys of -Drun.keys (KeyEvent names without KEYCODE_, comma-separated),
 * prints the texts on the screen and saves a PNG of it at -Drun.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-television", shadows = [RecordingMediaSession::class])
class RunApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun run() {
        val link = System.getProperty("run.link").orEmpty()
        val intent = if (link.isBlank()) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER) else Intent(Intent.ACTION_VIEW, Uri.parse(link))
        // A TV has no touch screen, and its front window has the input focus.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        val screen = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val window = screen.get().window.decorView.rootView.parent
        window.javaClass.getMethod("windowFocusChanged", Boolean::class.javaPrimitiveType).invoke(window, true)
        settle(4_000)
        System.getProperty("run.keys").orEmpty().split(',').map(String::trim).filter(String::isNotEmpty).forEach { name ->
            press(screen.get(), KeyEvent.keyCodeFromString("KEYCODE_$name"))
            println("pressed $name")
            settle(1_500)
        }
        val texts = compose.onAllNodes(SemanticsMatcher("has text") { it.config.getOrNull(SemanticsProperties.Text) != null }, useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        println("---- screen texts ----")
        texts.forEach(::println)
        val png = File(System.getProperty("run.png").orEmpty().ifBlank { "target/screen.png" }).absoluteFile
        png.parentFile?.mkdirs()
        val root = screen.get().window.decorView
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
        png.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("---- screenshot: $png ----")
        screen.close()
    }

    /** Lets the app work on its own for a while, as a user would wait. */
    private fun settle(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            compose.waitForIdle()
            Thread.sleep(50)
        }
    }

    /**
     * Media keys go to the app's media session as the matching command; other keys go through the
     * window's input queue, as Android delivers them.
     */
    private fun press(activity: MainActivity, code: Int) {
        if (KeyEvent.isMediaSessionKey(code)) {
            val session = RecordingMediaSession.of(activity)
            val callback = session.callback ?: return
            when (code) {
                KeyEvent.KEYCODE_MEDIA_PLAY -> callback.onPlay()
                KeyEvent.KEYCODE_MEDIA_PAUSE -> callback.onPause()
                KeyEvent.KEYCODE_MEDIA_STOP -> callback.onStop()
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> if (session.state?.state == PlaybackState.STATE_PLAYING) callback.onPause() else callback.onPlay()
            }
            return
        }
        val window = activity.window.decorView.rootView.parent
        val dispatch = window.javaClass.getMethod("dispatchInputEvent", InputEvent::class.java)
        val now = SystemClock.uptimeMillis()
        listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { action -> dispatch.invoke(window, KeyEvent(now, now, action, code, 0)) }
    }

    companion object {
        private lateinit var backend: StandInBackend

        /** The backend runs before Robolectric creates TvApp, whose start reaches it. */
        @JvmStatic
        @BeforeClass
        fun startBackend() {
            backend = StandInBackend.start(StandInBackend.DEFAULT_PORT)
        }

        @JvmStatic
        @AfterClass
        fun stopBackend() = backend.close()
    }
}
