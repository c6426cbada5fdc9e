package tv.belsario.screen.repackaged

import com.ralvonex.ballylive.belsario.BelsarioWrapper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.belsario.config.api.ConfigManager
import tv.belsario.screen.api.Belsario

@RunWith(RobolectricTestRunner::class)
class SecondScreenTest {
    private lateinit var host: BelsarioHost

    @Before
    fun start() {
        host = BelsarioHost()
    }

    @After
    fun stop() = host.close()

    @Test
    fun initWaitsForTheForegroundThenGoesLanConfigSyncActive() {
        BelsarioWrapper.initialize(host.app)
        host.settle()
        assertNull(Belsario.getInstance().appAdapter)

        host.foreground()
        host.awaitActive()
        val channel = ConfigManager.getInstance().getChannelIDWithMD5Hash("YOUR_BELSARIO_APP_ID", "firetv", BelsarioHost.SHORT_USN)
        assertEquals("$channel/video", host.screenChannel())
    }
}
